// Stand-in for Minecraft's CountOnEveryLayerPlacement: only the members this project calls.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;

public class CountOnEveryLayerPlacement extends PlacementModifier {
    public final IntProvider count;

    public CountOnEveryLayerPlacement(IntProvider count) {
        this.count = count;
    }

    /** The layer search is not stood in for: the project supplies its own walk. */
    @Override
    public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
        throw new UnsupportedOperationException("CountOnEveryLayerPlacement.getPositions stand-in");
    }
}
