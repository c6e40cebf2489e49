/*
 * Takes over SimpleBlockFeature.place at its head and returns the result of
 * SmallFeatures.simpleBlock. This happens only when the modded fast-path test passes, the level is
 * a plain Ga2Region, the feature switch is on and the simple-block compat flag allows it. If any
 * check fails, the method returns without a value and vanilla placement runs.
 */
package dev.milemex.generatoraccelerator2.mixin.features;

import dev.milemex.generatoraccelerator2.features.FeatureHooks;
import dev.milemex.generatoraccelerator2.features.FeaturesCompat;
import dev.milemex.generatoraccelerator2.features.fast.SmallFeatures;
import dev.milemex.generatoraccelerator2.features.modded.ModdedFeatures;
import dev.milemex.generatoraccelerator2.features.region.Ga2Region;

import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.SimpleBlockFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Routes simple block placement in plain GA2 regions to the fast path.
@Mixin(value = SimpleBlockFeature.class, priority = 5000)
public abstract class SimpleBlockFeatureMixin {

    @Inject(method = "place(Lnet/minecraft/world/level/levelgen/feature/FeaturePlaceContext;)Z", at = @At("HEAD"), cancellable = true)
    private void ga2$place(FeaturePlaceContext<?> ctx, CallbackInfoReturnable<Boolean> cir) {
        if (!ModdedFeatures.fastPath(this.getClass(), SimpleBlockFeature.class)) return;
        if (!(ctx.level() instanceof Ga2Region region)) return;
        if (!region.ga2$plain() || !FeatureHooks.enabled()) return;
        if (!FeaturesCompat.SIMPLE_BLOCK.allowed()) return;
        // The feature instance is passed along with the context and region, cast through Object
        // because the mixin class is not a SimpleBlockFeature at compile time.
        cir.setReturnValue(SmallFeatures.simpleBlock((SimpleBlockFeature) (Object) this, ctx, region));
    }
}
