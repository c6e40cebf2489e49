/*
 * Replaces MultifaceGrowthFeature placement with SmallFeatures.multiface when the level is a plain
 * Ga2Region, feature hooks are enabled and the MULTIFACE compat gate allows it. When any check
 * fails, the callback is left unset and vanilla growth placement runs.
 */
package dev.milemex.generatoraccelerator2.mixin.features;

import dev.milemex.generatoraccelerator2.features.FeatureHooks;
import dev.milemex.generatoraccelerator2.features.FeaturesCompat;
import dev.milemex.generatoraccelerator2.features.fast.SmallFeatures;
import dev.milemex.generatoraccelerator2.features.modded.ModdedFeatures;
import dev.milemex.generatoraccelerator2.features.region.Ga2Region;

import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.MultifaceGrowthFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Multiface growth on the small-feature path (see {@link SmallFeatures#multiface}). */
// MultifaceGrowthFeature overrides place(FeaturePlaceContext), so it is hooked here directly.
@Mixin(value = MultifaceGrowthFeature.class, priority = 5000)
public abstract class MultifaceGrowthFeatureMixin {
    @Inject(method = "place(Lnet/minecraft/world/level/levelgen/feature/FeaturePlaceContext;)Z",
            at = @At("HEAD"), cancellable = true)
    private void ga2$place(FeaturePlaceContext<?> ctx, CallbackInfoReturnable<Boolean> cir) {
        // The instance may be a subclass of MultifaceGrowthFeature, so ModdedFeatures gets the
        // runtime class and the base class to decide whether the fast path applies.
        if (!ModdedFeatures.fastPath(getClass(), MultifaceGrowthFeature.class)) return;
        // These checks short-circuit in order; ga2$plain() runs only after instanceof has bound
        // region.
        if (ctx.level() instanceof Ga2Region region && region.ga2$plain() && FeatureHooks.enabled() && FeaturesCompat.MULTIFACE.allowed()) {
            // Setting the return value cancels vanilla place, so SmallFeatures.multiface alone
            // decides the outcome.
            cir.setReturnValue(SmallFeatures.multiface(ctx, region));
        }
    }
}
