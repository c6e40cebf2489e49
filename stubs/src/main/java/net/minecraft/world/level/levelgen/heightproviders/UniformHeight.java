// Stand-in for Minecraft's UniformHeight: uniform between two anchors, both inclusive.
package net.minecraft.world.level.levelgen.heightproviders;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

public class UniformHeight extends HeightProvider {
    private final VerticalAnchor minInclusive;
    private final VerticalAnchor maxInclusive;
    /** The empty ranges (min above max) met so far, each as min in the high half and max in the low half. */
    private final LongSet warnedFor = new LongOpenHashSet();

    private UniformHeight(VerticalAnchor minInclusive, VerticalAnchor maxInclusive) {
        this.minInclusive = minInclusive;
        this.maxInclusive = maxInclusive;
    }

    public static UniformHeight of(VerticalAnchor minInclusive, VerticalAnchor maxInclusive) {
        return new UniformHeight(minInclusive, maxInclusive);
    }

    @Override
    public int sample(RandomSource random, WorldGenerationContext context) {
        int min = minInclusive.resolveY(context);
        int max = maxInclusive.resolveY(context);
        if (min > max) {
            // Records the range but never logs, where Minecraft warns once each.
            warnedFor.add((long) min << 32 | (max & 0xFFFFFFFFL));
            return min;
        }
        return min + random.nextInt(max - min + 1);
    }
}
