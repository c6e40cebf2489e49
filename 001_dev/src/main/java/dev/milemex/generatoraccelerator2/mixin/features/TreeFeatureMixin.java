package dev.milemex.generatoraccelerator2.mixin.features;

import dev.milemex.generatoraccelerator2.features.FeatureHooks;
import dev.milemex.generatoraccelerator2.features.FeaturesCompat;
import dev.milemex.generatoraccelerator2.features.modded.ModdedFeatures;
import dev.milemex.generatoraccelerator2.features.region.Ga2Region;
import dev.milemex.generatoraccelerator2.features.tree.TreeFast;

import net.minecraft.world.level.levelgen.feature.TreeFeature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces tree placement with {@link TreeFast}. Acts only when the fast path
 * applies to this feature class, the level is a plain region, the feature hooks
 * are enabled and trees are allowed by {@link FeaturesCompat}; otherwise the
 * vanilla method runs.
 */
@Mixin(value = TreeFeature.class, priority = 5000)
public abstract class TreeFeatureMixin {

    /**
     * Runs at HEAD and cancels only by setting a return value; when any condition fails nothing is
     * set and the original placement runs unchanged.
     */
    @Inject(method = "place(Lnet/minecraft/world/level/levelgen/feature/FeaturePlaceContext;)Z", at = @At("HEAD"), cancellable = true)
    private void ga2$place(FeaturePlaceContext<?> ctx, CallbackInfoReturnable<Boolean> cir) {
        // The fastPath check comes first so subclasses of the tree feature keep their own
        // behaviour. Wrapper regions fail the plain check and also fall through to vanilla.
        if (ModdedFeatures.fastPath(this.getClass(), TreeFeature.class)
                && ctx.level() instanceof Ga2Region region
                && region.ga2$plain() && FeatureHooks.enabled()
                && FeaturesCompat.treesAllowed()) {
            cir.setReturnValue(TreeFast.place(ctx, region));
        }
    }
}
