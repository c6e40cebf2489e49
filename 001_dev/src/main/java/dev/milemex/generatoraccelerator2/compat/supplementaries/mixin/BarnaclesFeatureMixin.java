package dev.milemex.generatoraccelerator2.compat.supplementaries.mixin;

import dev.milemex.generatoraccelerator2.compat.supplementaries.Barnacles;

import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands supplementaries' {@code BarnaclesMultifaceGrowthFeature.place} to {@link Barnacles#place}
 * first; a non-null answer from it becomes the method's result and the original body is skipped.
 */
@Mixin(targets = "net.mehvahdjukaar.supplementaries.common.worldgen.BarnaclesMultifaceGrowthFeature", priority = 5000)
public abstract class BarnaclesFeatureMixin {
    /**
     * Both the readable and the intermediary name are listed so one of them matches at runtime;
     * require = 0 lets the mixin apply without error when neither is found.
     */
    @Inject(method = {"place", "method_13151"}, at = @At("HEAD"), cancellable = true, require = 0)
    private void ga2$searchOnce(FeaturePlaceContext<?> ctx, CallbackInfoReturnable<Boolean> cir) {
        // A null answer means Barnacles declines, and the original body runs unchanged.
        Boolean placed = Barnacles.place(this, ctx);
        if (placed != null) {
            cir.setReturnValue(placed);
        }
    }
}
