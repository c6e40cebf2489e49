// Stand-in for Minecraft's SculkBehaviour: marks blocks that take part in sculk spreading.
package net.minecraft.world.level.block;

public interface SculkBehaviour {
    /** The behaviour of blocks that have none of their own. */
    SculkBehaviour DEFAULT = new SculkBehaviour() {
    };
}
