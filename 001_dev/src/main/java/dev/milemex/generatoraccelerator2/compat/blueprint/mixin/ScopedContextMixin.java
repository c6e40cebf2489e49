package dev.milemex.generatoraccelerator2.compat.blueprint.mixin;

import dev.milemex.generatoraccelerator2.compat.blueprint.BlueprintClimate;
import dev.milemex.generatoraccelerator2.dfc.runtime.BoundSampler;
import dev.milemex.generatoraccelerator2.dfc.runtime.DfcHooks;
import dev.milemex.generatoraccelerator2.dfc.runtime.SamplerWrappers;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Blueprint's {@code ScopedDensityFunctionContext}: when the target point is not yet cached and
 * the optimized sampler resolves to a {@link BoundSampler}, the point is sampled from the bound
 * sampler instead of Blueprint's own computation. Otherwise Blueprint computes the point itself.
 */
@Mixin(targets = "com.teamabnormals.blueprint.core.util.BiomeUtil$ScopedDensityFunctionContext",
        remap = false)
public abstract class ScopedContextMixin {
    @Shadow private Climate.Sampler optimizedSampler;
    @Shadow private Climate.TargetPoint targetPoint;
    /**
     * The block coordinates of the point being asked for, read as fields of the target context.
     */
    @Shadow private int blockX, blockY, blockZ;

    @Inject(method = "getTargetPoint", at = @At("HEAD"), cancellable = true)
    private void ga2$compiledTargetPoint(CallbackInfoReturnable<Climate.TargetPoint> cir) {
        // Steps back, leaving Blueprint's own path to run, when the point is already cached, no
        // sampler is set or hooks are off.
        if (targetPoint != null || optimizedSampler == null || !DfcHooks.enabled()) return;
        BoundSampler bound = SamplerWrappers.resolve(optimizedSampler);
        if (bound == null) return;
        // Quart coordinates of the context's block position.
        Climate.TargetPoint point = bound.sample(blockX >> 2, blockY >> 2, blockZ >> 2);
        if (BlueprintClimate.verifyNow()) {
            // The context itself serves as the function context, so the check evaluates the same
            // position as Blueprint would.
            DensityFunction.FunctionContext ctx = (DensityFunction.FunctionContext) this;
            Climate.TargetPoint expected = Climate.target(
                    (float) optimizedSampler.temperature().compute(ctx),
                    (float) optimizedSampler.humidity().compute(ctx),
                    (float) optimizedSampler.continentalness().compute(ctx),
                    (float) optimizedSampler.erosion().compute(ctx),
                    (float) optimizedSampler.depth().compute(ctx),
                    (float) optimizedSampler.weirdness().compute(ctx));
            // Only mismatches are counted; the bound result is returned either way.
            BlueprintClimate.verified(expected.equals(point));
        }
        targetPoint = point; // cached for later calls on this context
        cir.setReturnValue(point);
    }
}
