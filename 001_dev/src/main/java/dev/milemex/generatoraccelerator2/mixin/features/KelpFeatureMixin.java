/*
 * Replaces KelpFeature placement with SmallFeatures.kelp when the level is a plain Ga2Region,
 * feature hooks are enabled and the KELP compat gate allows it. If any check fails, the callback
 * stays untouched and vanilla kelp placement runs.
 */
package dev.milemex.generatoraccelerator2.mixin.features;

import dev.milemex.generatoraccelerator2.features.FeatureHooks;
import dev.milemex.generatoraccelerator2.features.FeaturesCompat;
import dev.milemex.generatoraccelerator2.features.fast.SmallFeatures;
import dev.milemex.generatoraccelerator2.features.modded.ModdedFeatures;
import dev.milemex.generatoraccelerator2.features.region.Ga2Region;

import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.KelpFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Kelp on the small-feature path (see {@link SmallFeatures#kelp}). */
// KelpFeature overrides place(FeaturePlaceContext), so it is hooked here directly.
@Mixin(value = KelpFeature.class, priority = 5000)
public abstract class KelpFeatureMixin {
    @Inject(method = "place(Lnet/minecraft/world/level/levelgen/feature/FeaturePlaceContext;)Z",
            at = @At("HEAD"), cancellable = true)
    private void ga2$place(FeaturePlaceContext<?> ctx, CallbackInfoReturnable<Boolean> cir) {
        // The runtime class may be a KelpFeature subclass, so ModdedFeatures gets both classes to
        // decide whether the fast path applies.
        if (!ModdedFeatures.fastPath(getClass(), KelpFeature.class)) return;
        // The instanceof pattern binds region before ga2$plain() is called, and the compat gate is
        // consulted last.
        if (ctx.level() instanceof Ga2Region region && region.ga2$plain() && FeatureHooks.enabled() && FeaturesCompat.KELP.allowed()) {
            // Setting the return value cancels the vanilla method, and the small-feature result
            // becomes the outcome.
            cir.setReturnValue(SmallFeatures.kelp(ctx, region));
        }
    }
}
