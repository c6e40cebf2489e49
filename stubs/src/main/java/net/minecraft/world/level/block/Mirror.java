// Stand-in for Minecraft's Mirror: the reflections a structure template can be placed with.
package net.minecraft.world.level.block;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK
}
