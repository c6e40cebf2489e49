/*
 * Two hooks in DistanceManager that share no state. The constructor's task limit for its
 * ThrottlingChunkTaskDispatcher comes from ChunkLoadConfig. Each entity-ticking future that
 * runAllUpdates fetches gets a completion callback that feeds ChunkLoadStats.TICKET_READY.
 */
package dev.milemex.generatoraccelerator2.mixin.chunkload;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.chunkload.ChunkLoadConfig;
import dev.milemex.generatoraccelerator2.chunkload.ChunkLoadStats;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.ChunkResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** Player chunk tickets: replace the ticket window with the configured size and time the
 * wait until the ticketed chunk is ready. */
@Mixin(DistanceManager.class)
public abstract class DistanceManagerTicketsMixin {

    /**
     * Index 2 is the third, int argument of the dispatcher constructor; the vanilla value passed
     * in is discarded, not scaled.
     */
    @ModifyArg(method = "<init>", index = 2,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ThrottlingChunkTaskDispatcher;<init>(Lnet/minecraft/util/thread/TaskScheduler;Ljava/util/concurrent/Executor;I)V"))
    private int ga2$ticketWindow(int maxTasks) {
        return ChunkLoadConfig.playerTicketWindow();
    }

    @WrapOperation(method = "runAllUpdates",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ChunkHolder;getEntityTickingChunkFuture()Ljava/util/concurrent/CompletableFuture;"))
    private CompletableFuture<ChunkResult<LevelChunk>> ga2$timeTicket(ChunkHolder holder,
                                                                    Operation<CompletableFuture<ChunkResult<LevelChunk>>> original) {
        CompletableFuture<ChunkResult<LevelChunk>> ready = original.call(holder);
        // The clock starts after the future is fetched, so a future that is already complete
        // records a near-zero sample at once on this thread.
        long start = System.nanoTime();
        // thenRun fires only on normal completion, so failed chunk results add no sample; the
        // derived future is dropped and the original is returned unchanged.
        ready.thenRun(() -> ChunkLoadStats.TICKET_READY
                .record(System.nanoTime() - start));
        return ready;
    }
}
