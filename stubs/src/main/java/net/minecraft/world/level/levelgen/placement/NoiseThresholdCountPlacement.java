// Stand-in for Minecraft's NoiseThresholdCountPlacement: only the members this project calls.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public class NoiseThresholdCountPlacement extends RepeatingPlacement {
    public final double noiseLevel;
    public final int belowNoise;
    public final int aboveNoise;

    public NoiseThresholdCountPlacement(double noiseLevel, int belowNoise, int aboveNoise) {
        this.noiseLevel = noiseLevel;
        this.belowNoise = belowNoise;
        this.aboveNoise = aboveNoise;
    }

    /** The biome-noise count is not stood in for: the project reads the fields and counts itself. */
    @Override
    protected int count(RandomSource random, BlockPos pos) {
        throw new UnsupportedOperationException("NoiseThresholdCountPlacement.count stand-in");
    }
}
