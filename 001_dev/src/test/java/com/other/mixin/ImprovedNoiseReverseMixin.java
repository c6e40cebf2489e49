/*
 * Swaps the permutation bytes end for end once each ImprovedNoise constructor returns, so the
 * noise no longer uses the table the constructor built; the priority of 2000 is above Mixin's
 * default of 1000.
 */
package com.other.mixin;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.synth.ImprovedNoise;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Another mod's mixin, for SelfCheckTest: reverses each ImprovedNoise's permutation table after construction. */
@Mixin(value = ImprovedNoise.class, priority = 2000)
public abstract class ImprovedNoiseReverseMixin {

    @Shadow @Final private byte[] p;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void other$reverse(RandomSource random, CallbackInfo ci) {
        // Swaps index i with 255 - i for i from 0 to 127 (0 with 255, up to 127 with 128), so each
        // of 256 entries moves once and the table is reversed; p must hold at least 256 bytes.
        for (int i = 0; i < 128; i++) {
            byte b = p[i];
            p[i] = p[255 - i];
            p[255 - i] = b;
        }
    }
}
