package dev.milemex.generatoraccelerator2.features.region;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.milemex.generatoraccelerator2.surface.BiomeZoom;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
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
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.ticks.ProtoChunkTicks;
import net.minecraft.world.ticks.SavedTick;

/** A region of stand-in chunks for the decoration tests: 3 x 3 carved chunks around (0, 0), blocks from seeded draws. */
public final class Regions {
    private Regions() {}

    private static final MinecraftServer SERVER = new MinecraftServer(new RegistryAccess() {
        @Override
        public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.empty();
        }
    }, false);

    /** The features step's region, as WorldGenRegionMixin makes it a {@link Ga2Region} (the host's part). */
    public static final class Region extends WorldGenRegion implements Ga2Region {
        public Region(ServerLevel level, StaticCache2D<GenerationChunkHolder> cache, ChunkStep step, ChunkAccess center) {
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
    public static Region region(long seed) {
        return region(seed, new Biome(null));
    }

    /** {@link #region(long)} with {@code biome} in every biome cell. */
    public static Region region(long seed, Biome biome) {
        ServerLevel level = level();
        IdMapper<Holder<Biome>> biomes = new IdMapper<>();
        Holder<Biome> plains = Holder.direct(biome);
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
        for (int cx = -1; cx <= 1; cx++) {
            for (int cz = -1; cz <= 1; cz++) {
                Heightmap.primeHeightmaps(cache.get(cx, cz).getLatestChunk(),
                        EnumSet.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG));
            }
        }
        ChunkStep step = new ChunkStep(ChunkStatus.FEATURES, new ChunkDependencies(List.of(ChunkStatus.CARVERS, ChunkStatus.CARVERS)),
                1, (c, s, cc, chunk) -> null);
        return new Region(level, cache, step, cache.get(0, 0).getLatestChunk());
    }

    public static List<SavedTick<?>> fluidTicks(Region region) {
        List<SavedTick<?>> out = new ArrayList<>();
        for (int cx = -1; cx <= 1; cx++) {
            for (int cz = -1; cz <= 1; cz++) {
                out.addAll(((ProtoChunkTicks<?>) region.getChunk(cx, cz).getFluidTicks()).scheduledTicks());
            }
        }
        return out;
    }

    public static void assertSameBlocks(Region plain, Region fast) {
        for (int x = -6; x < 22; x++) {
            for (int z = -6; z < 22; z++) {
                for (int y = -1; y < 17; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    assertEquals(plain.getBlockState(pos), fast.getBlockState(pos), pos.toString());
                }
            }
        }
    }
}
