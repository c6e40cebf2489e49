/*
 * Replaces spring feature placement with SmallFeatures.spring when the level is a plain Ga2Region
 * and the feature hooks and the SPRING compat switch all allow it; otherwise the vanilla place
 * body runs.
 */
package dev.milemex.generatoraccelerator2.mixin.features;

import dev.milemex.generatoraccelerator2.features.FeatureHooks;
import dev.milemex.generatoraccelerator2.features.FeaturesCompat;
import dev.milemex.generatoraccelerator2.features.fast.SmallFeatures;
import dev.milemex.generatoraccelerator2.features.modded.ModdedFeatures;
import dev.milemex.generatoraccelerator2.features.region.Ga2Region;

import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.SpringFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Fast-path {@code spring_feature} against the direct region, routed to {@link SmallFeatures#spring}. */
@Mixin(value = SpringFeature.class, priority = 5000)
public abstract class SpringFeatureMixin {

    /**
     * Head injection that can cancel, so a taken fast path skips vanilla placement entirely.
     */
    @Inject(method = "place(Lnet/minecraft/world/level/levelgen/feature/FeaturePlaceContext;)Z", at = @At("HEAD"), cancellable = true)
    private void ga2$place(FeaturePlaceContext<?> ctx, CallbackInfoReturnable<Boolean> cir) {
        // The instanceof pattern must come before ga2$plain, since it binds r; fastPath receives
        // the feature's runtime class.
        if (ModdedFeatures.fastPath(getClass(), SpringFeature.class) && (Object) ctx.level() instanceof Ga2Region r
                && r.ga2$plain() && FeatureHooks.enabled() && FeaturesCompat.SPRING.allowed()) {
            // Setting the return value cancels the vanilla body and returns the fast path's
            // result.
            cir.setReturnValue(SmallFeatures.spring(ctx, r));
        }
    }
}
