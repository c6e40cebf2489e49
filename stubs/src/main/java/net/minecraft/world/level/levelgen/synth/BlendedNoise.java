// Stand-in for Minecraft's BlendedNoise: the old terrain noise, a main noise choosing between two limit noises.
package net.minecraft.world.level.levelgen.synth;

import java.util.Collections;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.DensityFunction;

public class BlendedNoise implements DensityFunction.SimpleFunction {
    private final PerlinNoise minLimitNoise;
    private final PerlinNoise maxLimitNoise;
    private final PerlinNoise mainNoise;
    private final double xzMultiplier;
    private final double yMultiplier;
    private final double xzFactor;
    private final double yFactor;
    private final double smearScaleMultiplier;
    private final double maxValue;

    public BlendedNoise(RandomSource random, double xzScale, double yScale, double xzFactor, double yFactor,
                        double smearScaleMultiplier) {
        this.minLimitNoise = PerlinNoise.create(random, -15, Collections.nCopies(16, 1.0));
        this.maxLimitNoise = PerlinNoise.create(random, -15, Collections.nCopies(16, 1.0));
        this.mainNoise = PerlinNoise.create(random, -7, Collections.nCopies(8, 1.0));
        this.xzMultiplier = 684.412 * xzScale;
        this.yMultiplier = 684.412 * yScale;
        this.xzFactor = xzFactor;
        this.yFactor = yFactor;
        this.smearScaleMultiplier = smearScaleMultiplier;
        this.maxValue = minLimitNoise.maxValue();
    }

    @Override
    public double compute(DensityFunction.FunctionContext context) {
        double x = context.blockX() * xzMultiplier;
        double y = context.blockY() * yMultiplier;
        double z = context.blockZ() * xzMultiplier;
        double main = (mainNoise.getValue(x / xzFactor, y / yFactor, z / xzFactor) / 10.0 + 1.0) / 2.0;
        double t = Math.max(0.0, Math.min(1.0, main));
        double low = minLimitNoise.getValue(x, y, z) / 512.0;
        double high = maxLimitNoise.getValue(x, y, z) / 512.0;
        return (low + t * (high - low)) / 128.0;
    }

    @Override
    public double minValue() {
        return -maxValue;
    }

    @Override
    public double maxValue() {
        return maxValue;
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        throw new UnsupportedOperationException("the stand-in blended noise has no codec");
    }
}
