/*
 * Decides at the head of OreFeature.place whether OreFast.place replaces vanilla ore placement.
 * The checks run in order: the modded fast-path test, the level being a Ga2Region, that region
 * reporting plain with the feature switch on, the ore compat flag, and the config veto. If any
 * check fails, the method returns without setting a value, so the vanilla body runs.
 */
package dev.milemex.generatoraccelerator2.mixin.features;

import dev.milemex.generatoraccelerator2.features.FeatureHooks;
import dev.milemex.generatoraccelerator2.features.FeaturesCompat;
import dev.milemex.generatoraccelerator2.features.fast.FeatureWraps;
import dev.milemex.generatoraccelerator2.features.fast.OreFast;
import dev.milemex.generatoraccelerator2.features.modded.ModdedFeatures;
import dev.milemex.generatoraccelerator2.features.region.Ga2Region;

import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.OreFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Routes ore placement in plain GA2 regions to the fast path unless the ore config is vetoed.
@Mixin(value = OreFeature.class, priority = 5000)
public abstract class OreFeatureMixin {

    @Inject(method = "place(Lnet/minecraft/world/level/levelgen/feature/FeaturePlaceContext;)Z", at = @At("HEAD"), cancellable = true)
    private void ga2$place(FeaturePlaceContext<?> ctx, CallbackInfoReturnable<Boolean> cir) {
        // this.getClass() is the runtime class, which differs from OreFeature.class when a
        // subclass inherits this place method; ModdedFeatures.fastPath decides from that pair.
        if (!ModdedFeatures.fastPath(this.getClass(), OreFeature.class)) return;
        if (!(ctx.level() instanceof Ga2Region region)) return;
        if (!region.ga2$plain() || !FeatureHooks.enabled()) return;
        if (!FeaturesCompat.ORE.allowed()) return;
        if (FeatureWraps.oreVetoed(ctx.config())) return;
        // Setting the return value cancels the call, so the fast path's boolean becomes place's
        // result and vanilla code is skipped.
        cir.setReturnValue(OreFast.place(ctx, region));
    }
}
