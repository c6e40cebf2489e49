package dev.milemex.generatoraccelerator2.compat.lootr.mixin;

import dev.milemex.generatoraccelerator2.compat.lootr.LootrEntries;

import net.minecraft.class_1923;
import net.minecraft.class_3194;
import net.minecraft.class_3218;
import net.minecraft.class_3898;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports chunk status changes to the Lootr entry tracker before the chunk map applies them.
 */
@Mixin(class_3898.class)
public abstract class ChunkMapLootrStatusMixin {

    @Shadow
    @Final
    class_3218 field_17214;

    @Inject(method = "method_31414", at = @At("HEAD"))
    private void ga2$lootrStatus(class_1923 pos, class_3194 status, CallbackInfo ci) {
        // The boolean passed on is whether the new status is at least the compared level, so the
        // tracker sees a crossing each way.
        LootrEntries.ENTRIES.statusChanged(field_17214.method_27983(), pos.method_8324(),
                status.method_14014(class_3194.field_44855));
    }
}
