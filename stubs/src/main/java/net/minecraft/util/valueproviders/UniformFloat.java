// Stand-in for Minecraft's UniformFloat: uniform between a minimum (inclusive) and a maximum (exclusive).
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public class UniformFloat extends FloatProvider {
    private final float minInclusive;
    private final float maxExclusive;

    private UniformFloat(float minInclusive, float maxExclusive) {
        this.minInclusive = minInclusive;
        this.maxExclusive = maxExclusive;
    }

    /**
     * This stub accepts any bounds; Minecraft's of throws unless the maximum exceeds the minimum.
     */
    public static UniformFloat of(float minInclusive, float maxExclusive) {
        return new UniformFloat(minInclusive, maxExclusive);
    }

    @Override
    public float sample(RandomSource random) {
        return minInclusive + random.nextFloat() * (maxExclusive - minInclusive);
    }
}
