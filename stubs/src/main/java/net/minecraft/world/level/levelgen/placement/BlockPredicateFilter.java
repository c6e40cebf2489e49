// Stand-in for Minecraft's BlockPredicateFilter: only the members this project calls.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;

public class BlockPredicateFilter extends PlacementFilter {
    private final BlockPredicate predicate;

    public BlockPredicateFilter(BlockPredicate predicate) {
        this.predicate = predicate;
    }

    @Override
    protected boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos) {
        return predicate.test(context.getLevel(), pos);
    }
}
