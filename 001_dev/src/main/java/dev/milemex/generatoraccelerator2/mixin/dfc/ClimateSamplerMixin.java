/*
 * Intercepts every climate sample at its start and tries up to three sources for a ready
 * TargetPoint. The first non-null answer becomes the result and the vanilla body is skipped. If
 * every source returns null, the sampler computes normally.
 */
package dev.milemex.generatoraccelerator2.mixin.dfc;

import dev.milemex.generatoraccelerator2.compat.lithostitched.LithostitchedGpuBiomes;
import dev.milemex.generatoraccelerator2.dfc.runtime.BoundSampler;
import dev.milemex.generatoraccelerator2.dfc.runtime.DfcHooks;
import dev.milemex.generatoraccelerator2.dfc.runtime.SamplerWrappers;
import dev.milemex.generatoraccelerator2.gpu.runtime.BiomeHand;

import net.minecraft.world.level.biome.Climate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Short-circuits {@code Climate.Sampler.sample} with a precomputed or accelerated result when one is available; on a
 * miss the sampler computes normally.
 */
@Mixin(Climate.Sampler.class)
public abstract class ClimateSamplerMixin {
    @Inject(method = "sample", at = @At("HEAD"), cancellable = true)
    private void ga2$sample(int quartX, int quartY, int quartZ, CallbackInfoReturnable<Climate.TargetPoint> cir) {
        // order: biome hand first, then Lithostitched reuse, then the bound DFC sampler.
        Climate.TargetPoint handed = BiomeHand.point((Climate.Sampler) (Object) this, quartX, quartY, quartZ);
        if (handed != null) {
            cir.setReturnValue(handed);
            // The return matters: later sources could otherwise call setReturnValue again and
            // replace the answer already chosen.
            return;
        }
        // The biome hand is consulted even when DFC hooks are off, but the other two sources are
        // tried only when they are on.
        if (!DfcHooks.enabled()) return;
        Climate.TargetPoint reused = LithostitchedGpuBiomes.reused((Climate.Sampler) (Object) this, quartX, quartY, quartZ);
        if (reused != null) {
            cir.setReturnValue(reused);
            return;
        }
        BoundSampler bound = SamplerWrappers.resolve((Climate.Sampler) (Object) this);
        // A null binding means this sampler has no accelerated counterpart, so vanilla sampling
        // proceeds.
        if (bound != null) {
            cir.setReturnValue(bound.sample(quartX, quartY, quartZ));
        }
    }
}
