package dev.milemex.generatoraccelerator2.mixin.dfc;

import dev.milemex.generatoraccelerator2.dfc.runtime.SlicePool;

import net.minecraft.world.level.levelgen.NoiseChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Serves interpolator slices from {@link SlicePool}; when the pool has none to give,
 * the slice is allocated normally.
 */
@Mixin(NoiseChunk.NoiseInterpolator.class)
public abstract class NoiseInterpolatorPoolMixin {
    @Inject(method = "allocateSlice", at = @At("HEAD"), cancellable = true)
    private void ga2$pooledSlice(int cellCountY, int cellCountXZ, CallbackInfoReturnable<double[][]> cir) {
        // The pool is asked for the same shape allocateSlice builds, in the order (cellCountXZ +
        // 1, cellCountY + 1), so a 4-cell-wide, 48-cell-tall chunk requests 5 by 49.
        double[][] pooled = SlicePool.take(cellCountXZ + 1, cellCountY + 1);
        if (pooled != null) {
            // Cancelling here skips the allocation; if the pool returns null the method runs
            // unchanged.
            cir.setReturnValue(pooled);
        }
    }
}
