/*
 * Adds a lazily filled int field to each listed density-function type and wraps its hashCode to
 * return that field. Record hashes combine their components' hashes, so hashing a deep
 * density-function tree recurses through every node; with the memo each instance pays that cost
 * once.
 */
package dev.milemex.generatoraccelerator2.mixin.dfc;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Memoizes the structural {@code hashCode} of density-function records. The memo is per-instance; a hash of 0 is
 * treated as "not yet computed" and recomputed on each call.
 */
@Mixin({
        DensityFunctions.Ap2.class,
        DensityFunctions.MulOrAdd.class,
        DensityFunctions.Mapped.class,
        DensityFunctions.Clamp.class,
        DensityFunctions.RangeChoice.class,
        DensityFunctions.Marker.class,
        DensityFunctions.HolderHolder.class,
        DensityFunctions.Noise.class,
        DensityFunctions.ShiftedNoise.class,
        DensityFunctions.ShiftA.class,
        DensityFunctions.ShiftB.class,
        DensityFunctions.Shift.class,
        DensityFunctions.WeirdScaledSampler.class,
        DensityFunctions.BlendDensity.class,
        DensityFunctions.Spline.class,
        DensityFunctions.Spline.Coordinate.class,
        DensityFunction.NoiseHolder.class,
})
public abstract class DensityRecordHashMixin {
    // Starts at the int default of 0, the not-yet-computed marker, and is written only by the
    // wrapper below.
    @Unique private int ga2$hash;

    @WrapMethod(method = "hashCode")
    private int ga2$cachedHash(Operation<Integer> original) {
        // The field is read once into a local, so the test and the return see the same value.
        // Because int writes are atomic, two threads racing here both compute the hash and store
        // it.
        int h = ga2$hash;
        if (h == 0) {
            h = original.call();
            ga2$hash = h;
        }
        return h;
    }
}
