/*
 * Wraps the generation task's runUntilWait so its whole body, including each step it starts in
 * that call, runs inside StepThreads.runOnMailbox, which is what StepThreads.onVanillaMailbox
 * checks elsewhere.
 */
package dev.milemex.generatoraccelerator2.mixin.scheduling;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.milemex.generatoraccelerator2.scheduling.StepThreads;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ChunkGenerationTask;

import org.spongepowered.asm.mixin.Mixin;

// Runs a generation task's step loop marked as being on the mailbox.
@Mixin(ChunkGenerationTask.class)
public abstract class ChunkGenerationTaskMixin {
    @WrapMethod(method = "runUntilWait")
    private CompletableFuture<?> ga2$markMailbox(Operation<CompletableFuture<?>> original) {
        // The vanilla loop is passed as a callback, and whatever runOnMailbox returns becomes the
        // task's future.
        return StepThreads.runOnMailbox(original::call);
    }
}
