package dev.milemex.generatoraccelerator2.features.region;

import dev.milemex.generatoraccelerator2.chunkio.HeightmapPriming;
import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.features.FeatureStats;
import dev.milemex.generatoraccelerator2.features.FeaturesConfig;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkType;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The region write path: block writes into plain proto chunks go straight to the section and the cached final heightmaps,
 * anything else falls through to the chunk's own {@code setBlockState}.
 */
public final class RegionWriter {
    private static final HookTargets.Hook UNLOCKED = HookTargets.hook("state.sectionWriteUnlocked");

    private RegionWriter() { }

    /**
     * The region's {@code setBlock}: {@code false} when the region may not write at {@code pos}, else the write is done, block
     * entities are set up or removed, and the post-processing position is marked unless the flags skip it.
     */
    public static boolean setBlock(Ga2Region region, BlockPos pos, BlockState state, @Block.UpdateFlags int flags) {
        if (!region.ga2$ensureCanWrite(pos)) {
            return false;
        }
        int cx = pos.getX() >> 4, cz = pos.getZ() >> 4;
        ChunkAccess chunk = region.ga2$chunk(cx, cz);
        BlockState old = setBlockState(region, chunk, cx, cz, pos, state, flags);
        if (old != null) {
            region.ga2$onBlockStateChange(pos, old, state);
        }
        if (state.hasBlockEntity()) {
            // Only full level chunks get a live block entity; a null from newBlockEntity clears
            // any stale one.
            if (chunk.getPersistedStatus().getChunkType() == ChunkType.LEVELCHUNK) {
                BlockEntity blockEntity = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (blockEntity != null) {
                    chunk.setBlockEntity(blockEntity);
                } else {
                    chunk.removeBlockEntity(pos);
                }
            } else {
                // Proto chunks get a placeholder tag; the real block entity is created later.
                var tag = new CompoundTag();
                tag.putInt("x", pos.getX());
                tag.putInt("y", pos.getY());
                tag.putInt("z", pos.getZ());
                // Placeholder id; the position keys let the real block entity be built in place
                // later.
                tag.putString("id", "DUMMY");
                chunk.setBlockEntityNbt(tag);
            }
        } else if (old != null && old.hasBlockEntity()) {
            chunk.removeBlockEntity(pos);
        }
        // Without UPDATE_KNOWN_SHAPE the block may need post-processing, possibly at a position in
        // another chunk.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0) {
            BlockPos post = state.getPostProcessPos(region.ga2$level(), pos);
            if (post != null) {
                (post == pos ? chunk : region.ga2$level().getChunk(post)).markPosForPostprocessing(post);
            }
        }
        return true;
    }

    /**
     * The block write itself, returning the old state: a plain proto chunk that still has its final heightmaps ahead and isn't lit
     * yet is written straight to its section, with the final heightmaps updated through the region's cache; outside the region's
     * height that path returns void air. Every other chunk is delegated to its own {@code setBlockState}.
     */
    public static BlockState setBlockState(Ga2Region region, ChunkAccess chunk, int cx, int cz, BlockPos pos, BlockState state, @Block.UpdateFlags int flags) {
        // Exact class check; subclasses of ProtoChunk and disabled fast writes take the chunk's
        // own path.
        if (chunk.getClass() != ProtoChunk.class || !FeaturesConfig.fastWrites()) {
            if (FeatureStats.DETAILED) FeatureStats.WRITES_DELEGATED.increment();
            return chunk.setBlockState(pos, state, flags);
        }
        ChunkStatus status = chunk.getPersistedStatus();
        // Fast path only before lighting starts and while the next heightmap pass is
        // FINAL_HEIGHTMAPS, so the maps updated here are the ones still in use.
        if (status.isOrAfter(ChunkStatus.INITIALIZE_LIGHT) || !status.heightmapsAfter().equals(ChunkStatus.FINAL_HEIGHTMAPS)) {
            if (FeatureStats.DETAILED) FeatureStats.WRITES_DELEGATED.increment();
            return chunk.setBlockState(pos, state, flags);
        }
        int y = pos.getY();
        if (y < region.ga2$minY() || y >= region.ga2$maxY()) {
            return Blocks.VOID_AIR.defaultBlockState();
        }
        // Section index is relative to the region's lowest section, which assumes the chunk shares
        // the region's height.
        LevelChunkSection section = chunk.getSection((y >> 4) - (region.ga2$minY() >> 4));
        boolean wasEmpty = section.hasOnlyAir();
        // Returns the new air state as the old one, which the caller treats as a change and
        // reports to ga2$onBlockStateChange.
        if (wasEmpty && state.is(Blocks.AIR)) {
            return state; // air into an empty section changes nothing
        }
        int lx = pos.getX() & 15, ly = y & 15, lz = pos.getZ() & 15;
        // The unlocked variant skips the section's lock only when the hook allows it.
        BlockState old = UNLOCKED.allowed() ? section.setBlockState(lx, ly, lz, state, false) : section.setBlockState(lx, ly, lz, state);
        Heightmap[] maps = finalHeightmaps(region, chunk, cx, cz);
        // Every final heightmap sees each fast write so the cached maps stay consistent with the
        // section.
        for (Heightmap map : maps) {
            map.update(lx, y, lz, state);
        }
        if (FeatureStats.DETAILED) {
            FeatureStats.WRITES_FAST.increment();
        }
        return old;
    }

    /**
     * The chunk's final-pass ({@code FINAL_HEIGHTMAPS}) maps, priming the missing ones first; cached per chunk in the region's
     * {@code RegionChunks} when the chunk lies inside its window.
     */
    public static Heightmap[] finalHeightmaps(Ga2Region region, ChunkAccess chunk, int cx, int cz) {
        RegionChunks cache = region.ga2$chunks();
        // A missing cache or an out-of-window chunk means the maps are rebuilt on every call.
        int slot = cache == null ? -1 : cache.slot(cx, cz);
        if (slot >= 0) {
            Heightmap[] cached = cache.finalHeightmaps(slot);
            if (cached != null) {
                return cached;
            }
        }
        // prime all missing types together
        EnumSet<Heightmap.Types> missing = null;
        for (var type : ChunkStatus.FINAL_HEIGHTMAPS) {
            if (!chunk.hasPrimedHeightmap(type)) {
                if (missing == null) {
                    missing = EnumSet.noneOf(Heightmap.Types.class);
                }
                missing.add(type);
            }
        }
        if (missing != null) {
            // Priming all missing types in one call scans the chunk once instead of once per type.
            HeightmapPriming.primeForWrite(chunk, missing, Heightmap::primeHeightmaps);
        }
        Heightmap[] maps = new Heightmap[ChunkStatus.FINAL_HEIGHTMAPS.size()];
        int i = 0;
        for (var type : ChunkStatus.FINAL_HEIGHTMAPS) {
            // Maps are collected in FINAL_HEIGHTMAPS iteration order, so cached arrays keep the
            // same order.
            maps[i++] = chunk.getOrCreateHeightmapUnprimed(type);
        }
        if (slot >= 0) {
            cache.setFinalHeightmaps(slot, maps);
        }
        return maps;
    }
}
