package dev.milemex.generatoraccelerator2.mixin.storage;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.milemex.generatoraccelerator2.storage.SavePrep;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Starts chunk save encoding ahead of the save completion task and lets that task be
 * deferred to a later tick while the encoding is still running.
 */
@Mixin(ChunkMap.class)
public abstract class ChunkMapSavePrepMixin implements SavePrep.Owner {
    @Shadow @Final ServerLevel level;

    @Shadow @Final private Queue<Runnable> unloadQueue;

    /**
     * Only the tick thread touches this list; it is not synchronized.
     */
    @Unique
    private final ArrayList<Runnable> ga2$waiting = new ArrayList<>();

    @Unique
    private boolean ga2$ticking;

    /** Marks the tick; tasks are only deferred while it runs. */
    @WrapMethod(method = "tick(Ljava/util/function/BooleanSupplier;)V")
    private void ga2$tick(BooleanSupplier hasMoreTime, Operation<Void> original) {
        // The flag is cleared in finally, so an exception in the tick cannot leave deferral
        // switched on.
        this.ga2$ticking = true;
        try {
            original.call(hasMoreTime);
        } finally {
            this.ga2$ticking = false;
        }
    }

    /** Deferred tasks rejoin the queue the tick drains. */
    @Inject(method = "processUnloads", at = @At("HEAD"))
    private void ga2$requeueWaiting(BooleanSupplier hasMoreTime, CallbackInfo ci) {
        // Tasks deferred in one tick are put back at the head of the next drain, so none stay
        // parked longer than one more pass.
        if (!this.ga2$waiting.isEmpty()) {
            this.unloadQueue.addAll(this.ga2$waiting);
            this.ga2$waiting.clear();
        }
    }

    /**
     * Routes the save completion's thenRunAsync through an executor that starts the
     * ahead-of-time encoding and defers the task while that encoding is still running.
     */
    @WrapOperation(method = "scheduleUnload", at = @At(
        value = "INVOKE",
        target = "Ljava/util/concurrent/CompletableFuture;thenRunAsync(Ljava/lang/Runnable;Ljava/util/concurrent/Executor;)Ljava/util/concurrent/CompletableFuture;"))
    private CompletableFuture<Void> ga2$encodeAhead(CompletableFuture<?> saveSync, Runnable task, Executor executor,
                                                    Operation<CompletableFuture<Void>> original,
                                                    @Local(argsOnly = true) ChunkHolder holder) {
        if (!SavePrep.enabled()) {
            return original.call(saveSync, task, executor);
        }
        ServerLevel level = this.level;
        // The executor is called once, when saveSync completes; the encoding starts at that point,
        // not when the wrap runs.
        Executor queue = runnable -> {
            CompletableFuture<Void> job = SavePrep.start(level, holder);
            // A null job means nothing was started, so the task runs unwrapped; otherwise Deferred
            // gets this map as owner so it can defer itself.
            executor.execute(job == null ? runnable : new SavePrep.Deferred(runnable, job, this, holder));
        };
        return original.call(saveSync, task, queue);
    }

    @Override
    public boolean ga2$mayDefer() {
        // Deferral is only allowed inside the tick, because the waiting list is drained only from
        // that path.
        return this.ga2$ticking;
    }

    @Override
    public void ga2$defer(Runnable task) {
        // Tasks are kept in arrival order and rejoin the queue in that same order.
        this.ga2$waiting.add(task);
    }
}
