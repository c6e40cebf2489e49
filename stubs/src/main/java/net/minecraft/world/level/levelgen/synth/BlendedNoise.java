// Stand-in for Minecraft's BlendedNoise: the old terrain noise, a main noise choosing between two limit noises.
package net.minecraft.world.level.levelgen.synth;

import java.util.Collections;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.Mth;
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
        // The real class builds these three noises with PerlinNoise's legacy factory, which draws
        // from the random differently, so one seed gives other values here.
        this(PerlinNoise.create(random, -15, Collections.nCopies(16, 1.0)), PerlinNoise.create(random, -15, Collections.nCopies(16, 1.0)),
            PerlinNoise.create(random, -7, Collections.nCopies(8, 1.0)), xzScale, yScale, xzFactor, yFactor, smearScaleMultiplier);
    }

    private BlendedNoise(PerlinNoise minLimitNoise, PerlinNoise maxLimitNoise, PerlinNoise mainNoise, double xzScale,
                         double yScale, double xzFactor, double yFactor, double smearScaleMultiplier) {
        this.minLimitNoise = minLimitNoise;
        this.maxLimitNoise = maxLimitNoise;
        this.mainNoise = mainNoise;
        this.xzMultiplier = 684.412 * xzScale;
        this.yMultiplier = 684.412 * yScale;
        this.xzFactor = xzFactor;
        this.yFactor = yFactor;
        this.smearScaleMultiplier = smearScaleMultiplier;
        // The real class takes this bound from the min limit noise's broken-value bound, which
        // grows with yMultiplier; this stub uses the plain bound instead.
        this.maxValue = minLimitNoise.maxValue();
    }

    /**
     * The main noise (at the coordinates over the factors) picks the blend of the two limit noises;
     * every octave's y fraction is smeared, and a limit noise the blend leaves out is not sampled.
     */
    @Override
    public double compute(DensityFunction.FunctionContext context) {
        double x = context.blockX() * xzMultiplier;
        double y = context.blockY() * yMultiplier;
        double z = context.blockZ() * xzMultiplier;
        double mainX = x / xzFactor;
        double mainY = y / yFactor;
        double mainZ = z / xzFactor;
        double smear = yMultiplier * smearScaleMultiplier;
        double mainSmear = smear / yFactor;
        double main = 0.0;
        double f = 1.0;
        for (int i = 0; i < 8; i++) {
            ImprovedNoise octave = mainNoise.getOctaveNoise(i);
            if (octave != null) {
                main += octave.noise(PerlinNoise.wrap(mainX * f), PerlinNoise.wrap(mainY * f), PerlinNoise.wrap(mainZ * f),
                    mainSmear * f, mainY * f) / f;
            }
            f /= 2.0;
        }
        double t = (main / 10.0 + 1.0) / 2.0;
        double low = 0.0;
        double high = 0.0;
        f = 1.0;
        for (int i = 0; i < 16; i++) {
            double wx = PerlinNoise.wrap(x * f);
            double wy = PerlinNoise.wrap(y * f);
            double wz = PerlinNoise.wrap(z * f);
            ImprovedNoise min = minLimitNoise.getOctaveNoise(i);
            if (t < 1.0 && min != null) {
                low += min.noise(wx, wy, wz, smear * f, y * f) / f;
            }
            ImprovedNoise max = maxLimitNoise.getOctaveNoise(i);
            if (t > 0.0 && max != null) {
                high += max.noise(wx, wy, wz, smear * f, y * f) / f;
            }
            f /= 2.0;
        }
        return Mth.clampedLerp(low / 512.0, high / 512.0, t) / 128.0;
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
        // This stub throws, where the real class returns its codec.
        throw new UnsupportedOperationException("the stand-in blended noise has no codec");
    }
}
