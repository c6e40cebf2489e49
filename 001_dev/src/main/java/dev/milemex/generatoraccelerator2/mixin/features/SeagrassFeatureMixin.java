/*
 * Takes over SeagrassFeature.place at its head and returns the result of SmallFeatures.seagrass.
 * This happens only when the modded fast-path test passes, the level is a Ga2Region reporting
 * plain, the feature switch is on and the seagrass compat flag allows it. If any check fails, the
 * method returns without a value and the vanilla body runs.
 */
package dev.milemex.generatoraccelerator2.mixin.features;

import dev.milemex.generatoraccelerator2.features.FeatureHooks;
import dev.milemex.generatoraccelerator2.features.FeaturesCompat;
import dev.milemex.generatoraccelerator2.features.fast.SmallFeatures;
import dev.milemex.generatoraccelerator2.features.modded.ModdedFeatures;
import dev.milemex.generatoraccelerator2.features.region.Ga2Region;

import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.SeagrassFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Routes seagrass placement in plain GA2 regions to the fast path.
@Mixin(value = SeagrassFeature.class, priority = 5000)
public abstract class SeagrassFeatureMixin {

    @Inject(method = "place(Lnet/minecraft/world/level/levelgen/feature/FeaturePlaceContext;)Z", at = @At("HEAD"), cancellable = true)
    private void ga2$place(FeaturePlaceContext<?> ctx, CallbackInfoReturnable<Boolean> cir) {
        // Passing the runtime class lets ModdedFeatures treat subclasses that inherit this place
        // method differently from SeagrassFeature itself.
        if (!ModdedFeatures.fastPath(this.getClass(), SeagrassFeature.class)) return;
        if (!(ctx.level() instanceof Ga2Region region)) return;
        if (!region.ga2$plain() || !FeatureHooks.enabled()) return;
        if (!FeaturesCompat.SEAGRASS.allowed()) return;
        cir.setReturnValue(SmallFeatures.seagrass(ctx, region));
    }
}
