/*
 * Takes over SculkPatchFeature.place at its head and returns the result of SculkFast.place once
 * every check passes. The checks are the modded fast-path test, the level being a plain Ga2Region
 * with the feature switch on, and the sculk compat flag. Two sculk-specific checks follow these.
 * If any check fails, the method returns without a value and vanilla placement runs.
 */
package dev.milemex.generatoraccelerator2.mixin.features;

import dev.milemex.generatoraccelerator2.features.FeatureHooks;
import dev.milemex.generatoraccelerator2.features.FeaturesCompat;
import dev.milemex.generatoraccelerator2.features.fast.SculkFast;
import dev.milemex.generatoraccelerator2.features.modded.ModdedFeatures;
import dev.milemex.generatoraccelerator2.features.region.Ga2Region;

import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.SculkPatchFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Routes sculk patch placement in plain GA2 regions to the fast path.
@Mixin(value = SculkPatchFeature.class, priority = 5000)
public abstract class SculkPatchFeatureMixin {

    @Inject(method = "place(Lnet/minecraft/world/level/levelgen/feature/FeaturePlaceContext;)Z", at = @At("HEAD"), cancellable = true)
    private void ga2$place(FeaturePlaceContext<?> ctx, CallbackInfoReturnable<Boolean> cir) {
        if (!ModdedFeatures.fastPath(this.getClass(), SculkPatchFeature.class)) return;
        if (!(ctx.level() instanceof Ga2Region region)) return;
        if (!region.ga2$plain() || !FeatureHooks.enabled()) return;
        if (!FeaturesCompat.SCULK.allowed()) return;
        // applies() takes no arguments, so it gates every sculk placement alike. It runs before
        // the reach test, which needs the context and the region.
        if (!SculkFast.applies()) return;
        // fall back to vanilla when other placements are within reach of this one
        if (!SculkFast.othersOutOfReach(ctx, region)) return;
        // The fast path's boolean becomes place's result, and the vanilla body is cancelled.
        cir.setReturnValue(SculkFast.place(ctx, region));
    }
}
