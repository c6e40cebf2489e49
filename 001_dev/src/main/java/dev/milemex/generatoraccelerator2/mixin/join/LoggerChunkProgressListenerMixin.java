/*
 * Intercepts class_3951's static factory method_56042. When JoinWait's radius for the given spawn
 * chunk radius differs from its vanilla radius, a replacement is returned; otherwise the original
 * factory runs unchanged.
 */
package dev.milemex.generatoraccelerator2.mixin.join;

import dev.milemex.generatoraccelerator2.join.JoinWait;

import net.minecraft.class_3951;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Swaps in a listener sized to the join radius whenever that radius differs from vanilla's. */
@Mixin(class_3951.class)
public abstract class LoggerChunkProgressListenerMixin {
    /**
     * This is a cancellable HEAD injection, so setting a return value skips the factory body
     * entirely.
     */
    @Inject(method = "method_56042", at = @At("HEAD"), cancellable = true)
    private static void ga2$joinArea(int spawnChunkRadius, CallbackInfoReturnable<class_3951> cir) {
        int radius = JoinWait.radius(false, spawnChunkRadius);
        if (radius != JoinWait.vanillaRadius(spawnChunkRadius)) {
            // A radius of zero or below uses the argument-less method_56043 instead.
            cir.setReturnValue(radius > 0 ? class_3951.method_56044(radius) : class_3951.method_56043());
        }
    }
}
