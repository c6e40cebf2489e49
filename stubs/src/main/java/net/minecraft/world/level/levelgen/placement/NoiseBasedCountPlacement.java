// Stand-in for Minecraft's NoiseBasedCountPlacement: only the members this project calls.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public class NoiseBasedCountPlacement extends RepeatingPlacement {
    public final int noiseToCountRatio;
    public final double noiseFactor;
    public final double noiseOffset;

    public NoiseBasedCountPlacement(int noiseToCountRatio, double noiseFactor, double noiseOffset) {
        this.noiseToCountRatio = noiseToCountRatio;
        this.noiseFactor = noiseFactor;
        this.noiseOffset = noiseOffset;
    }

    /** The biome-noise count is not stood in for: the project reads the fields and counts itself. */
    @Override
    protected int count(RandomSource random, BlockPos pos) {
        throw new UnsupportedOperationException("NoiseBasedCountPlacement.count stand-in");
    }
}
