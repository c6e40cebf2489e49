// Stand-in for Minecraft's VeryBiasedToBottomHeight: only named by class by this project.
package net.minecraft.world.level.levelgen.heightproviders;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

public class VeryBiasedToBottomHeight extends HeightProvider {
    private final VerticalAnchor minInclusive;
    private final VerticalAnchor maxInclusive;
    private final int inner;

    private VeryBiasedToBottomHeight(VerticalAnchor minInclusive, VerticalAnchor maxInclusive, int inner) {
        this.minInclusive = minInclusive;
        this.maxInclusive = maxInclusive;
        this.inner = inner;
    }

    public static VeryBiasedToBottomHeight of(VerticalAnchor minInclusive, VerticalAnchor maxInclusive, int inner) {
        return new VeryBiasedToBottomHeight(minInclusive, maxInclusive, inner);
    }

    @Override
    public int sample(RandomSource random, WorldGenerationContext context) {
        int min = minInclusive.resolveY(context);
        int max = maxInclusive.resolveY(context);
        // Without the game's empty-range check, this nextInt throws where the game logs and
        // returns min.
        int a = min + inner + random.nextInt(max - min - inner + 1);
        int b = min + random.nextInt(a - min + 1);
        return min + random.nextInt(b - min + 1);
    }
}
