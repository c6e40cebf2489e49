package com.other.mixin;

import net.minecraft.world.level.levelgen.synth.ImprovedNoise;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Another mod's mixin, for SelfCheckTest: hooks ImprovedNoise's noise and leaves its value as it is. */
@Mixin(ImprovedNoise.class)
public abstract class ImprovedNoiseWatchMixin {

    @Inject(method = "noise(DDD)D", at = @At("HEAD"))
    private void other$watch(double x, double y, double z, CallbackInfoReturnable<Double> cir) {
    }
}
