/*
 * Consumes read futures started by PoiPrefetch, which ChunkSerializerLoadMixin opens at the start
 * of each disk chunk load, and measures the join in readColumn; the two wraps share no state of
 * their own.
 */
package dev.milemex.generatoraccelerator2.mixin.chunkload;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.chunkload.ChunkLoadStats;
import dev.milemex.generatoraccelerator2.chunkload.PoiPrefetch;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.chunk.storage.SectionStorage;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Read-ahead for section storage column reads, plus wait timing: a read already started by
 * {@link PoiPrefetch} is used instead of a new one, and time spent blocked joining an
 * unfinished column read is recorded in {@link ChunkLoadStats}.
 */
@Mixin(SectionStorage.class)
public abstract class SectionStoragePoiMixin {

    @WrapOperation(method = "tryRead",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/storage/SimpleRegionStorage;read(Lnet/minecraft/world/level/ChunkPos;)Ljava/util/concurrent/CompletableFuture;"))
    private CompletableFuture<Optional<CompoundTag>> ga2$readAhead(SimpleRegionStorage storage, ChunkPos pos,
                                                                 Operation<CompletableFuture<Optional<CompoundTag>>> original) {
        // The lookup is keyed by this SectionStorage instance and the position; when a prefetched
        // future is used, the storage argument is never read from.
        CompletableFuture<Optional<CompoundTag>> ahead = PoiPrefetch.take(this, pos);
        return ahead != null ? ahead : original.call(storage, pos);
    }

    @WrapOperation(method = "readColumn(Lnet/minecraft/world/level/ChunkPos;)V",
            at = @At(value = "INVOKE", target = "Ljava/util/concurrent/CompletableFuture;join()Ljava/lang/Object;"))
    private Object ga2$timeColumnRead(CompletableFuture<?> read, Operation<Object> original) {
        // Counted before the isDone check, so POI_READS includes reads that never blocked; with
        // one finished join and one pending join taking 3 ms, POI_READS rises by two and POI_WAIT
        // gets one 3 ms sample.
        ChunkLoadStats.POI_READS.increment();
        if (read.isDone()) {
            return original.call(read);
        }
        long start = System.nanoTime();
        try {
            return original.call(read);
        } finally {
            // In finally so a join that throws still records its wait.
            ChunkLoadStats.POI_WAIT.record(System.nanoTime() - start);
        }
    }
}
