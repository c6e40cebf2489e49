// Stand-in for Minecraft's LinearCongruentialGenerator: the 64-bit LCG step used to mix seeds.
package net.minecraft.util;

public final class LinearCongruentialGenerator {
    private static final long MULTIPLIER = 6364136223846793005L;
    private static final long INCREMENT = 1442695040888963407L;

    private LinearCongruentialGenerator() {}

    public static long next(long seed, long salt) {
        seed *= seed * MULTIPLIER + INCREMENT;
        return seed + salt;
    }
}
