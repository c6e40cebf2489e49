/*
 * Checks the project's carver replay against the game's own carvers step. Each scenario builds a
 * small level whose one biome carries the carvers under test, fills a chunk with flat stone up to
 * y 89, and carves two copies of it: one with the generator's `applyCarvers`, one with
 * `CarverRunner.apply`. Every block state and the carving mask must match. The static counters on
 * `CarverRunner` and `CarverPaths` show which route ran: replay, a carver's own carve, or the
 * game. Scenarios record the hook targets first, as the plugin would when no other mod changes the
 * step, and then carve.
 */
package dev.milemex.generatoraccelerator2.carver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.datafixers.util.Pair;

import dev.milemex.generatoraccelerator2.MixinTestHost;
import dev.milemex.generatoraccelerator2.compat.HookTargets;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.IdMapper;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.StaticCache2D;
import net.minecraft.util.valueproviders.UniformFloat;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.Strategy;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkDependencies;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.carver.CarverDebugSettings;
import net.minecraft.world.level.levelgen.carver.CaveCarverConfiguration;
import net.minecraft.world.level.levelgen.carver.CaveWorldCarver;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.carver.NetherWorldCarver;
import net.minecraft.world.level.levelgen.heightproviders.UniformHeight;

import org.junit.jupiter.api.Test;

/**
 * Carvers simulated once and replayed: {@link CarverRunner#apply}, as the generator mixin calls it
 * for the carvers step, against the game's own {@code applyCarvers} on the same chunk.
 */
class CarverRunnerTest {

    /**
     * Runs a scenario with the game and the project as the Mixin host has them at run time, for the
     * parts the carvers step touches: chunks with their accessor, block states with their cache slots.
     */
    private static void inHost(String scenario) throws Throwable {
        // The scenario string names one of `Scenario`'s static methods, run where the chunk
        // accessor and block-state flag mixins are merged.
        MixinTestHost.call(Scenario.class, scenario, MixinTestHost.PLUGIN,
                "dev.milemex.generatoraccelerator2.mixin.scheduling.ChunkAccessAccessor",
                "dev.milemex.generatoraccelerator2.mixin.state.BlockStateFlagsMixin");
    }

    @Test
    void replayedCarversCarveWhatTheGamesCarversCarve() throws Throwable {
        // Runs a plain cave carver and a plain nether carver together; both must take the replay
        // path.
        inHost("replayMatchesTheGame");
    }

    @Test
    void carversWithoutAKnownPathRunTheirOwnCarveAndTheResultStaysTheGames() throws Throwable {
        // Uses an anonymous cave carver subclass, which has no replay path, so it carves by itself
        // inside the runner.
        inHost("foreignCarverRunsItself");
    }

    @Test
    void theRunnerHandsTheChunkBackToTheGameWhenItCannotCarveIt() throws Throwable {
        // Covers a vanilla scope and a chunk that never went through the noise step.
        inHost("declines");
    }

