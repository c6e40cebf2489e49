package dev.milemex.generatoraccelerator2.mixin.chunkload;

import dev.milemex.generatoraccelerator2.chunkload.ChunkLoadStats;
import dev.milemex.generatoraccelerator2.chunkload.PoiPrefetch;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Notes each chunk read from disk and records how long {@code read} takes,
 * keeping the start time per thread.
 */
@Mixin(SerializableChunkData.class)
public abstract class ChunkDataLoadMixin {
    /**
     * One slot per thread, so concurrent reads on different worker threads do not overwrite each
     * other's start time; the array is reused to avoid allocating per read.
     */
    @Unique
    private static final ThreadLocal<long[]> GA2$START = ThreadLocal.withInitial(() -> new long[1]);

    /**
     * The load is noted before timing starts, so its cost is not counted in the read duration. The
     * POI read started with the chunk's read is armed, so the POI storage takes it during the read.
     */
    @Inject(method = "read", at = @At("HEAD"))
    private void ga2$enterLoad(ServerLevel serverLevel, PoiManager poiManager, RegionStorageInfo regionStorageInfo,
            ChunkPos chunkPos, CallbackInfoReturnable<ProtoChunk> cir) {
        PoiPrefetch.enter(poiManager, chunkPos);
        ChunkLoadStats.loadedFromDisk(serverLevel, chunkPos);
        GA2$START.get()[0] = System.nanoTime();
    }

    @Inject(method = "read", at = @At("RETURN"))
    private void ga2$exitLoad(ServerLevel serverLevel, PoiManager poiManager, RegionStorageInfo regionStorageInfo,
            ChunkPos chunkPos, CallbackInfoReturnable<ProtoChunk> cir) {
        // Only normal returns are timed; if read throws, the stored start is simply overwritten by
        // the next read on this thread, and the next enter replaces the armed read.
        PoiPrefetch.exit();
        ChunkLoadStats.DISK_LOAD.record(System.nanoTime() - GA2$START.get()[0]);
    }
}
