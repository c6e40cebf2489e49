/*
 * Before each Semaphore.acquire() call in Chunky's generation task run, the task's local semaphore
 * is passed to ChunkyRequests.waitForRoom, so the thread may pause under heap pressure before it
 * takes a permit.
 */
package dev.milemex.generatoraccelerator2.compat.chunky.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.milemex.generatoraccelerator2.compat.chunky.ChunkyRequests;

import java.util.concurrent.Semaphore;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets Chunky's generation task wait for room before it takes another permit.
 */
@Mixin(targets = "org.popcraft.chunky.GenerationTask", remap = false)
public abstract class GenerationTaskMixin {

    /**
     * require = 0 lets the mixin apply without error when no matching acquire call is found.
     */
    @Inject(method = "run", at = @At(value = "INVOKE", target = "Ljava/util/concurrent/Semaphore;acquire()V"), require = 0)
    private void ga2$roomForRequest(CallbackInfo ci, @Local Semaphore working) {
        ChunkyRequests.waitForRoom(working);
    }
}