    /**
     * Runs in the test's own class loader, with no mixins merged.
     */
    @Test
    void onlyThePlainCarversAndProvidersHaveAPathAndEachIsSimulatedOnce() {
        // Records the replay hook with no foreign changes before any `kind` call.
        HookTargets.record(HookTargets.CARVER_REPLAY, List.of());
        HolderSet<Block> stone = HolderSet.direct(Blocks.STONE.builtInRegistryHolder());
        CaveCarverConfiguration caves = Scenario.caves(stone);
        // Both plain carvers take the same `CaveCarverConfiguration`; only the carver class picks
        // CAVE or NETHER.
        assertEquals(CarverPaths.CAVE, CarverPaths.kind(new ConfiguredWorldCarver<>(new CaveWorldCarver(), caves)));
        assertEquals(CarverPaths.NETHER, CarverPaths.kind(new ConfiguredWorldCarver<>(new NetherWorldCarver(), caves)));
        // A subclass may draw its randoms its own way; so may a provider the replay doesn't know.
        assertEquals(CarverPaths.UNSUPPORTED, CarverPaths.kind(new ConfiguredWorldCarver<>(new CaveWorldCarver() { }, caves)));
        // An anonymous `HeightProvider` is not among the providers the replay knows, so the carver
        // gets no path even though the carver class is plain.
        CaveCarverConfiguration unknownHeight = new CaveCarverConfiguration(0.15F,
                new net.minecraft.world.level.levelgen.heightproviders.HeightProvider() {
                    @Override public int sample(net.minecraft.util.RandomSource r, net.minecraft.world.level.levelgen.WorldGenerationContext c) { return 0; }
                }, caves.yScale, caves.lavaLevel, caves.debugSettings, stone,
                caves.horizontalRadiusMultiplier, caves.verticalRadiusMultiplier, caves.floorLevel);
        assertEquals(CarverPaths.UNSUPPORTED, CarverPaths.kind(new ConfiguredWorldCarver<>(new CaveWorldCarver(), unknownHeight)));
        // The same settings with `CarverDebugSettings(true)` are also refused.
        CaveCarverConfiguration debug = new CaveCarverConfiguration(0.15F, caves.y, caves.yScale, caves.lavaLevel,
                new CarverDebugSettings(true), stone, caves.horizontalRadiusMultiplier, caves.verticalRadiusMultiplier, caves.floorLevel);
        assertEquals(CarverPaths.UNSUPPORTED, CarverPaths.kind(new ConfiguredWorldCarver<>(new CaveWorldCarver(), debug)));

        // A start chunk's path is simulated once; every chunk it reaches replays the same one.
        ConfiguredWorldCarver<?> carver = new ConfiguredWorldCarver<>(new CaveWorldCarver(), caves);
        net.minecraft.world.level.levelgen.WorldGenerationContext context = new net.minecraft.world.level.levelgen.WorldGenerationContext(null,
                net.minecraft.world.level.LevelHeightAccessor.create(-64, 384));
        // This random is passed to every `path` call below and is seeded 0.
        FastLegacyRandom start = new FastLegacyRandom(0L);
        int sx = 0;
        while (CarverPaths.path(9L, sx, 0, 0, carver, CarverPaths.CAVE, context, start) == CarverPath.NONE) sx++;
        long simulated = CarverPaths.SIMULATED.sum();
        // With the same seed, start chunk and carver, the cached instance comes back and
        // `SIMULATED` stays put. After `clear` the path is simulated again as a new object, and
        // the count rises by exactly one.
        CarverPath path = CarverPaths.path(9L, sx, 0, 0, carver, CarverPaths.CAVE, context, start);
        assertSame(path, CarverPaths.path(9L, sx, 0, 0, carver, CarverPaths.CAVE, context, start));
        assertEquals(simulated, CarverPaths.SIMULATED.sum());
        CarverPaths.clear();
        assertNotSame(path, CarverPaths.path(9L, sx, 0, 0, carver, CarverPaths.CAVE, context, start));
        assertEquals(simulated + 1, CarverPaths.SIMULATED.sum());
    }

    /** Runs in the host's class loader. */
    static final class Scenario {
        /**
         * Every registry lookup returns empty; the server exists only so that `ServerLevel` can be
         * built.
         */
        private static final MinecraftServer SERVER = new MinecraftServer(new RegistryAccess() {
            @Override
            public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
                return Optional.empty();
            }
        }, false);

        /** Stone up to y 89, open above. */
        private static final DensityFunction GROUND = new DensityFunction.SimpleFunction() {
            // Density 89.5 minus y is positive up to y 89 (89.5 - 89 = 0.5) and negative from y 90
            // (-0.5), so the noise step leaves stone through y 89 and nothing above. The codec is
            // never needed here, so it throws.
            @Override public double compute(FunctionContext c) { return 89.5 - c.blockY(); }
            @Override public double minValue() { return Double.NEGATIVE_INFINITY; }
            @Override public double maxValue() { return Double.POSITIVE_INFINITY; }
            @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { throw new UnsupportedOperationException(); }
        };

