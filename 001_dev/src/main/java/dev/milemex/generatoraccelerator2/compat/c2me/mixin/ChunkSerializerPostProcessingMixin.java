/*
 * Redirects the list-packing call inside method_12410 through PostProcessingLocks.pack, which
 * receives the lists and a deferred call to the original packing method.
 */
package dev.milemex.generatoraccelerator2.compat.c2me.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.compat.c2me.PostProcessingLocks;

import it.unimi.dsi.fastutil.shorts.ShortList;

import net.minecraft.class_2499;
import net.minecraft.class_2852;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Packs a chunk's post-processing lists while holding the monitor of each non-null list.
 */
@Mixin(class_2852.class)
public abstract class ChunkSerializerPostProcessingMixin {

    /**
     * With require = 0, Mixin does not fail if this call site is missing from method_12410; the
     * wrap is then skipped.
     */
    @WrapOperation(
            method = "method_12410",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_2852;method_12393([Lit/unimi/dsi/fastutil/shorts/ShortList;)Lnet/minecraft/class_2499;"),
            require = 0)
    private static class_2499 ga2$packLocked(ShortList[] lists, Operation<class_2499> original) {
        // The cast makes call() take the whole array as its single argument rather than spreading
        // its elements as varargs.
        return PostProcessingLocks.pack(lists, () -> original.call((Object) lists));
    }
}
