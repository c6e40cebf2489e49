// Stand-in for Minecraft's SurfaceSystem: applies a surface rule to the default-block cells of each column.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.BlockColumn;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public class SurfaceSystem {
    private final BlockState defaultBlock;
    private final int seaLevel;
    private final PositionalRandomFactory noiseRandom;
    private final NormalNoise surfaceNoise;
    private final NormalNoise surfaceSecondaryNoise;
    private final NormalNoise clayBandsOffsetNoise;
    /** The stand-in has no clay band pattern: its one band is the default block. */
    private final BlockState[] clayBands;

    /** The surface noises are drawn from the noise random under their names, with the game's octaves. */
    public SurfaceSystem(RandomState randomState, BlockState defaultBlock, int seaLevel, PositionalRandomFactory noiseRandom) {
        this.defaultBlock = defaultBlock;
        this.seaLevel = seaLevel;
        this.noiseRandom = noiseRandom;
        this.surfaceNoise = NormalNoise.create(noiseRandom.fromHashOf("minecraft:surface"), -6, 1.0, 1.0, 1.0);
        this.surfaceSecondaryNoise = NormalNoise.create(noiseRandom.fromHashOf("minecraft:surface_secondary"), -6, 1.0, 1.0, 0.0, 1.0);
        this.clayBandsOffsetNoise = NormalNoise.create(noiseRandom.fromHashOf("minecraft:clay_bands_offset"), -8, 1.0);
        this.clayBands = new BlockState[] {defaultBlock};
    }

    public int getSeaLevel() {
        return seaLevel;
    }

    /** The surface depth of a column: the surface noise scaled, plus three and a quarter of the column's random draw. */
    public int getSurfaceDepth(int x, int z) {
        double noise = surfaceNoise.getValue(x, 0.0, z);
        return (int) (noise * 2.75 + 3.0 + noiseRandom.at(x, 0, z).nextDouble() * 0.25);
    }

    protected double getSurfaceSecondary(int x, int z) {
        return surfaceSecondaryNoise.getValue(x, 0.0, z);
    }

    /** The band at a height, shifted by the band offset noise. */
    protected BlockState getBand(int x, int y, int z) {
        int offset = (int) Math.round(clayBandsOffsetNoise.getValue(x, 0.0, z) * 4.0);
        return clayBands[(y + offset + clayBands.length) % clayBands.length];
    }

    /** The stand-in has no badlands pillars. */
    private void erodedBadlandsExtension(BlockColumn column, int x, int z, int height, LevelHeightAccessor level) {
        throw new UnsupportedOperationException("stand-in SurfaceSystem: no eroded badlands extension");
    }

    /** The stand-in has no icebergs. */
    private void frozenOceanExtension(int minSurfaceLevel, Biome biome, BlockColumn column, BlockPos.MutableBlockPos pos,
                                      int x, int z, int height) {
        throw new UnsupportedOperationException("stand-in SurfaceSystem: no frozen ocean extension");
    }

    /**
     * Walks each column down from the chunk top, counting the solid cells above and below each
     * default-block cell and the water level over it, and replaces that cell by the rule's answer.
     */
    public void buildSurface(RandomState randomState, BiomeManager biomeManager, Registry<Biome> biomes,
                             boolean useLegacyRandomSource, WorldGenerationContext generationContext, ChunkAccess chunk,
                             NoiseChunk noiseChunk, SurfaceRules.RuleSource ruleSource) {
        SurfaceRules.Context context = new SurfaceRules.Context(this, randomState, chunk, noiseChunk,
                biomeManager::getBiome, biomes, generationContext);
        SurfaceRules.SurfaceRule rule = ruleSource.apply(context);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        int minY = chunk.getMinY();
        int top = minY + chunk.getHeight() - 1;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int blockX = minX + x;
                int blockZ = minZ + z;
                context.updateXZ(blockX, blockZ);
                int stoneAbove = 0;
                int waterHeight = Integer.MIN_VALUE;
                int solidBottom = Integer.MAX_VALUE;
                // The game runs the eroded badlands and frozen ocean extensions for columns in
                // those biomes. This stub never calls them, so their throwing bodies are never
                // reached.
                for (int y = top; y >= minY; y--) {
                    BlockState state = chunk.getBlockState(pos.set(blockX, y, blockZ));
                    if (state.isAir()) {
                        stoneAbove = 0;
                        waterHeight = Integer.MIN_VALUE;
                        continue;
                    }
                    if (!state.getFluidState().isEmpty()) {
                        if (waterHeight == Integer.MIN_VALUE) {
                            waterHeight = y + 1;
                        }
                        continue;
                    }
                    if (solidBottom >= y) {
                        solidBottom = minY;
                        for (int below = y - 1; below >= minY; below--) {
                            BlockState under = chunk.getBlockState(pos.set(blockX, below, blockZ));
                            if (under.isAir() || !under.getFluidState().isEmpty()) {
                                solidBottom = below + 1;
                                break;
                            }
                        }
                    }
                    stoneAbove++;
                    context.updateY(stoneAbove, y - solidBottom + 1, waterHeight, blockX, y, blockZ);
                    if (state == defaultBlock) {
                        BlockState replaced = rule.tryApply(blockX, y, blockZ);
                        if (replaced != null) {
                            chunk.setBlockState(pos.set(blockX, y, blockZ), replaced, 0);
                        }
                    }
                }
            }
        }
    }
}
