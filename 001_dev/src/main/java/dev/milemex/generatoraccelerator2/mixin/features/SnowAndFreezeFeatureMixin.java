/*
 * Replaces the snow-and-freeze feature's placement with SmallFeatures.snowAndFreeze when the level
 * is a plain Ga2Region and the feature hooks and the SNOW_AND_FREEZE compat switch all allow it;
 * in every other case the vanilla place body runs unchanged.
 */
package dev.milemex.generatoraccelerator2.mixin.features;

import dev.milemex.generatoraccelerator2.features.FeatureHooks;
import dev.milemex.generatoraccelerator2.features.FeaturesCompat;
import dev.milemex.generatoraccelerator2.features.fast.SmallFeatures;
import dev.milemex.generatoraccelerator2.features.modded.ModdedFeatures;
import dev.milemex.generatoraccelerator2.features.region.Ga2Region;

import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.SnowAndFreezeFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Fast-path {@code snow_and_freeze} (ice/snow on frozen-biome water surfaces) against the direct
 *  region, routed to {@link SmallFeatures#snowAndFreeze}. */
@Mixin(value = SnowAndFreezeFeature.class, priority = 5000)
public abstract class SnowAndFreezeFeatureMixin {

    /**
     * Runs at the head of place and can cancel it, so the fast path fully replaces the vanilla
     * body when taken.
     */
    @Inject(method = "place(Lnet/minecraft/world/level/levelgen/feature/FeaturePlaceContext;)Z", at = @At("HEAD"), cancellable = true)
    private void ga2$place(FeaturePlaceContext<?> ctx, CallbackInfoReturnable<Boolean> cir) {
        // Conditions short-circuit left to right; the instanceof pattern binds r, so ga2$plain is
        // only reached for a region. fastPath gets the runtime class, which differs from
        // SnowAndFreezeFeature.class for a subclass.
        if (ModdedFeatures.fastPath(getClass(), SnowAndFreezeFeature.class) && (Object) ctx.level() instanceof Ga2Region r && r.ga2$plain()
                && FeatureHooks.enabled() && FeaturesCompat.SNOW_AND_FREEZE.allowed()) {
            // Setting the return value cancels vanilla; this is cast through Object because inside
            // a mixin it has the mixin's static type.
            cir.setReturnValue(SmallFeatures.snowAndFreeze(ctx, r, (Feature<?>) (Object) this));
        }
    }
}
