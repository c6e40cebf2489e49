/*
 * Checks that PlacementPipeline, reached through PlacedFeatureMixin, puts a feature at exactly the
 * positions the game's own stream chain gives. SamePositions runs inside MixinTestHost with the
 * plugin and the listed mixins applied. For each of two modifier chains it places a recording
 * feature twenty times through the pipeline and twenty times under FeatureHooks.runVanilla, then
 * compares the two ordered lists of origins. FeatureStats counters show which path ran.
 * PLACEMENTS_FAST must grow by exactly one per pipeline placement, and PLACEMENTS_GENERIC_FILTERS
 * must grow once the OnStone filter has been handled.
 */
package dev.milemex.generatoraccelerator2.features.placement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.MixinTestHost;
import dev.milemex.generatoraccelerator2.features.FeatureHooks;
import dev.milemex.generatoraccelerator2.features.FeatureStats;
import dev.milemex.generatoraccelerator2.features.region.Regions;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.heightproviders.UniformHeight;
import net.minecraft.world.level.levelgen.placement.CountPlacement;
import net.minecraft.world.level.levelgen.placement.HeightRangePlacement;
import net.minecraft.world.level.levelgen.placement.HeightmapPlacement;
import net.minecraft.world.level.levelgen.placement.InSquarePlacement;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.placement.RandomOffsetPlacement;
import net.minecraft.world.level.levelgen.placement.RarityFilter;
import net.minecraft.world.level.levelgen.placement.SurfaceRelativeThresholdFilter;

import org.junit.jupiter.api.Test;

/**
 * A placed feature as the game places it with GA2's mixins: PlacedFeatureMixin hands placeWithContext to
 * {@link PlacementPipeline}, which walks the modifier chain itself; the stand-in's stream chain, run with the
 * fast path off, says where the feature goes.
 */
class PlacementPipelineTest {

    /**
     * Package prefix joined to each mixin class name handed to the host.
     */
    private static final String M = "dev.milemex.generatoraccelerator2.mixin.features.";

    @Test
    void theWalkedChainPlacesWhereTheStreamChainPlaces() throws Exception {
        // The body lives in a Runnable the host loads, so the PlacedFeature it uses is the class
        // with the mixins applied.
        MixinTestHost.run(SamePositions.class, "dev.milemex.generatoraccelerator2.compat.Ga2MixinPlugin",
                M + "PlacedFeatureMixin", M + "PlacementModifiersInspectMixin", M + "PlacementFilterInvoker",
                M + "RepeatingPlacementInvoker");
    }

    /** Loaded in the host: PlacedFeature carries the mixin. */
    public static final class SamePositions implements Runnable {

        /** Records where it is placed. */
        static final class Marks extends Feature<FeatureConfiguration> {
            /**
             * immutable() keeps each recorded origin fixed even if the caller reuses a mutable
             * position.
             */
            final List<BlockPos> at = new ArrayList<>();

            @Override
            public boolean place(FeaturePlaceContext<FeatureConfiguration> context) {
                at.add(context.origin().immutable());
                return true;
            }
        }

        /** A modded filter (not transcribed): positions standing on stone. */
        static final class OnStone extends PlacementFilter {
            @Override
            protected boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos) {
                // Looks at the block under the candidate, so a position survives only when it
                // rests on stone.
                return context.getBlockState(pos.below()).is(Blocks.STONE);
            }
        }

        /**
         * sample takes min + nextInt(max - min + 1), so uniform(1, 6) gives 1 to 6 inclusive with
         * one random draw per sample. Both paths must draw in the same order for the positions to
         * match.
         */
        static IntProvider uniform(int min, int max) {
            return new IntProvider() {
                @Override public int sample(RandomSource random) { return min + random.nextInt(max - min + 1); }
                @Override public int minInclusive() { return min; }
                @Override public int maxInclusive() { return max; }
            };
        }

        /** The origins the feature is placed at, through the pipeline or (vanilla) through the stream chain. */
        private static List<BlockPos> positions(List<PlacementModifier> chain, boolean vanilla) {
            Marks marks = new Marks();
            // Each call builds its own feature, region (seed 5) and random (seed 1234), so the
            // pipeline run and the vanilla run start from identical state.
            PlacedFeature placed = new PlacedFeature(Holder.direct(new ConfiguredFeature<>(marks, new FeatureConfiguration() {})), chain);
            Regions.Region region = Regions.region(5L);
            PlacementContext context = new PlacementContext(region, region.getLevel().getChunkSource().getGenerator(), Optional.of(placed));
            RandomSource random = RandomSource.create(1234L);
            // One random serves all 20 placements from (0, -64, 0), so every later placement
            // depends on every earlier draw; any divergence in draw order shows up in the list.
            for (int k = 0; k < 20; k++) {
                Runnable place = () -> placed.placeWithContext(context, random, new BlockPos(0, -64, 0));
                // runVanilla runs the placement with the fast path off, which gives the reference
                // positions.
                if (vanilla) FeatureHooks.runVanilla(place); else place.run();
            }
            return marks.at;
        }

        @Override
        public void run() {
            // The first chain mixes count, square spread, heightmap, rarity, random offset and a
            // surface-relative filter. The second counts 4 to 9, spreads in a square, takes y
            // uniformly from 0 to 15 and keeps positions on stone through the custom filter.
            List<List<PlacementModifier>> chains = List.of(
                    List.of(new CountPlacement(uniform(1, 6)), new InSquarePlacement(), new HeightmapPlacement(Heightmap.Types.WORLD_SURFACE_WG),
                            new RarityFilter(2), new RandomOffsetPlacement(uniform(-3, 3), uniform(-2, 1)),
                            new SurfaceRelativeThresholdFilter(Heightmap.Types.WORLD_SURFACE_WG, -2, 0)),
                    List.of(new CountPlacement(uniform(4, 9)), new InSquarePlacement(),
                            new HeightRangePlacement(UniformHeight.of(VerticalAnchor.absolute(0), VerticalAnchor.absolute(15))),
                            new OnStone()));
            // Read once before both chains, so the final check counts generic-filter use across
            // both.
            long generic = FeatureStats.PLACEMENTS_GENERIC_FILTERS.sum();
            for (List<PlacementModifier> chain : chains) {
                long fast = FeatureStats.PLACEMENTS_FAST.sum();
                List<BlockPos> walked = positions(chain, false);
                // Exactly one fast-path placement per placeWithContext call, 20 in all.
                assertEquals(fast + 20, FeatureStats.PLACEMENTS_FAST.sum(), "the pipeline placed");
                List<BlockPos> streamed = positions(chain, true);
                // Requiring more than 10 origins keeps the equality below from passing on
                // near-empty lists.
                assertTrue(streamed.size() > 10, streamed.toString());
                // List equality also compares order, so the walked chain must emit positions in
                // the stream chain's sequence.
                assertEquals(streamed, walked);
            }
            // the modded filter ran through the invoker
            assertTrue(FeatureStats.PLACEMENTS_GENERIC_FILTERS.sum() > generic);
        }
    }
}