        /**
         * Carve chance 0.15; start heights drawn evenly from -56 to 180, lava level -56. The last
         * three ranges are the horizontal radius, vertical radius and floor multipliers.
         */
        static CaveCarverConfiguration caves(HolderSet<Block> replaceable) {
            return new CaveCarverConfiguration(0.15F,
                    UniformHeight.of(VerticalAnchor.absolute(-56), VerticalAnchor.absolute(180)), UniformFloat.of(0.1F, 0.9F),
                    VerticalAnchor.absolute(-56), new CarverDebugSettings(false), replaceable,
                    UniformFloat.of(0.7F, 1.4F), UniformFloat.of(0.8F, 1.3F), UniformFloat.of(-1.0F, -0.4F));
        }

        /** A level whose one biome has these carvers, around one chunk after its noise step. */
        private record World(NoiseBasedChunkGenerator generator, RandomState random, ServerLevel level, Holder<Biome> biome) {
            /**
             * The constructors chain down. The carvers become the biome's generation settings with
             * no features. The biome feeds the generator, and `RandomState` and `ServerLevel`
             * share seed 5 with a dimension from y -64, 384 tall.
             */
            World(List<ConfiguredWorldCarver<?>> carvers) {
                this(carvers, settings());
            }

            private World(List<ConfiguredWorldCarver<?>> carvers, NoiseGeneratorSettings settings) {
                this(carvers, settings, Holder.direct(new Biome(null, new BiomeGenerationSettings(
                        HolderSet.direct(carvers.stream().<Holder<ConfiguredWorldCarver<?>>>map(Holder::direct).toList()), Set.of()))));
            }

            private World(List<ConfiguredWorldCarver<?>> carvers, NoiseGeneratorSettings settings, Holder<Biome> biome) {
                this(generator(settings, biome), RandomState.create(settings, key -> Optional.empty(), 5L), biome);
            }

            private World(NoiseBasedChunkGenerator generator, RandomState random, Holder<Biome> biome) {
                this(generator, random, new ServerLevel(SERVER, () -> 0L, Level.OVERWORLD,
                        new LevelStem(Holder.direct(new DimensionType(-64, 384)), generator), random,
                        new ChunkGeneratorStructureState(List.of()), 5L, false), biome);
            }

            /**
             * Every router slot is the constant zero except the final density slot, which gets
             * GROUND. There is no surface rule, and the sea level is 63.
             */
            private static NoiseGeneratorSettings settings() {
                DensityFunction zero = DensityFunctions.constant(0);
                return new NoiseGeneratorSettings(new NoiseSettings(-64, 384, 1, 2),
                        Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(),
                        new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, GROUND, zero, zero, zero),
                        null, List.of(), 63, false, true, false, false);
            }

            /**
             * A one-entry parameter list at the zero climate point, so every biome search returns
             * the single biome.
             */
            private static NoiseBasedChunkGenerator generator(NoiseGeneratorSettings settings, Holder<Biome> biome) {
                Climate.Parameter any = new Climate.Parameter(0L, 0L);
                return new NoiseBasedChunkGenerator(new MultiNoiseBiomeSource(new Climate.ParameterList<>(
                        List.of(Pair.of(new Climate.ParameterPoint(any, any, any, any, any, any, 0L), biome)))), Holder.direct(settings));
            }

            ChunkAccess chunk() {
                return Scenario.chunk(level, generator, random);
            }

            WorldGenRegion region(ChunkAccess center) {
                return Scenario.region(level, center);
            }

            /**
             * Answers the same biome at every quart position with biome seed 0, so a carver's
             * biome check always sees its own carvers.
             */
            BiomeManager biomes() {
                return new BiomeManager((x, y, z) -> biome, 0L);
            }

