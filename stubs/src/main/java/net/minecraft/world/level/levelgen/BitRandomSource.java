// Stand-in for Minecraft's BitRandomSource: a random whose draws are made from next(bits).
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public interface BitRandomSource extends RandomSource {
    int next(int bits);

    @Override
    default int nextInt() { return next(32); }

    @Override
    default int nextInt(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
        if ((bound & bound - 1) == 0) return (int) ((long) bound * (long) next(31) >> 31);
        int bits;
        int value;
        do {
            bits = next(31);
            value = bits % bound;
        } while (bits - value + (bound - 1) < 0);
        return value;
    }

    @Override
    default long nextLong() { return ((long) next(32) << 32) + next(32); }

    @Override
    default boolean nextBoolean() { return next(1) != 0; }

    @Override
    default float nextFloat() { return next(24) * 5.9604645E-8F; }

    @Override
    default double nextDouble() { return (((long) next(26) << 27) + next(27)) * 1.110223E-16F; }
}
