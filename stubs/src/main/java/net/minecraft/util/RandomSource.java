// Stand-in for Minecraft's RandomSource: only the members this project calls.
package net.minecraft.util;

import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;

public interface RandomSource {
    /** A random seeded with {@code seed}, drawing as the game's legacy (java.util.Random-style) generator. */
    static RandomSource create(long seed) { return new LegacyRandomSource(seed); }

    static RandomSource create() { return create(System.nanoTime()); }

    static RandomSource createThreadLocalInstance(long seed) { return new LegacyRandomSource(seed); }

    RandomSource fork();

    PositionalRandomFactory forkPositional();

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();
}
