/*
 * Wraps the density-function compute call inside Lithostitched's BiomeRegions.getRegionValue, so
 * LithostitchedRegions produces the double that getRegionValue goes on to use in place of the
 * direct result. It receives the function, the lookup context and the original call as an
 * Operation it may invoke.
 */
package dev.milemex.generatoraccelerator2.compat.lithostitched.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.compat.lithostitched.LithostitchedRegions;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Routes the density lookup in getRegionValue through {@link LithostitchedRegions}.
 */
@Mixin(targets = "dev.worldgen.lithostitched.impl.worldgen.biomeinjector.region.RegionManager$BiomeRegions")
public abstract class BiomeRegionsMixin {

    /**
     * With require = 0, a getRegionValue whose compute call cannot be found stays unmodified
     * instead of making mixin application fail.
     */
    @WrapOperation(method = "getRegionValue(Lnet/minecraft/world/level/levelgen/DensityFunction;Lnet/minecraft/world/level/levelgen/DensityFunction$FunctionContext;)I",
                   at = @At(value = "INVOKE",
                            target = "Lnet/minecraft/world/level/levelgen/DensityFunction;compute(Lnet/minecraft/world/level/levelgen/DensityFunction$FunctionContext;)D"),
                   require = 0)
    private double ga2$columnValue(DensityFunction function, DensityFunction.FunctionContext context,
                                   Operation<Double> original) {
        return LithostitchedRegions.value(function, context, original);
    }
}
