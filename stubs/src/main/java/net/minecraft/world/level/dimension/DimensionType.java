// Stand-in for Minecraft's DimensionType: only the members this project calls.
package net.minecraft.world.level.dimension;

public record DimensionType(int minY, int height) {
    public static final int WAY_BELOW_MIN_Y = -4096;
}
