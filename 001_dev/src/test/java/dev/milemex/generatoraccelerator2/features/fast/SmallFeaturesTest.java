/*
 * Checks each small decoration fast path in SmallFeatures against the game's own feature: spring,
 * disk, kelp, seagrass, simple block, and snow and freeze. Most tests go through sameAsGame, which
 * places the game's feature and the fast path over pairs of identical seeded regions. It then
 * compares results, draws, blocks, post-processing marks and block ticks. flood, uniform and oneOf
 * supply the water, int providers and block-state providers that the configs and setups need. The
 * spring and snow tests compare the placements in their own loops instead.
 */
package dev.milemex.generatoraccelerator2.features.fast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.features.region.Regions;
import dev.milemex.generatoraccelerator2.features.region.Regions.Region;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;
import net.minecraft.world.level.levelgen.feature.DiskFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.KelpFeature;
import net.minecraft.world.level.levelgen.feature.SeagrassFeature;
import net.minecraft.world.level.levelgen.feature.SimpleBlockFeature;
import net.minecraft.world.level.levelgen.feature.SnowAndFreezeFeature;
import net.minecraft.world.level.levelgen.feature.SpringFeature;
import net.minecraft.world.level.levelgen.feature.configurations.DiskConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.ProbabilityFeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.SimpleBlockConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.SpringConfiguration;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.ticks.ProtoChunkTicks;
import net.minecraft.world.ticks.SavedTick;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.Test;

/** The small decoration fast paths against the game's own features, in a region of stand-in chunks. */
class SmallFeaturesTest {

    @Test
    void springFastPathPlacesTheSpringsTheGameDoes() {
        HolderSet<Block> rock = HolderSet.direct(Blocks.STONE.builtInRegistryHolder());
        List<SpringConfiguration> configs = List.of(
                new SpringConfiguration(Fluids.WATER.defaultFluidState(), true, 4, 1, rock),
                new SpringConfiguration(Fluids.LAVA.defaultFluidState(), true, 5, 0, rock),
                new SpringConfiguration(Fluids.WATER.defaultFluidState(), false, 3, 2, rock));
        for (long seed = 1; seed <= 4; seed++) {
            Region plain = Regions.region(seed);
            Region fast = Regions.region(seed);
            SpringFeature feature = new SpringFeature();
            // One random serves the origins and both placements, so each placement continues from
            // the other's draws. Draws are therefore not compared, only results, blocks and fluid
            // ticks.
            RandomSource random = RandomSource.create(seed);
            int placed = 0;
            for (int i = 0; i < 400; i++) {
                // x and z fall in -4..19 and y in 1..14, drawn before each pair of placements.
                BlockPos origin = new BlockPos(random.nextInt(24) - 4, 1 + random.nextInt(14), random.nextInt(24) - 4);
                SpringConfiguration config = configs.get(i % configs.size());
                boolean game = feature.place(new FeaturePlaceContext<>(Optional.empty(), plain, null, random, origin, config));
                boolean ours = SmallFeatures.spring(new FeaturePlaceContext<>(Optional.empty(), fast, null, random, origin, config), fast);
                assertEquals(game, ours, "seed " + seed + " at " + origin + " with " + config.rockCount + "/" + config.holeCount);
                if (game) placed++;
            }
            assertTrue(placed > 5, "springs placed: " + placed);
            Regions.assertSameBlocks(plain, fast);
            // The spring's scheduled fluid ticks must match as well as its blocks.
            assertEquals(Regions.fluidTicks(plain), Regions.fluidTicks(fast));
        }
    }

    /** A fast path's call, as its mixin makes it. */
    interface FastPath<C extends FeatureConfiguration> {
        /**
         * The region is passed beside the context, as the mixin passes it to SmallFeatures.
         */
        boolean place(FeaturePlaceContext<C> context, Region region);
    }

