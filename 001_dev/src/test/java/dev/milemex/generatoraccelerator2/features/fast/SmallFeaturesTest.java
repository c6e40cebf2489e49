package dev.milemex.generatoraccelerator2.features.fast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.features.region.Ga2Region;
import dev.milemex.generatoraccelerator2.features.region.RegionChunks;
import dev.milemex.generatoraccelerator2.surface.BiomeZoom;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;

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
import net.minecraft.util.RandomSource;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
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
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.SpringFeature;
import net.minecraft.world.level.levelgen.feature.configurations.SpringConfiguration;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.ticks.ProtoChunkTicks;
import net.minecraft.world.ticks.SavedTick;

import org.junit.jupiter.api.Test;

/** The decoration fast paths against the game's own features, in a region of stand-in chunks. */
class SmallFeaturesTest {

    private static final MinecraftServer SERVER = new MinecraftServer(new RegistryAccess() {
        @Override
        public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.empty();
        }
    }, false);

    /** The features step's region, as WorldGenRegionMixin makes it a {@link Ga2Region}. */
    static final class Region extends WorldGenRegion implements Ga2Region {
        Region(ServerLevel level, StaticCache2D<GenerationChunkHolder> cache, ChunkStep step, ChunkAccess center) {
            super(level, cache, step, center);
        }

        @Override public boolean ga2$plain() { return true; }
        @Override public WorldGenLevel ga2$level() { return this; }
        @Override public ChunkAccess ga2$chunk(int cx, int cz) { return getChunk(cx, cz); }
        @Override public RegionChunks ga2$chunks() { return null; }
        @Override public boolean ga2$inWriteRadius(int cx, int cz) { return ensureCanWrite(new BlockPos(cx << 4, 0, cz << 4)); }
        @Override public boolean ga2$ensureCanWrite(BlockPos pos) { return ensureCanWrite(pos); }
        @Override public boolean ga2$upgrading() { return false; }
        @Override public int ga2$upgradeMinY() { return getMinY(); }
        @Override public int ga2$upgradeMaxY() { return getMinY() + getHeight(); }
        @Override public int ga2$minY() { return getMinY(); }
        @Override public int ga2$maxY() { return getMinY() + getHeight(); }
        @Override public void ga2$onBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {}
        @Override public BiomeZoom ga2$zoom() { return null; }
    }

    private static ServerLevel level() {
        DensityFunction zero = DensityFunctions.constant(0);
        NoiseRouter router = new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero);
        NoiseGeneratorSettings settings = new NoiseGeneratorSettings(new NoiseSettings(-64, 384, 1, 2),
                Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(), router, null, List.of(), 63,
                false, true, false, false);
        NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(
                new MultiNoiseBiomeSource(new Climate.ParameterList<>(List.of())), Holder.direct(settings));
        return new ServerLevel(SERVER, () -> 0L, Level.OVERWORLD,
                new LevelStem(Holder.direct(new DimensionType(-64, 384)), generator),
                RandomState.create(settings, key -> Optional.empty(), 1L), new ChunkGeneratorStructureState(List.of()), 1L, false);
    }

    /**
     * A 3 x 3 region of carved chunks around (0, 0) whose blocks from y 0 to 15 near the middle are stone
     * or air, drawn from {@code seed}.
     */
    private static Region region(long seed) {
        ServerLevel level = level();
        IdMapper<Holder<Biome>> biomes = new IdMapper<>();
        Holder<Biome> plains = Holder.direct(new Biome(null));
        biomes.add(plains);
        PalettedContainerFactory containers = new PalettedContainerFactory(Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY),
                Blocks.AIR.defaultBlockState(), null, Strategy.createForBiomes(biomes), plains, null);
        StaticCache2D<GenerationChunkHolder> cache = StaticCache2D.create(0, 0, 1, (x, z) -> {
            ProtoChunk chunk = new ProtoChunk(new ChunkPos(x, z), UpgradeData.EMPTY, level, containers, null);
            chunk.setPersistedStatus(ChunkStatus.CARVERS);
            return new GenerationChunkHolder(new ChunkPos(x, z)) {
                {
                    completeFuture(ChunkStatus.CARVERS, chunk);
                }
            };
        });
        Random random = new Random(seed);
        for (int x = -6; x < 22; x++) {
            for (int z = -6; z < 22; z++) {
                for (int y = 0; y < 16; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = random.nextInt(10) < 7 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
                    cache.get(x >> 4, z >> 4).getLatestChunk().setBlockState(pos, state, 0);
                }
            }
        }
        ChunkStep step = new ChunkStep(ChunkStatus.FEATURES, new ChunkDependencies(List.of(ChunkStatus.CARVERS, ChunkStatus.CARVERS)),
                1, (c, s, cc, chunk) -> null);
        return new Region(level, cache, step, cache.get(0, 0).getLatestChunk());
    }

    private static List<SavedTick<?>> fluidTicks(Region region) {
        List<SavedTick<?>> out = new ArrayList<>();
        for (int cx = -1; cx <= 1; cx++) {
            for (int cz = -1; cz <= 1; cz++) {
                out.addAll(((ProtoChunkTicks<?>) region.getChunk(cx, cz).getFluidTicks()).scheduledTicks());
            }
        }
        return out;
    }

    private static void assertSameBlocks(Region plain, Region fast) {
        for (int x = -6; x < 22; x++) {
            for (int z = -6; z < 22; z++) {
                for (int y = -1; y < 17; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    assertEquals(plain.getBlockState(pos), fast.getBlockState(pos), pos.toString());
                }
            }
        }
    }

    @Test
    void springFastPathPlacesTheSpringsTheGameDoes() {
        HolderSet<Block> rock = HolderSet.direct(Blocks.STONE.builtInRegistryHolder());
        List<SpringConfiguration> configs = List.of(
                new SpringConfiguration(Fluids.WATER.defaultFluidState(), true, 4, 1, rock),
                new SpringConfiguration(Fluids.LAVA.defaultFluidState(), true, 5, 0, rock),
                new SpringConfiguration(Fluids.WATER.defaultFluidState(), false, 3, 2, rock));
        for (long seed = 1; seed <= 4; seed++) {
            Region plain = region(seed);
            Region fast = region(seed);
            SpringFeature feature = new SpringFeature();
            RandomSource random = RandomSource.create(seed);
            int placed = 0;
            for (int i = 0; i < 400; i++) {
                BlockPos origin = new BlockPos(random.nextInt(24) - 4, 1 + random.nextInt(14), random.nextInt(24) - 4);
                SpringConfiguration config = configs.get(i % configs.size());
                boolean game = feature.place(new FeaturePlaceContext<>(Optional.empty(), plain, null, random, origin, config));
                boolean ours = SmallFeatures.spring(new FeaturePlaceContext<>(Optional.empty(), fast, null, random, origin, config), fast);
                assertEquals(game, ours, "seed " + seed + " at " + origin + " with " + config.rockCount + "/" + config.holeCount);
                if (game) placed++;
            }
            assertTrue(placed > 5, "springs placed: " + placed);
            assertSameBlocks(plain, fast);
            assertEquals(fluidTicks(plain), fluidTicks(fast));
        }
    }
}
