package dev.milemex.generatoraccelerator2.mixin.chunkload;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.chunkload.ChunkLoadStats;
import dev.milemex.generatoraccelerator2.chunkload.PoiPrefetch;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1923;
import net.minecraft.class_2487;
import net.minecraft.class_4180;
import net.minecraft.class_9172;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Read-ahead for section storage column reads, plus wait timing: a read already started by
 * {@link PoiPrefetch} is used instead of a new one, and time spent blocked joining an
 * unfinished column read is recorded in {@link ChunkLoadStats}.
 */
@Mixin(class_4180.class)
public abstract class SectionStoragePoiMixin {

    @WrapOperation(method = "method_20621",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_9172;method_56572(Lnet/minecraft/class_1923;)Ljava/util/concurrent/CompletableFuture;"))
    private CompletableFuture<Optional<class_2487>> ga2$readAhead(class_9172 storage, class_1923 pos,
                                                                 Operation<CompletableFuture<Optional<class_2487>>> original) {
        // A read already begun by the prefetch for this storage and position is reused in place of
        // a second disk read.
        CompletableFuture<Optional<class_2487>> ahead = PoiPrefetch.take(this, pos);
        return ahead != null ? ahead : original.call(storage, pos);
    }

    @WrapOperation(method = "method_19289(Lnet/minecraft/class_1923;)V",
            at = @At(value = "INVOKE", target = "Ljava/util/concurrent/CompletableFuture;join()Ljava/lang/Object;"))
    private Object ga2$timeColumnRead(CompletableFuture<?> read, Operation<Object> original) {
        ChunkLoadStats.POI_READS.increment();
        // Reads that are already done are still counted but not timed, so POI_WAIT holds only real
        // blocking.
        if (read.isDone()) {
            return original.call(read);
        }
        long start = System.nanoTime();
        try {
            return original.call(read);
        } finally {
            ChunkLoadStats.POI_WAIT.record(System.nanoTime() - start);
        }
    }
}
