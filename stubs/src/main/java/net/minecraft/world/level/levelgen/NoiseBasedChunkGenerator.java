// Stand-in for Minecraft's NoiseBasedChunkGenerator: terrain from the router's final density, surfaces from the surface rule.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.carver.CarvingContext;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.blending.Blender;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;
    private final Supplier<Aquifer.FluidPicker> globalFluidPicker;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
        this.globalFluidPicker = () -> createFluidPicker(settings.value());
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    @Override
    public int getSeaLevel() {
        return settings.value().seaLevel();
    }

    public int getMinY() {
        return settings.value().noiseSettings().minY();
    }

    public int getGenDepth() {
        return settings.value().noiseSettings().height();
    }

    /** Lava up to y -54 (or the sea level when lower), the default fluid up to the sea level above it. */
    private static Aquifer.FluidPicker createFluidPicker(NoiseGeneratorSettings settings) {
        Aquifer.FluidStatus lava = new Aquifer.FluidStatus(-54, net.minecraft.world.level.block.Blocks.LAVA.defaultBlockState());
        Aquifer.FluidStatus sea = new Aquifer.FluidStatus(settings.seaLevel(), settings.defaultFluid());
        return (x, y, z) -> y < Math.min(-54, settings.seaLevel()) ? lava : sea;
    }

    /** One above the highest block of the column's noise that the heightmap type counts. */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        NoiseGeneratorSettings s = settings.value();
        // Minecraft samples this column through a NoiseChunk, interpolating the final density
        // between cell corners and using a full aquifer when the settings enable aquifers; this
        // stub computes the final density at every block and always uses a disabled aquifer.
        Aquifer aquifer = Aquifer.createDisabled(globalFluidPicker.get());
        int minY = Math.max(s.noiseSettings().minY(), level.getMinY());
        int maxY = Math.min(s.noiseSettings().minY() + s.noiseSettings().height(), level.getMinY() + level.getHeight());
        for (int y = maxY - 1; y >= minY; y--) {
            DensityFunction.SinglePointContext at = new DensityFunction.SinglePointContext(x, y, z);
            BlockState state = aquifer.computeSubstance(at, random.router().finalDensity().compute(at));
            if (type.isOpaque().test(state == null ? s.defaultBlock() : state)) return y + 1;
        }
        return minY;
    }

    /** Places the default block where the final density is positive, and the sea fluid below sea level elsewhere. */
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
                                                        StructureManager structureManager, ChunkAccess chunk) {
        NoiseSettings noiseSettings = settings.value().noiseSettings().clampToHeightAccessor(chunk.getHeightAccessorForGeneration());
        int minCellY = Math.floorDiv(noiseSettings.minY(), noiseSettings.getCellHeight());
        int cellCountY = Math.floorDiv(noiseSettings.height(), noiseSettings.getCellHeight());
        // The future is already complete when returned, because the fill runs on the calling
        // thread, while Minecraft fills the chunk asynchronously on a background executor.
        return CompletableFuture.completedFuture(cellCountY <= 0 ? chunk
                : doFill(blender, structureManager, randomState, chunk, minCellY, cellCountY));
    }

    /** Fills the cell rows minCellY up to minCellY + cellCountY of the chunk. */
    private ChunkAccess doFill(Blender blender, StructureManager structureManager, RandomState randomState,
                               ChunkAccess chunk, int minCellY, int cellCountY) {
        NoiseGeneratorSettings s = settings.value();
        NoiseChunk noise = chunk.getOrCreateNoiseChunk(c -> createNoiseChunk(c, structureManager, blender, randomState));
        Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        int minY = minCellY * s.noiseSettings().getCellHeight();
        int maxY = (minCellY + cellCountY) * s.noiseSettings().getCellHeight();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = minY; y < maxY; y++) {
                    DensityFunction.SinglePointContext at = new DensityFunction.SinglePointContext(minX + x, y, minZ + z);
                    // Minecraft reads each block from the noise chunk's interpolated state, which
                    // adds the structures' beard; this stub samples the router's final density at
                    // every block, so it uses only the noise chunk's aquifer.
                    BlockState state = noise.aquifer().computeSubstance(at, randomState.router().finalDensity().compute(at));
                    if (state == null) {
                        state = s.defaultBlock();
                    }
                    if (!state.isAir()) {
                        chunk.setBlockState(pos.set(minX + x, y, minZ + z), state, 0);
                        oceanFloor.update(x, y, z, state);
                        worldSurface.update(x, y, z, state);
                    }
                }
            }
        }
        return chunk;
    }

    /** The stand-in's structures add no beard to the noise. */
    private NoiseChunk createNoiseChunk(ChunkAccess chunk, StructureManager structureManager, Blender blender, RandomState randomState) {
        return NoiseChunk.forChunk(chunk, randomState, Beardifier.EMPTY, settings.value(), globalFluidPicker.get(), blender);
    }

    /** The stand-in carvers carve nothing, so carving leaves the chunk as it is. */
    /** Runs the carvers of the biomes of the chunks within 8 of this one, each from its start chunks, into this chunk. */
    public void applyCarvers(WorldGenRegion level, long seed, RandomState randomState, BiomeManager biomeManager,
                             StructureManager structureManager, ChunkAccess chunk) {
        BiomeManager biomes = biomeManager.withDifferentSource((x, y, z) -> getBiomeSource().getNoiseBiome(x, y, z, randomState.sampler()));
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(RandomSupport.generateUniqueSeed()));
        ChunkPos center = chunk.getPos();
        NoiseGeneratorSettings s = settings.value();
        NoiseChunk noise = chunk.getOrCreateNoiseChunk(c -> NoiseChunk.forChunk(c, randomState, Beardifier.EMPTY, s,
                globalFluidPicker.get(), Blender.of(level)));
        Aquifer aquifer = noise.aquifer();
        CarvingContext context = new CarvingContext(this, level.registryAccess(), chunk.getHeightAccessorForGeneration(), noise,
                randomState, s.surfaceRule());
        CarvingMask mask = ((ProtoChunk) chunk).getOrCreateCarvingMask();
        for (int dx = -8; dx <= 8; dx++) {
            for (int dz = -8; dz <= 8; dz++) {
                ChunkPos source = new ChunkPos(center.x() + dx, center.z() + dz);
                BiomeGenerationSettings generation = level.getChunk(source.x(), source.z()).carverBiome(() -> getBiomeGenerationSettings(
                        getBiomeSource().getNoiseBiome(QuartPos.fromBlock(source.getMinBlockX()), 0,
                                QuartPos.fromBlock(source.getMinBlockZ()), randomState.sampler())));
                int index = 0;
                for (Holder<ConfiguredWorldCarver<?>> carver : generation.getCarvers()) {
                    random.setLargeFeatureSeed(seed + index, source.x(), source.z());
                    if (carver.value().isStartChunk(random)) {
                        carver.value().carve(context, chunk, biomes::getBiome, random, aquifer, source, mask);
                    }
                    index++;
                }
            }
        }
    }

    public CompletableFuture<ChunkAccess> createBiomes(RandomState randomState, Blender blender,
                                                       StructureManager structureManager, ChunkAccess chunk) {
        // The blender is ignored and the future is complete at once, while Minecraft fills the
        // biomes asynchronously through the blender's biome resolver.
        doCreateBiomes(blender, randomState, structureManager, chunk);
        return CompletableFuture.completedFuture(chunk);
    }

    private void doCreateBiomes(Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess chunk) {
        chunk.fillBiomesFromNoise(getBiomeSource(), randomState.sampler());
    }

    @Override
    public void buildSurface(WorldGenRegion level, StructureManager structureManager, RandomState random, ChunkAccess chunk) {
        // Minecraft builds the context from the region and passes the region's biome manager, the
        // biome registry and a blender of the region; this stub uses the chunk, a new biome
        // manager with seed 0, a null registry and an empty blender.
        buildSurface(chunk, new WorldGenerationContext(this, chunk), random, structureManager, new BiomeManager(chunk, 0L),
                null, Blender.empty());
    }

    public void buildSurface(ChunkAccess chunk, WorldGenerationContext context, RandomState random,
                             StructureManager structureManager, BiomeManager biomeManager, Registry<Biome> biomes,
                             Blender blender) {
        NoiseGeneratorSettings s = settings.value();
        NoiseChunk noise = chunk.getOrCreateNoiseChunk(c -> NoiseChunk.forChunk(c, random, Beardifier.EMPTY, s,
                globalFluidPicker.get(), blender));
        random.surfaceSystem().buildSurface(random, biomeManager, biomes, s.useLegacyRandomSource(), context, chunk,
                noise, s.surfaceRule());
    }
}
