package dev.milemex.generatoraccelerator2.features.region;

import dev.milemex.generatoraccelerator2.surface.BiomeZoom;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.placement.PlacementContext;

/**
 * The per-region context the shared region read and write paths work against.
 */
public interface Ga2Region {
    /**
     * True when the region takes the plain path; the shown code never reads it.
     */
    boolean ga2$plain();

    WorldGenLevel ga2$level();

    /**
     * Chunk at chunk coordinates; RegionReads calls it without a null check, so it must return a
     * chunk for every slot inside the window.
     */
    ChunkAccess ga2$chunk(int cx, int cz);

    /** The per-region chunk cache; may be null. */
    RegionChunks ga2$chunks();

    boolean ga2$inWriteRadius(int cx, int cz);

    /**
     * False refuses the write, and RegionWriter.setBlock then returns false without touching the
     * chunk.
     */
    boolean ga2$ensureCanWrite(BlockPos pos);

    boolean ga2$upgrading();

    /**
     * Lower bound of the upgrade height range, paired with ga2$upgradeMaxY.
     */
    int ga2$upgradeMinY();

    int ga2$upgradeMaxY();

    /** The lowest block y of the region (inclusive). */
    int ga2$minY();

    /** The top of the region (exclusive). */
    int ga2$maxY();

    /** Called after a block write replaced {@code oldState} with {@code newState}. */
    void ga2$onBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState);

    /** The world's zoom view, or null when there is none. */
    @Nullable
    BiomeZoom ga2$zoom();

    /** The zoomed biome holders; default = none. */
    @Nullable
    default Holder<Biome>[] ga2$zoomBiomes() {
        return null;
    }

    /** The placement context for {@code generator}; default = none, callers then use the vanilla path. */
    @Nullable
    default PlacementContext ga2$placementContext(ChunkGenerator generator) {
        return null;
    }

    /** The region's shared block read cache; default = none, callers then pass the original reads through. */
    @Nullable
    default RegionReads ga2$reads() {
        return null;
    }
}
