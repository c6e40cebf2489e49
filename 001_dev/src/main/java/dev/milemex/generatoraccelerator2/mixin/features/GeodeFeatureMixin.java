/*
 * Replaces GeodeFeature placement with GeodeFast.place when the level is a plain Ga2Region,
 * feature hooks are enabled and the GEODE compat gate allows it. Otherwise the callback is left
 * alone and vanilla builds the geode.
 */
package dev.milemex.generatoraccelerator2.mixin.features;

import dev.milemex.generatoraccelerator2.features.FeatureHooks;
import dev.milemex.generatoraccelerator2.features.FeaturesCompat;
import dev.milemex.generatoraccelerator2.features.fast.GeodeFast;
import dev.milemex.generatoraccelerator2.features.modded.ModdedFeatures;
import dev.milemex.generatoraccelerator2.features.region.Ga2Region;

import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.GeodeFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Fast path for geodes (see {@link GeodeFast}). */
@Mixin(value = GeodeFeature.class, priority = 5000)
public abstract class GeodeFeatureMixin {
    // Gated through FeaturesCompat.GEODE.
    @Inject(method = "place(Lnet/minecraft/world/level/levelgen/feature/FeaturePlaceContext;)Z",
            at = @At("HEAD"), cancellable = true)
    private void ga2$place(FeaturePlaceContext<?> ctx, CallbackInfoReturnable<Boolean> cir) {
        // getClass() gives the runtime class, which may be a subclass of GeodeFeature;
        // ModdedFeatures decides from both classes whether the fast path may stand in.
        if (!ModdedFeatures.fastPath(getClass(), GeodeFeature.class)) return;
        if (ctx.level() instanceof Ga2Region region && region.ga2$plain() && FeatureHooks.enabled() && FeaturesCompat.GEODE.allowed()) {
            // The double cast through Object lets the mixin refer to the target instance, which
            // GeodeFast receives as the feature being placed.
            Feature<?> self = (GeodeFeature) (Object) this;
            // Setting the return value cancels vanilla place, so vanilla's geode code is skipped
            // entirely.
            cir.setReturnValue(GeodeFast.place(self, ctx, region));
        }
    }
}
