/*
 * Wraps the GetNoise calls made inside the stripe feature's place method and passes the noise
 * object, the coordinates and the original call to SpelunkeryCells.getNoise. The method is listed
 * under two names so that either naming of it matches.
 */
package dev.milemex.generatoraccelerator2.compat.spelunkery.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.compat.spelunkery.SpelunkeryCells;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

/**
 * Routes the stripe feature's {@code GetNoise} calls through the shared noise cells.
 */
@Mixin(targets = "com.ordana.spelunkery.worldgen.features.BlockStripeFeature")
public abstract class BlockStripeFeatureMixin {

    /**
     * With require = 0, the mixin still applies when no matching call is found, and the feature
     * stays unchanged.
     */
    @WrapOperation(
            method = {"place", "method_13151"},
            at = @At(value = "INVOKE", target =
                    "Lcom/ordana/spelunkery/worldgen/feature_configs/util/FastNoiseLite;"
                            + "GetNoise(DDD)F"),
            require = 0)
    private float ga2$sharedCells(@Coerce Object noise, double x, double y, double z,
            Operation<Float> original) {
        return SpelunkeryCells.getNoise(noise, x, y, z, original);
    }
}
