/*
 * Measures how long LevelChunk.postProcessGeneration takes and filters the fluid ticks it issues.
 * A HEAD injector stores System.nanoTime() in a @Share slot, and the RETURN injector reads that
 * same slot and records the elapsed nanoseconds in ChunkLoadStats.POST_PROCESS. A wrapper around
 * each FluidState.tick call inside the method asks StillWater whether the tick can be skipped.
 */
package dev.milemex.generatoraccelerator2.mixin.fluid;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalLongRef;

import dev.milemex.generatoraccelerator2.chunkload.ChunkLoadStats;
import dev.milemex.generatoraccelerator2.fluid.StillWater;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Times {@code postProcessGeneration} and skips the fluid ticks during it that
 * {@link dev.milemex.generatoraccelerator2.fluid.StillWater} reports would do nothing.
 */
@Mixin(value = LevelChunk.class, priority = 5000)
public abstract class PostProcessFluidMixin {

    @Inject(method = "postProcessGeneration", at = @At("HEAD"))
    private void ga2$postProcessStart(CallbackInfo ci, @Share("ga2$start") LocalLongRef start) {
        // The shared local belongs to this invocation, so the RETURN injector of the same call
        // reads back exactly this start time.
        start.set(System.nanoTime());
    }

    @Inject(method = "postProcessGeneration", at = @At("RETURN"))
    private void ga2$postProcessEnd(CallbackInfo ci, @Share("ga2$start") LocalLongRef start) {
        // RETURN injection fires only on a normal return, so a call that throws records no sample.
        ChunkLoadStats.POST_PROCESS.record(System.nanoTime() - start.get());
    }

    /**
     * require = 0 lets the mixin apply even when no matching tick call is found; in that case no
     * ticks are skipped.
     */
    @WrapOperation(method = "postProcessGeneration",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/material/FluidState;tick(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)V"),
            require = 0)
    private void ga2$skipStillWater(FluidState fluid, ServerLevel level, BlockPos pos, BlockState state,
                                    Operation<Void> original) {
        // The tick is dropped only when StillWater reports it would do nothing; otherwise the
        // original call runs with unchanged arguments.
        if (!StillWater.tickDoesNothing((LevelChunk) (Object) this, level, pos, fluid)) {
            original.call(fluid, level, pos, state);
        }
    }
}
