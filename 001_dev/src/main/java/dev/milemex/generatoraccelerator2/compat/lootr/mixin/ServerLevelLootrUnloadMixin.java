package dev.milemex.generatoraccelerator2.compat.lootr.mixin;

import dev.milemex.generatoraccelerator2.compat.lootr.LootrEntries;

import net.minecraft.class_2818;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells the Lootr entry tracker when a server level unloads a chunk.
 */
@Mixin(class_3218.class)
public abstract class ServerLevelLootrUnloadMixin {

    @Inject(method = "method_18764", at = @At("HEAD"))
    private void ga2$lootrUnload(class_2818 chunk, CallbackInfo ci) {
        // Runs at the head, so the dimension key and chunk position are read before the unload
        // proceeds.
        LootrEntries.unloaded(((class_3218) (Object) this).method_27983(), chunk.method_12004());
    }
}
