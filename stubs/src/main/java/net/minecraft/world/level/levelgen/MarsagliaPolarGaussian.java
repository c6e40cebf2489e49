// Stand-in for Minecraft's MarsagliaPolarGaussian: gaussian draws by the polar method, caching the second value.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class MarsagliaPolarGaussian {
    private final RandomSource randomSource;
    private double nextNextGaussian;
    public boolean haveNextNextGaussian;

    public MarsagliaPolarGaussian(RandomSource randomSource) {
        this.randomSource = randomSource;
    }

    public void reset() {
        haveNextNextGaussian = false;
    }

    public double nextGaussian() {
        if (haveNextNextGaussian) {
            haveNextNextGaussian = false;
            return nextNextGaussian;
        }
        double u;
        double v;
        double s;
        do {
            u = 2.0 * randomSource.nextDouble() - 1.0;
            v = 2.0 * randomSource.nextDouble() - 1.0;
            s = u * u + v * v;
        } while (s >= 1.0 || s == 0.0);
        double factor = Math.sqrt(-2.0 * Math.log(s) / s);
        nextNextGaussian = v * factor;
        haveNextNextGaussian = true;
        return u * factor;
    }
}
