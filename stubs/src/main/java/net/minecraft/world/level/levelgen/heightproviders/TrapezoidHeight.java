// Stand-in for Minecraft's TrapezoidHeight: the sum of two uniform draws between two anchors.
package net.minecraft.world.level.levelgen.heightproviders;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

public class TrapezoidHeight extends HeightProvider {
    private final VerticalAnchor minInclusive;
    private final VerticalAnchor maxInclusive;
    private final int plateau;

    private TrapezoidHeight(VerticalAnchor minInclusive, VerticalAnchor maxInclusive, int plateau) {
        this.minInclusive = minInclusive;
        this.maxInclusive = maxInclusive;
        this.plateau = plateau;
    }

    public static TrapezoidHeight of(VerticalAnchor minInclusive, VerticalAnchor maxInclusive, int plateau) {
        return new TrapezoidHeight(minInclusive, maxInclusive, plateau);
    }

    @Override
    public int sample(RandomSource random, WorldGenerationContext context) {
        int min = minInclusive.resolveY(context);
        int max = maxInclusive.resolveY(context);
        // Returns min without the warning the game logs for an empty range.
        if (min > max) {
            return min;
        }
        int range = max - min;
        if (plateau >= range) {
            return min + random.nextInt(range + 1);
        }
        int slope = (range - plateau) / 2;
        int rest = range - slope;
        return min + random.nextInt(rest + 1) + random.nextInt(slope + 1);
    }
}
