/*
 * Replaces DiskFeature placement with SmallFeatures.disk when the level is a plain Ga2Region,
 * feature hooks are enabled and the DISK compat gate allows it. In every other case the injection
 * returns without touching the callback, so vanilla placement runs.
 */
package dev.milemex.generatoraccelerator2.mixin.features;

import dev.milemex.generatoraccelerator2.features.FeatureHooks;
import dev.milemex.generatoraccelerator2.features.FeaturesCompat;
import dev.milemex.generatoraccelerator2.features.fast.SmallFeatures;
import dev.milemex.generatoraccelerator2.features.modded.ModdedFeatures;
import dev.milemex.generatoraccelerator2.features.region.Ga2Region;

import net.minecraft.world.level.levelgen.feature.DiskFeature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Disk fast path (see {@link SmallFeatures#disk}). */
// DiskFeature overrides place(FeaturePlaceContext), so it is hooked here directly.
@Mixin(value = DiskFeature.class, priority = 5000)
public abstract class DiskFeatureMixin {
    @Inject(method = "place(Lnet/minecraft/world/level/levelgen/feature/FeaturePlaceContext;)Z",
            at = @At("HEAD"), cancellable = true)
    private void ga2$place(FeaturePlaceContext<?> ctx, CallbackInfoReturnable<Boolean> cir) {
        // The runtime class is passed with the base class because the instance may be a subclass
        // of DiskFeature; ModdedFeatures decides whether such a class may take the fast path.
        if (!ModdedFeatures.fastPath(getClass(), DiskFeature.class)) return;
        // The checks short-circuit left to right, and instanceof binds region, so ga2$plain() is
        // only called on a Ga2Region.
        if (ctx.level() instanceof Ga2Region region && region.ga2$plain() && FeatureHooks.enabled() && FeaturesCompat.DISK.allowed()) {
            // Setting the return value cancels vanilla place, and the fast path's boolean becomes
            // the placement result.
            cir.setReturnValue(SmallFeatures.disk(ctx, region));
        }
    }
}
