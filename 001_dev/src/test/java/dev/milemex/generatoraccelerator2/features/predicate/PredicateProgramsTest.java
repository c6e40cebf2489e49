package dev.milemex.generatoraccelerator2.features.predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.MixinTestHost;
import dev.milemex.generatoraccelerator2.features.region.Regions;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;
import net.minecraft.world.level.levelgen.blockpredicates.SolidPredicate;
import net.minecraft.world.level.levelgen.placement.BlockPredicateFilter;
import net.minecraft.world.level.levelgen.placement.PlacementContext;

import org.junit.jupiter.api.Test;

/**
 * A block predicate filter as the game runs it with GA2's mixins: BlockPredicateFilterPredicateMixin tests the
 * filter's predicate through a program {@link PredicatePrograms} compiles from the predicate tree, read through
 * the accessors the mixins add; the predicate's own test says what the answer is.
 */
class PredicateProgramsTest {

    private static final String M = "dev.milemex.generatoraccelerator2.mixin.features.predicate.";

    @Test
    void theCompiledProgramAnswersAsThePredicateTree() throws Exception {
        MixinTestHost.run(SameAnswers.class, "dev.milemex.generatoraccelerator2.compat.Ga2MixinPlugin",
                M + "BlockPredicateFilterPredicateMixin", M + "BlockPredicatesInspectMixin", M + "StateTestingPredicateAccessor",
                M + "CombiningPredicateAccessor", M + "NotPredicateAccessor", M + "MatchingBlocksPredicateAccessor");
    }

    /** Loaded in the host: the predicates and the filter carry the mixins. */
    public static final class SameAnswers implements Runnable {
        @Override
        public void run() {
            PredicatePrograms.COMPILE_AFTER = 0;
            Regions.Region region = Regions.region(7L);
            PlacementContext context = new PlacementContext(region, region.getLevel().getChunkSource().getGenerator(), Optional.empty());
            // solid below, not stone here, and air above or stone to the east (the same cell read twice)
            BlockPredicate tree = BlockPredicate.allOf(new SolidPredicate(new Vec3i(0, -1, 0)),
                    BlockPredicate.not(BlockPredicate.matchingBlocks(Vec3i.ZERO, Blocks.STONE)),
                    BlockPredicate.anyOf(BlockPredicate.matchingBlocks(new Vec3i(0, 1, 0), Blocks.AIR),
                            BlockPredicate.matchingBlocks(new Vec3i(1, 0, 0), Blocks.STONE, Blocks.GRANITE)),
                    BlockPredicate.not(BlockPredicate.matchingBlocks(new Vec3i(0, -1, 0), Blocks.AIR)));
            BlockPredicateFilter filter = new BlockPredicateFilter(tree);
            long compiled = PredicatePrograms.COMPILED.sum();
            RandomSource random = RandomSource.create(1L);
            int passed = 0;
            int failed = 0;
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    for (int y = 0; y < 18; y++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        boolean expected = tree.test(region, pos);
                        assertEquals(expected, filter.getPositions(context, random, pos).findAny().isPresent(), pos.toString());
                        if (expected) passed++; else failed++;
                    }
                }
            }
            assertEquals(compiled + 1, PredicatePrograms.COMPILED.sum(), "the tree was compiled");
            assertTrue(passed > 100 && failed > 100, passed + " passed, " + failed + " failed");
        }
    }
}
