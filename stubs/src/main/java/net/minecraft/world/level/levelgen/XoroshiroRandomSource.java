// Stand-in for Minecraft's XoroshiroRandomSource: a random source over xoroshiro128++.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public class XoroshiroRandomSource implements RandomSource {
    private Xoroshiro128PlusPlus randomNumberGenerator;
    private final MarsagliaPolarGaussian gaussianSource = new MarsagliaPolarGaussian(this);

    public XoroshiroRandomSource(long seed) {
        RandomSupport.Seed128bit s = RandomSupport.upgradeSeedTo128bit(seed);
        this.randomNumberGenerator = new Xoroshiro128PlusPlus(s.seedLo(), s.seedHi());
    }

    public XoroshiroRandomSource(long seedLo, long seedHi) {
        this.randomNumberGenerator = new Xoroshiro128PlusPlus(seedLo, seedHi);
    }

    @Override
    public RandomSource fork() {
        return new XoroshiroRandomSource(randomNumberGenerator.nextLong(), randomNumberGenerator.nextLong());
    }

    @Override
    public PositionalRandomFactory forkPositional() {
        return new XoroshiroPositionalRandomFactory(randomNumberGenerator.nextLong(), randomNumberGenerator.nextLong());
    }

    @Override
    public void setSeed(long seed) {
        RandomSupport.Seed128bit s = RandomSupport.upgradeSeedTo128bit(seed);
        this.randomNumberGenerator = new Xoroshiro128PlusPlus(s.seedLo(), s.seedHi());
        gaussianSource.reset();
    }

    @Override
    public int nextInt() {
        return (int) randomNumberGenerator.nextLong();
    }

    @Override
    public int nextInt(int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("Bound must be positive");
        }
        long r = Integer.toUnsignedLong(nextInt());
        long m = r * bound;
        long low = m & 0xFFFFFFFFL;
        if (low < bound) {
            int threshold = Integer.remainderUnsigned(~bound + 1, bound);
            while (low < threshold) {
                r = Integer.toUnsignedLong(nextInt());
                m = r * bound;
                low = m & 0xFFFFFFFFL;
            }
        }
        return (int) (m >> 32);
    }

    @Override
    public long nextLong() {
        return randomNumberGenerator.nextLong();
    }

    @Override
    public boolean nextBoolean() {
        return (randomNumberGenerator.nextLong() & 1L) != 0L;
    }

    @Override
    public float nextFloat() {
        return nextBits(24) * 5.9604645E-8F;
    }

    @Override
    public double nextDouble() {
        return nextBits(53) * 1.110223E-16F;
    }

    @Override
    public double nextGaussian() {
        return gaussianSource.nextGaussian();
    }

    private long nextBits(int bits) {
        return randomNumberGenerator.nextLong() >>> 64 - bits;
    }

    public static class XoroshiroPositionalRandomFactory implements PositionalRandomFactory {
        private final long seedLo;
        private final long seedHi;

        public XoroshiroPositionalRandomFactory(long seedLo, long seedHi) {
            this.seedLo = seedLo;
            this.seedHi = seedHi;
        }

        @Override
        public RandomSource at(int x, int y, int z) {
            return new XoroshiroRandomSource(Mth.getSeed(x, y, z) ^ seedLo, seedHi);
        }

        @Override
        public RandomSource fromHashOf(String name) {
            RandomSupport.Seed128bit hash = RandomSupport.seedFromHashOf(name);
            return new XoroshiroRandomSource(hash.seedLo() ^ seedLo, hash.seedHi() ^ seedHi);
        }
    }
}
