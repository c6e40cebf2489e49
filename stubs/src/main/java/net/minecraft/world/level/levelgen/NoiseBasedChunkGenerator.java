// Stand-in for Minecraft's NoiseBasedChunkGenerator: terrain from the router's final density, surfaces from the surface rule.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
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

    private Aquifer.FluidPicker fluidPicker() {
        Aquifer.FluidStatus sea = new Aquifer.FluidStatus(getSeaLevel(), settings.value().defaultFluid());
        return (x, y, z) -> sea;
    }

    /** Places the default block where the final density is positive, and the sea fluid below sea level elsewhere. */
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
                                                        StructureManager structureManager, ChunkAccess chunk) {
        NoiseGeneratorSettings s = settings.value();
        NoiseChunk noise = chunk.getOrCreateNoiseChunk(c -> NoiseChunk.forChunk(c, randomState,
                Beardifier.EMPTY, s, fluidPicker(), blender));
        Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        int minY = Math.max(s.noiseSettings().minY(), chunk.getMinY());
        int maxY = Math.min(s.noiseSettings().minY() + s.noiseSettings().height(), chunk.getMinY() + chunk.getHeight());
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = minY; y < maxY; y++) {
                    DensityFunction.SinglePointContext at = new DensityFunction.SinglePointContext(minX + x, y, minZ + z);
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
        return CompletableFuture.completedFuture(chunk);
    }

    /** The stand-in carvers carve nothing, so carving leaves the chunk as it is. */
    public void applyCarvers(WorldGenRegion level, long seed, RandomState randomState, BiomeManager biomeManager,
                             StructureManager structureManager, ChunkAccess chunk) {
    }

    public CompletableFuture<ChunkAccess> createBiomes(RandomState randomState, Blender blender,
                                                       StructureManager structureManager, ChunkAccess chunk) {
        chunk.fillBiomesFromNoise(getBiomeSource(), randomState.sampler());
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public void buildSurface(WorldGenRegion level, StructureManager structureManager, RandomState random, ChunkAccess chunk) {
        buildSurface(chunk, new WorldGenerationContext(this, chunk), random, structureManager, new BiomeManager(chunk, 0L),
                null, Blender.empty());
    }

    public void buildSurface(ChunkAccess chunk, WorldGenerationContext context, RandomState random,
                             StructureManager structureManager, BiomeManager biomeManager, Registry<Biome> biomes,
                             Blender blender) {
        NoiseGeneratorSettings s = settings.value();
        NoiseChunk noise = chunk.getOrCreateNoiseChunk(c -> NoiseChunk.forChunk(c, random, Beardifier.EMPTY, s,
                fluidPicker(), blender));
        random.surfaceSystem().buildSurface(random, biomeManager, biomes, s.useLegacyRandomSource(), context, chunk,
                noise, s.surfaceRule());
    }
}
