package dev.milemex.generatoraccelerator2.mixin.fluid;

import com.llamalad7.mixinextras.injector.WrapWithCondition;

import dev.milemex.generatoraccelerator2.fluid.StillWater;

import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3610;
import net.minecraft.class_4588;
import net.minecraft.class_775;
import net.minecraft.class_776;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Skips drawing fluid that StillWater marks as hidden at its position.
 */
@Mixin(value = class_776.class, priority = 5000)
public abstract class LiquidRenderCallMixin {

    /**
     * With require = 0 a missing call target leaves the render path untouched instead of failing
     * at load.
     */
    @WrapWithCondition(
            method = "method_3352",
            at = {
                    @At(value = "INVOKE", target = "Lnet/minecraft/class_775;method_3347(Lnet/minecraft/class_1920;Lnet/minecraft/class_2338;Lnet/minecraft/class_4588;Lnet/minecraft/class_2680;Lnet/minecraft/class_3610;)V")
            },
            require = 0
    )
    private boolean ga2$drawShownWater(
            class_775 renderer,
            class_1920 level,
            class_2338 pos,
            class_4588 consumer,
            class_2680 state,
            class_3610 fluid
    ) {
        // Returning false skips only this fluid draw; the rest of the block render still runs.
        return !StillWater.hidden(level, pos, fluid);
    }
}