    /**
     * Places the game's feature and the fast path 150 times each in regions drawn from seeds 1 to 3 (then
     * {@code setup}), at the same origins with the configs in turn; asserts the same results, random draws,
     * blocks, post-processing marks and block ticks, and returns how many placements succeeded.
     */
    static <C extends FeatureConfiguration> int sameAsGame(Feature<C> feature, FastPath<C> fast, List<C> configs, Consumer<Region> setup) {
        int placed = 0;
        for (long seed = 1; seed <= 3; seed++) {
            Region plain = Regions.region(seed);
            Region ours = Regions.region(seed);
            // Setup runs on both regions before any placement, so the two still match when placing
            // starts.
            setup.accept(plain);
            setup.accept(ours);
            RandomSource origins = RandomSource.create(seed);
            // The game and the fast path get separate randoms with the same seed. The check after
            // each pair then shows whether they drew equally.
            RandomSource gameRandom = RandomSource.create(seed * 31);
            RandomSource fastRandom = RandomSource.create(seed * 31);
            for (int i = 0; i < 150; i++) {
                // x and z fall in -2..17 and y in 1..14.
                BlockPos origin = new BlockPos(origins.nextInt(20) - 2, 1 + origins.nextInt(14), origins.nextInt(20) - 2);
                C config = configs.get(i % configs.size());
                boolean game = feature.place(new FeaturePlaceContext<>(Optional.empty(), plain, null, gameRandom, origin, config));
                boolean got = fast.place(new FeaturePlaceContext<>(Optional.empty(), ours, null, fastRandom, origin, config), ours);
                assertEquals(game, got, "seed " + seed + " placement " + i + " at " + origin);
                // Catches a fast path that draws more or fewer values than the game, even when the
                // blocks agree.
                assertEquals(gameRandom.nextLong(), fastRandom.nextLong(), "the same draws, placement " + i);
                if (game) placed++;
            }
            Regions.assertSameBlocks(plain, ours);
            // Checks the nine chunks from -1 to 1 in x and z, covering blocks -16..31 around the
            // origins.
            for (int cx = -1; cx <= 1; cx++) {
                for (int cz = -1; cz <= 1; cz++) {
                    // Wrapping the per-section arrays as lists lets assertEquals compare their
                    // elements rather than the array identities.
                    assertEquals(Arrays.asList(plain.getChunk(cx, cz).getPostProcessing()), Arrays.asList(ours.getChunk(cx, cz).getPostProcessing()));
                }
            }
            assertEquals(blockTicks(plain), blockTicks(ours));
        }
        return placed;
    }

    /**
     * Gathers ticks chunk by chunk in a fixed order, so the two lists compare position by
     * position. The cast requires each chunk's block ticks to be ProtoChunkTicks.
     */
    static List<SavedTick<?>> blockTicks(Region region) {
        List<SavedTick<?>> out = new ArrayList<>();
        for (int cx = -1; cx <= 1; cx++) {
            for (int cz = -1; cz <= 1; cz++) {
                out.addAll(((ProtoChunkTicks<?>) region.getChunk(cx, cz).getBlockTicks()).scheduledTicks());
            }
        }
        return out;
    }

    /** The region under water up to y 15, with the ocean floor and motion-blocking heights taken afresh. */
    static void flood(Region region) {
        // Covers x and z -6..21 and y 0..15, changing only air. Existing blocks stay, and
        // setBlockState is called with flag 0.
        for (int x = -6; x < 22; x++) {
            for (int z = -6; z < 22; z++) {
                for (int y = 0; y < 16; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    // The shift floors, so x -6 falls in chunk -1 and x 21 in chunk 1.
                    ChunkAccess chunk = region.getChunk(x >> 4, z >> 4);
                    if (chunk.getBlockState(pos).isAir()) chunk.setBlockState(pos, Blocks.WATER.defaultBlockState(), 0);
                }
            }
        }
        for (int cx = -1; cx <= 1; cx++) {
            for (int cz = -1; cz <= 1; cz++) {
                Heightmap.primeHeightmaps(region.getChunk(cx, cz), java.util.EnumSet.of(Heightmap.Types.OCEAN_FLOOR, Heightmap.Types.MOTION_BLOCKING));
            }
        }
    }

    static IntProvider uniform(int min, int max) {
        return new IntProvider() {
            // Takes one draw per sample: uniform(2, 4) gives 2 + nextInt(3), that is 2, 3 or 4,
            // and uniform(0, 2) can give 0.
            @Override public int sample(RandomSource random) { return min + random.nextInt(max - min + 1); }
            @Override public int minInclusive() { return min; }
            @Override public int maxInclusive() { return max; }
        };
    }

    /** A provider that draws one of {@code states}, or (where a null is listed) none. */
    static BlockStateProvider oneOf(BlockState... states) {
        return new BlockStateProvider() {
            @Override
            public BlockState getState(WorldGenLevel level, RandomSource random, BlockPos pos) {
                // Takes one draw per call and returns a listed null as it is; oneOf(COBBLESTONE,
                // null) gives null for about half its draws.
                return states[random.nextInt(states.length)];
            }
        };
    }

