// Stand-in for Minecraft's SculkSpreader: only named as a type by this project.
package net.minecraft.world.level.block;

public class SculkSpreader {
    /** Stand-in for SculkSpreader.ChargeCursor. */
    public static class ChargeCursor {
    }
}
