/*
 * Wraps each call the chunk map makes to the status's seven-argument step method so that it runs
 * through StepThreads.runOnMailbox, keyed by the holder whose method made the call. The arguments
 * pass through unchanged. Only the point at which the original call runs is handed to StepThreads.
 */
package dev.milemex.generatoraccelerator2.mixin.scheduling;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.datafixers.util.Either;

import dev.milemex.generatoraccelerator2.scheduling.StepThreads;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

import net.minecraft.class_2791;
import net.minecraft.class_2794;
import net.minecraft.class_2806;
import net.minecraft.class_3193;
import net.minecraft.class_3218;
import net.minecraft.class_3227;
import net.minecraft.class_3485;
import net.minecraft.class_3898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Every step call the chunk map makes into the chunk status is routed through
 * {@link StepThreads#runOnMailbox} for the holder being generated.
 */
@Mixin(class_3898.class)
public abstract class ChunkMapStepsMixin {

    /**
     * The wildcard method selector wraps every matching call site in the class. The holder is
     * taken only from the enclosing method's own parameters, so every wrapped site must sit in a
     * method that takes a holder.
     */
    @WrapOperation(method = "*",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_2806;method_12154(Ljava/util/concurrent/Executor;Lnet/minecraft/class_3218;"
                            + "Lnet/minecraft/class_2794;Lnet/minecraft/class_3485;Lnet/minecraft/class_3227;"
                            + "Ljava/util/function/Function;Ljava/util/List;)Ljava/util/concurrent/CompletableFuture;"))
    private CompletableFuture<Either<class_2791, class_3193.class_3724>> ga2$markMailbox(
            class_2806 status, Executor executor, class_3218 level, class_2794 generator,
            class_3485 templates, class_3227 lightEngine,
            Function<class_2791, CompletableFuture<Either<class_2791,
                    class_3193.class_3724>>> fullChunk,
            List<class_2791> neighbors,
            Operation<CompletableFuture<Either<class_2791, class_3193.class_3724>>> original,
            @Local(argsOnly = true) class_3193 holder) {
        // The original call is deferred in a supplier. runOnMailbox decides when it runs, and its
        // future goes back to the caller.
        return StepThreads.runOnMailbox(holder,
                () -> original.call(status, executor, level, generator, templates, lightEngine, fullChunk, neighbors));
    }
}