    @Test
    void diskFastPathPlacesTheDisksTheGameDoes() {
        // Matches stone at offset zero, the cell being tested.
        BlockPredicate stone = BlockPredicate.matchingBlocks(Vec3i.ZERO, Blocks.STONE);
        List<DiskConfiguration> configs = List.of(
                new DiskConfiguration(oneOf(Blocks.COBBLESTONE.defaultBlockState(), Blocks.MOSSY_COBBLESTONE.defaultBlockState()), stone, uniform(2, 4), 1),
                new DiskConfiguration(oneOf(Blocks.COBBLESTONE.defaultBlockState(), null), stone, uniform(1, 3), 2),
                new DiskConfiguration(oneOf(Blocks.ICE.defaultBlockState()), BlockPredicate.not(stone), uniform(0, 2), 0));
        // No setup is needed. More than 100 of the 450 placements must succeed.
        assertTrue(sameAsGame(new DiskFeature(), SmallFeatures::disk, configs, region -> {}) > 100);
    }

    @Test
    void kelpAndSeagrassFastPathsGrowWhatTheGameGrows() {
        // Kelp takes an empty config, and flood puts water over the region before placing.
        assertTrue(sameAsGame(new KelpFeature(), SmallFeatures::kelp, List.of(new FeatureConfiguration() {}), SmallFeaturesTest::flood) > 50);
        // Seagrass is run at two probabilities, so both tall and short growth can come up.
        assertTrue(sameAsGame(new SeagrassFeature(), SmallFeatures::seagrass,
                List.of(new ProbabilityFeatureConfiguration(0.3f), new ProbabilityFeatureConfiguration(0.9f)), SmallFeaturesTest::flood) > 50);
    }

    @Test
    void simpleBlockFastPathPlacesWhatTheGamePlaces() {
        SimpleBlockFeature feature = new SimpleBlockFeature();
        List<SimpleBlockConfiguration> configs = List.of(
                new SimpleBlockConfiguration(oneOf(Blocks.SEAGRASS.defaultBlockState(), Blocks.TALL_SEAGRASS.defaultBlockState(), null), true),
                new SimpleBlockConfiguration(oneOf(Blocks.COBBLESTONE.defaultBlockState(), Blocks.TALL_SEAGRASS.defaultBlockState()), false));
        // The lambda adapts simpleBlock, which also takes the feature, to the FastPath shape.
        assertTrue(sameAsGame(feature, (ctx, region) -> SmallFeatures.simpleBlock(feature, ctx, region), configs, region -> {}) > 100);
    }

    @Test
    void snowAndFreezeFastPathCoversTheTileAsTheGameDoes() {
        SnowAndFreezeFeature feature = new SnowAndFreezeFeature();
        // -0.5 lies below the 0.15 threshold in the final assertion, and 0.8 lies above it.
        for (float temperature : new float[] {-0.5f, 0.8f}) {
            Biome biome = new Biome(new Biome.ClimateSettings(true, temperature, Biome.TemperatureModifier.NONE, 0.5f));
            for (long seed = 1; seed <= 2; seed++) {
                Region plain = Regions.region(seed, biome);
                Region ours = Regions.region(seed, biome);
                for (Region region : List.of(plain, ours)) {
                    // water up to y 15, its top cell grass on every third column
                    flood(region);
                    for (int x = -6; x < 22; x++) {
                        // Adding 99 keeps the dividend positive for x down to -6. x -6 starts z at
                        // 0 and x -5 at 1, so grass falls on a diagonal of every third column.
                        for (int z = (x + 99) % 3; z < 22; z += 3) {
                            region.getChunk(x >> 4, z >> 4).setBlockState(new BlockPos(x, 15, z), Blocks.GRASS_BLOCK.defaultBlockState(), 0);
                        }
                    }
                }
                for (int cx = -1; cx <= 1; cx++) {
                    for (int cz = -1; cz <= 1; cz++) {
                        // One origin at each chunk's minimum corner, so the nine calls cover all
                        // nine chunks.
                        BlockPos origin = new BlockPos(cx << 4, 0, cz << 4);
                        // Each call gets a fresh random from the seed, so the game and the fast
                        // path start with equal draws. The config is null.
                        assertTrue(feature.place(new FeaturePlaceContext<>(Optional.empty(), plain, null, RandomSource.create(seed), origin, null)));
                        assertTrue(SmallFeatures.snowAndFreeze(new FeaturePlaceContext<>(Optional.empty(), ours, null, RandomSource.create(seed), origin, null), ours, feature));
                    }
                }
                Regions.assertSameBlocks(plain, ours);
                // the cold run snowed and froze
                assertEquals(temperature < 0.15f, plain.getBlockState(new BlockPos(1, 16, 0)).is(Blocks.SNOW));
            }
        }
    }
}
