/*
 * Intercepts class_3953's static factory method_56045 the same way, but passes true as the first
 * argument to JoinWait.radius.
 */
package dev.milemex.generatoraccelerator2.mixin.join;

import dev.milemex.generatoraccelerator2.join.JoinWait;

import net.minecraft.class_3953;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Swaps in a listener sized to the join radius whenever that radius differs from vanilla's. */
@Mixin(class_3953.class)
public abstract class StoringChunkProgressListenerMixin {
    @Inject(method = "method_56045", at = @At("HEAD"), cancellable = true)
    private static void ga2$joinArea(int spawnChunkRadius, CallbackInfoReturnable<class_3953> cir) {
        int radius = JoinWait.radius(true, spawnChunkRadius);
        // Only a mismatch overrides the result; equal values let the original factory run.
        if (radius != JoinWait.vanillaRadius(spawnChunkRadius)) {
            // A non-positive radius falls back to method_56046, which takes no radius.
            cir.setReturnValue(radius > 0 ? class_3953.method_56047(radius) : class_3953.method_56046());
        }
    }
}
