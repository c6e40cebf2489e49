/*
 * Measures chunk steps when StepTrace is enabled: a HEAD hook on ChunkStep.apply calls
 * StepTrace.begin and keeps its value in a per-call shared local, and the return hook attaches
 * StepTrace.end to the step's future. The shared local ties each end to the begin of the same
 * apply call; with tracing off, the step's future is returned untouched.
 */
package dev.milemex.generatoraccelerator2.mixin.scheduling;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalLongRef;

import dev.milemex.generatoraccelerator2.scheduling.StepTrace;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Times each chunk step from its start until its future completes.
@Mixin(ChunkStep.class)
public abstract class ChunkStepTraceMixin {
    /**
     * The step's target status labels both the begin and end records.
     */
    @Shadow @Final private ChunkStatus targetStatus;

    @Inject(method = "apply", at = @At("HEAD"))
    private void ga2$traceStart(WorldGenContext ctx, StaticCache2D<GenerationChunkHolder> cache,
                                ChunkAccess chunk, CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir,
                                @Share("ga2$start") LocalLongRef start) {
        // Whatever begin returns is kept and later passed to end as t0.
        if (StepTrace.ENABLED) start.set(StepTrace.begin(targetStatus, chunk.getPos()));
    }
    @ModifyReturnValue(method = "apply", at = @At("RETURN"))
    private CompletableFuture<ChunkAccess> ga2$traceEnd(
            CompletableFuture<ChunkAccess> result, WorldGenContext ctx,
            StaticCache2D<GenerationChunkHolder> cache,
            ChunkAccess chunk, @Share("ga2$start") LocalLongRef start) {
        if (!StepTrace.ENABLED) return result;
        // Copied into locals so the callback captures plain values; end may run on another thread
        // after apply has returned.
        var status = targetStatus;
        long t0 = start.get();
        // whenComplete runs end on success or failure and returns a new future that completes with
        // the same result or exception, so callers chained to it see completion only after end has
        // run.
        return result.whenComplete((c, e) -> StepTrace.end(status, chunk.getPos(), t0));
    }
}
