/*
 * Wraps each player-ticket submission to the throttled dispatcher: the submit is counted, and the
 * task is replaced by one that first records the time since submission, then runs the original.
 */
package dev.milemex.generatoraccelerator2.mixin.chunkload;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.chunkload.ChunkLoadStats;

import java.util.function.IntSupplier;

import net.minecraft.server.level.ThrottlingChunkTaskDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Counts player-ticket tasks submitted to the throttled dispatcher and wraps
 * each one to record how long it waited between submission and start.
 */
@Mixin(targets = "net.minecraft.server.level.DistanceManager$PlayerTicketTracker")
public abstract class PlayerTicketTrackerMixin {
    @WrapOperation(method = "onLevelChange(JIZZ)V", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ThrottlingChunkTaskDispatcher;submit(Ljava/lang/Runnable;JLjava/util/function/IntSupplier;)V"))
    private void ga2$timeSlotWait(ThrottlingChunkTaskDispatcher dispatcher, Runnable task, long chunkPos, IntSupplier pendingLevel,
            Operation<Void> original) {
        // Taken at submission, so the recorded wait covers the whole time the dispatcher held the
        // task before starting it.
        long queued = System.nanoTime();
        ChunkLoadStats.TICKETS_QUEUED.increment();
        Runnable timed = () -> {
            // Recorded before task.run(), so the task's own running time is not part of the wait.
            ChunkLoadStats.SLOT_WAIT.record(System.nanoTime() - queued);
            task.run();
        };
        original.call(dispatcher, timed, chunkPos, pendingLevel);
    }
}
