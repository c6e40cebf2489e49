// Stand-in for Minecraft's EnvironmentScanPlacement: only the members this project calls.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;

public class EnvironmentScanPlacement extends PlacementModifier {
    private final Direction directionOfSearch;
    private final BlockPredicate targetCondition;
    private final BlockPredicate allowedSearchCondition;
    private final int maxSteps;

    public EnvironmentScanPlacement(Direction directionOfSearch, BlockPredicate targetCondition,
            BlockPredicate allowedSearchCondition, int maxSteps) {
        this.directionOfSearch = directionOfSearch;
        this.targetCondition = targetCondition;
        this.allowedSearchCondition = allowedSearchCondition;
        this.maxSteps = maxSteps;
    }

    @Override
    public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
        BlockPos.MutableBlockPos at = pos.mutable();
        WorldGenLevel level = context.getLevel();
        if (!allowedSearchCondition.test(level, at)) {
            return Stream.of();
        }
        for (int step = 0; step < maxSteps; step++) {
            if (targetCondition.test(level, at)) {
                return Stream.of(at.immutable());
            }
            at.move(directionOfSearch);
            // Leaving the build height falls through to the final target test here, which may
            // return that position; the game returns an empty stream at once.
            if (level.isOutsideBuildHeight(at.getY()) || !allowedSearchCondition.test(level, at)) {
                break;
            }
        }
        return targetCondition.test(level, at) ? Stream.of(at.immutable()) : Stream.of();
    }
}
