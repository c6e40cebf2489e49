// Stand-in for Minecraft's LegacyRandomSource: the 48-bit linear congruential generator of java.util.Random.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public class LegacyRandomSource implements BitRandomSource {
    private static final long MULTIPLIER = 25214903917L;
    private static final long INCREMENT = 11L;
    private static final long MASK = (1L << 48) - 1;
    public final java.util.concurrent.atomic.AtomicLong seed = new java.util.concurrent.atomic.AtomicLong();
    public final MarsagliaPolarGaussian gaussianSource = new MarsagliaPolarGaussian(this);

    public LegacyRandomSource(long seed) { setSeed(seed); }

    @Override
    public RandomSource fork() { return new LegacyRandomSource(nextLong()); }

    @Override
    public PositionalRandomFactory forkPositional() { return new LegacyPositionalRandomFactory(nextLong()); }

    @Override
    public void setSeed(long seed) {
        this.seed.set((seed ^ MULTIPLIER) & MASK);
        this.gaussianSource.reset();
    }

    @Override
    public int next(int bits) {
        // Each step here, as in setSeed, is a plain get and set of the seed, while Minecraft's
        // class uses compareAndSet and throws a threading exception when another thread changed
        // the seed in between.
        long next = seed.get() * MULTIPLIER + INCREMENT & MASK;
        seed.set(next);
        return (int) (next >> 48 - bits);
    }

    @Override
    public double nextGaussian() {
        return gaussianSource.nextGaussian();
    }

    public void consumeCount(int count) {
        for (int i = 0; i < count; i++) {
            next(32);
        }
    }

    /** Stand-in for LegacyRandomSource.LegacyPositionalRandomFactory: randoms seeded from a position or a name. */
    public static class LegacyPositionalRandomFactory implements PositionalRandomFactory {
        private final long seed;

        public LegacyPositionalRandomFactory(long seed) { this.seed = seed; }

        @Override
        public RandomSource at(int x, int y, int z) { return new LegacyRandomSource(Mth.getSeed(x, y, z) ^ seed); }

        @Override
        public RandomSource fromHashOf(String name) { return new LegacyRandomSource((long) name.hashCode() ^ seed); }
    }
}