            /** The game's carvers step and the runner's, each on its own copy of the chunk; the blocks carved. */
            int carveBothAndCompare() {
                // Seed 5 matches the seed the random state and level were built with; both carves
                // must draw the same randoms.
                long seed = 5L;
                // Two separate chunks are filled the same way, so neither carve can see the
                // other's changes.
                ChunkAccess game = chunk(), fast = chunk();
                generator.applyCarvers(region(game), seed, random, biomes(), null, game);
                // Must return true: the runner took the chunk instead of handing it back. The
                // region's `getChunk` serves as its neighbour lookup.
                assertTrue(CarverRunner.apply(generator, region(fast)::getChunk, level.registryAccess(), seed, random, biomes(), fast));

                int carved = 0;
                ChunkPos pos = game.getPos();
                BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
                // Compares the full height, -64 to 319, by identity, since block states are shared
                // instances. The count takes every non-stone block below y 90, where the noise
                // step left only stone, so it counts carved blocks.
                for (int y = -64; y < 320; y++) {
                    for (int x = 0; x < 16; x++) {
                        for (int z = 0; z < 16; z++) {
                            at.set(pos.getBlockX(x), y, pos.getBlockZ(z));
                            assertSame(game.getBlockState(at), fast.getBlockState(at), at::toString);
                            if (y < 90 && !game.getBlockState(at).is(Blocks.STONE)) carved++;
                        }
                    }
                }
                // The carving masks must also match, not only the block states.
                assertArrayEquals(((ProtoChunk) game).getOrCreateCarvingMask().toArray(),
                        ((ProtoChunk) fast).getOrCreateCarvingMask().toArray());
                return carved;
            }
        }

        /**
         * Must run before any carve in a scenario, because `CarverRunner` and `CarverPaths` look
         * at these records.
         */
        private static void hooks() {
            // What the mixin plugin records when no other mod changes the carvers step.
            HookTargets.record(HookTargets.CARVER_ENTRY, List.of());
            HookTargets.record(HookTargets.CARVER_REPLAY, List.of());
        }

        static void replayMatchesTheGame() {
            hooks();
            HolderSet<Block> replaceable = HolderSet.direct(Blocks.STONE.builtInRegistryHolder());
            // The nether carver's radius and floor multipliers are almost fixed. Each range's
            // upper bound sits 1.0E-6 above its lower bound rather than on it.
            CaveCarverConfiguration nether = new CaveCarverConfiguration(0.2F,
                    UniformHeight.of(VerticalAnchor.absolute(-60), VerticalAnchor.absolute(60)), UniformFloat.of(0.5F, 1.0F),
                    VerticalAnchor.absolute(-54), new CarverDebugSettings(false), replaceable,
                    UniformFloat.of(1.0F, 1.0F + 1.0E-6F), UniformFloat.of(1.0F, 1.0F + 1.0E-6F), UniformFloat.of(-0.7F, -0.7F + 1.0E-6F));
            World world = new World(List.of(new ConfiguredWorldCarver<>(new CaveWorldCarver(), caves(replaceable)),
                    new ConfiguredWorldCarver<>(new NetherWorldCarver(), nether)));
            // The counters are static and shared by every scenario in the host, so only the change
            // across this carve is checked. Replays must rise and foreign carves must not.
            long replayed = CarverRunner.CARVES_REPLAYED.sum(), foreign = CarverRunner.CARVES_FOREIGN.sum();
            assertTrue(world.carveBothAndCompare() > 500);
            assertTrue(CarverRunner.CARVES_REPLAYED.sum() > replayed);
            assertEquals(foreign, CarverRunner.CARVES_FOREIGN.sum());
        }

        static void foreignCarverRunsItself() {
            hooks();
            // An anonymous subclass gets no replay path. Its own carve still has to match the game
            // block for block, and it is counted as foreign.
            World world = new World(List.of(new ConfiguredWorldCarver<>(new CaveWorldCarver() { },
                    caves(HolderSet.direct(Blocks.STONE.builtInRegistryHolder())))));
            long replayed = CarverRunner.CARVES_REPLAYED.sum(), foreign = CarverRunner.CARVES_FOREIGN.sum();
            assertTrue(world.carveBothAndCompare() > 500);
            assertEquals(replayed, CarverRunner.CARVES_REPLAYED.sum());
            assertTrue(CarverRunner.CARVES_FOREIGN.sum() > foreign);
        }

        static void declines() {
            hooks();
            World world = new World(List.of(new ConfiguredWorldCarver<>(new CaveWorldCarver(),
                    caves(HolderSet.direct(Blocks.STONE.builtInRegistryHolder())))));
            // Only this chunk goes through the noise step; the region's neighbours are empty
            // proto-chunks.
            ChunkAccess chunk = world.chunk();
            long vanilla = CarverRunner.CHUNKS_VANILLA.sum();
            // The reference carve of a sampled chunk runs the game's own way, also when nested.
            CarverRunner.runVanilla(() -> {
                CarverRunner.runVanilla(() -> { });
                assertFalse(CarverRunner.apply(world.generator, world.region(chunk)::getChunk,
                        world.level.registryAccess(), 5L, world.random, world.biomes(), chunk));
            });
            // Once the outer scope closes, the runner is on again.
            assertTrue(CarverRunner.enabled());
            // A chunk without the noise step's aquifer is left to the game.
            ProtoChunk bare = new ProtoChunk(new ChunkPos(3, -2), UpgradeData.EMPTY, world.level, containers(), null);
            assertFalse(CarverRunner.apply(world.generator, world.region(bare)::getChunk,
                    world.level.registryAccess(), 5L, world.random, world.biomes(), bare));
            // Two declines, one inside the scope and one for the bare chunk, each count one
            // vanilla chunk.
            assertEquals(vanilla + 2, CarverRunner.CHUNKS_VANILLA.sum());
            // The chunk still has no carving mask, which shows the declined call left it
            // untouched.
            assertEquals(null, ((ProtoChunk) chunk).getCarvingMask());
        }

        /**
         * Block states come from the global registry and default to air; biomes map through a
         * one-entry mapper holding a plains biome.
         */
        private static PalettedContainerFactory containers() {
            IdMapper<Holder<Biome>> biomes = new IdMapper<>();
            Holder<Biome> plains = Holder.direct(new Biome(null));
            biomes.add(plains);
            return new PalettedContainerFactory(Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY),
                    Blocks.AIR.defaultBlockState(), null, Strategy.createForBiomes(biomes), plains, null);
        }

        /** A chunk after the noise step: stone, sea water in the open below 63. */
        private static ChunkAccess chunk(ServerLevel level, NoiseBasedChunkGenerator generator, RandomState random) {
            // Chunk (3, -2) is filled through the noise step and marked SURFACE, the status the
            // carvers step runs from.
            ProtoChunk chunk = new ProtoChunk(new ChunkPos(3, -2), UpgradeData.EMPTY, level, containers(), null);
            generator.fillFromNoise(Blender.empty(), random, null, chunk);
            chunk.setPersistedStatus(ChunkStatus.SURFACE);
            return chunk;
        }

        /** The region of the carvers step around the chunk: its neighbours within 8, past the surface step. */
        private static WorldGenRegion region(ServerLevel level, ChunkAccess center) {
            // Covers every chunk within 8 of (3, -2). Each holder is completed at SURFACE with an
            // empty proto-chunk; only the centre passed in carries terrain.
            StaticCache2D<GenerationChunkHolder> cache = StaticCache2D.create(3, -2, 8, (x, z) -> new GenerationChunkHolder(new ChunkPos(x, z)) {
                {
                    completeFuture(ChunkStatus.SURFACE, new ProtoChunk(pos, UpgradeData.EMPTY, level, containers(), null));
                }
            });
            List<ChunkStatus> around = new ArrayList<>();
            // Nine entries, one for each distance 0 to 8, each needing SURFACE. The step itself is
            // CARVERS with a block-state radius of 0.
            for (int i = 0; i <= 8; i++) around.add(ChunkStatus.SURFACE);
            return new WorldGenRegion(level, cache, new ChunkStep(ChunkStatus.CARVERS, new ChunkDependencies(around), 0, null), center);
        }
    }
}
