/*
 * Wraps the engine's runLightUpdates: the head hook tries the parallel path and, when that ran,
 * returns its count and skips the regular body; otherwise it keeps the start time so the return
 * hook can time the regular run.
 */
package dev.milemex.generatoraccelerator2.parallellight.mixin;

import dev.milemex.generatoraccelerator2.parallellight.ParallelLight;
import dev.milemex.generatoraccelerator2.parallellight.ParallelLightStats;

import net.minecraft.world.level.lighting.LightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LightEngine.class)
public abstract class LightEngineParallelMixin {

    @Unique
    private long ga2pl$started;

    @Inject(method = "runLightUpdates", at = @At("HEAD"), cancellable = true)
    private void ga2pl$runLightUpdates(CallbackInfoReturnable<Integer> cir) {
        long t0 = System.nanoTime();
        int processed = ParallelLight.runLightUpdates((LightEngine<?, ?>) (Object) this);
        // A negative result means the parallel path did not run the pass, so the method body goes
        // on as usual.
        if (processed >= 0) {
            ParallelLightStats.batch(System.nanoTime() - t0);
            cir.setReturnValue(processed);
        } else {
            ga2pl$started = t0;
        }
    }

    @Inject(method = "runLightUpdates", at = @At("RETURN"))
    private void ga2pl$timeVanilla(CallbackInfoReturnable<Integer> cir) {
        // Zero means no regular run is being timed; clearing it after use stops one start time
        // from being counted twice.
        if (ga2pl$started != 0) {
            ParallelLightStats.batch(System.nanoTime() - ga2pl$started);
            ga2pl$started = 0;
        }
    }
}
