/*
 * Times each m_280308_ call on ChunkStatus when StepTrace.ENABLED is set. The head hook stores the
 * value from StepTrace.begin in a local shared with the return hook. The return hook chains
 * StepTrace.end onto the returned future, so the recorded span lasts until the step's work
 * completes, not until the method returns. Both hooks key the trace by status and the position of
 * the middle neighbor.
 */
package dev.milemex.generatoraccelerator2.mixin.scheduling;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalLongRef;
import com.mojang.datafixers.util.Either;

import dev.milemex.generatoraccelerator2.scheduling.StepTrace;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkStatus.class)
public abstract class ChunkStatusTraceMixin {

    @Inject(method = "m_280308_", at = @At("HEAD"))
    private void ga2$traceStart(Executor executor, ServerLevel level, ChunkGenerator generator,
                                StructureTemplateManager templates, ThreadedLevelLightEngine lightEngine,
                                Function<ChunkAccess, CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> fullChunk,
                                List<ChunkAccess> neighbors,
                                CallbackInfoReturnable<CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> cir,
                                @Share("ga2$start") LocalLongRef start) {
        if (StepTrace.ENABLED) {
            start.set(StepTrace.begin((ChunkStatus) (Object) this,
                    neighbors.get(neighbors.size() / 2).m_7697_()));
        }
    }

    /**
     * Replaces the returned future with one that calls StepTrace.end when it completes.
     */
    @ModifyReturnValue(method = "m_280308_", at = @At("RETURN"))
    private CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> ga2$traceEnd(
            CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> result,
            Executor executor, ServerLevel level, ChunkGenerator generator, StructureTemplateManager templates,
            ThreadedLevelLightEngine lightEngine,
            Function<ChunkAccess, CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> fullChunk,
            List<ChunkAccess> neighbors,
            @Share("ga2$start") LocalLongRef start) {
        if (!StepTrace.ENABLED) {
            return result;
        }
        ChunkStatus status = (ChunkStatus) (Object) this;
        // size / 2 picks the middle neighbor, e.g. index 4 of a 9-element list, which matches the
        // position given to begin.
        ChunkPos pos = neighbors.get(neighbors.size() / 2).m_7697_();
        long t0 = start.get();
        // whenComplete fires on both normal and exceptional completion. The future it returns
        // completes with the same result or exception, so the caller sees the original outcome.
        return result.whenComplete((c, e) -> StepTrace.end(status, pos, t0));
    }
}
