package dev.milemex.generatoraccelerator2.mixin.features;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalLongRef;

import dev.milemex.generatoraccelerator2.features.placement.PatchRepeats;

import net.minecraft.class_2338;
import net.minecraft.class_2794;
import net.minecraft.class_4628;
import net.minecraft.class_5281;
import net.minecraft.class_5819;
import net.minecraft.class_6796;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Random patch feature: each call of the inner placed feature's
 * {@code method_39644} inside {@code method_13151} is handed to
 * {@link PatchRepeats}, with a stamp shared across the calls.
 */
@Mixin(value = class_4628.class, priority = 5000)
public abstract class RandomPatchRepeatsMixin {

    /**
     * Every inner placement call in the patch loop goes through PatchRepeats. Without the wrap the
     * loop would call the placed feature directly.
     */
    @WrapOperation(
        method = "method_13151",
        at = @At(
            value = "INVOKE",
            target = ""
                + "Lnet/minecraft/class_6796;method_39644("
                + "Lnet/minecraft/class_5281;"
                + "Lnet/minecraft/class_2794;"
                + "Lnet/minecraft/class_5819;"
                + "Lnet/minecraft/class_2338;"
                + ")Z"
        )
    )
    private boolean ga2$tryOnce(
        class_6796 inner, class_5281 level, class_2794 generator,
        class_5819 random, class_2338 pos, Operation<Boolean> original,
        @Share("ga2$patchStamp") LocalLongRef stamp
    ) {
        // The shared stamp is one long per outer call, visible to every iteration of that call.
        // PatchRepeats can use it to tell one patch's tries from another's. The original operation
        // is passed along so PatchRepeats can still run the stock placement.
        return PatchRepeats.place(
            inner, level, generator, random, pos, original, stamp);
    }
}
