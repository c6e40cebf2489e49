/*
 * A mutable 48-bit linear congruential random that implements BitRandomSource by hand. It supports
 * reseeding in place for large-feature seeds, so one instance can be reused across many seed
 * computations.
 */
package dev.milemex.generatoraccelerator2.carver;

/**
 * Allocation-free random with the same seed scrambling and draws as
 * {@code LegacyRandomSource}, plus large-feature seeding.
 */
public final class FastLegacyRandom implements net.minecraft.world.level.levelgen.BitRandomSource {

    private long seed;
    private double nextNextGaussian;
    private boolean haveNextNextGaussian;

    public FastLegacyRandom(long seed) {
        setSeed(seed);
    }

    @Override
    public void setSeed(long seed) {
        // The seed is XORed with the multiplier and kept to the low 48 bits, and any cached
        // gaussian is discarded.
        this.seed = (seed ^ 25214903917L) & ((1L << 48) - 1);
        this.haveNextNextGaussian = false;
    }

    @Override
    public int next(int bits) {
        long current = this.seed;
        // One step of the multiply-add generator, taken modulo 2^48.
        long nextSeed = (current * 25214903917L + 11) & ((1L << 48) - 1);
        this.seed = nextSeed;
        // The top bits of the 48-bit state are returned; for example, bits=32 shifts right by 16.
        return (int) (nextSeed >> (48 - bits));
    }

    public void setLargeFeatureSeed(long worldSeed, int x, int z) {
        // two draws from the base seed scale the chunk coordinates
        setSeed(worldSeed);
        long xMul = nextLong();
        long zMul = nextLong();
        // The coordinates are multiplied by two longs drawn from the world seed and XORed together
        // with that seed to form the final seed.
        long mixed = ((long) x * xMul) ^ ((long) z * zMul) ^ worldSeed;
        setSeed(mixed);
    }

    @Override
    public net.minecraft.util.RandomSource fork() {
        // Forking draws one nextLong from this random, which advances its state.
        return new net.minecraft.world.level.levelgen.LegacyRandomSource(nextLong());
    }

    @Override
    public net.minecraft.world.level.levelgen.PositionalRandomFactory forkPositional() {
        return new net.minecraft.world.level.levelgen.LegacyRandomSource
                .LegacyPositionalRandomFactory(nextLong());
    }

    @Override
    public double nextGaussian() {
        // polar method; the second value of each pair is cached
        if (haveNextNextGaussian) {
            haveNextNextGaussian = false;
            return nextNextGaussian;
        }
        double u;
        double v;
        double q;
        do {
            u = 2.0 * nextDouble() - 1.0;
            v = 2.0 * nextDouble() - 1.0;
            q = net.minecraft.util.Mth.square(u) + net.minecraft.util.Mth.square(v);
        } while (q >= 1.0 || q == 0.0);
        double mul = Math.sqrt(-2.0 * Math.log(q) / q);
        nextNextGaussian = v * mul;
        haveNextNextGaussian = true;
        return u * mul;
    }
}
