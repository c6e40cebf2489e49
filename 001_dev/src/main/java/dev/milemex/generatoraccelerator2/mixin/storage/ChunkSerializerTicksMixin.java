package dev.milemex.generatoraccelerator2.mixin.storage;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.storage.SavePrep;

import java.util.function.Function;

import net.minecraft.class_2520;
import net.minecraft.class_2852;
import net.minecraft.class_6761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Reuses the ticks encoding SavePrep prepared ahead of time; otherwise encodes as vanilla.
 */
@Mixin(value = class_2852.class, priority = 5000)
public abstract class ChunkSerializerTicksMixin {
    @WrapOperation(method = "method_39311", at = @At(
        value = "INVOKE",
        target = "Lnet/minecraft/class_6761;method_20463(JLjava/util/function/Function;)Lnet/minecraft/class_2520;"))
    private static class_2520 ga2$preparedTicks(class_6761 ticks, long gameTime, Function elementToString,
                                                Operation<class_2520> original) {
        // The supplier lets takeTicks run the vanilla encode itself; a null result means no
        // prepared encoding, so the encode runs here.
        class_2520 prepared = SavePrep.takeTicks(ticks, gameTime, () -> original.call(ticks, gameTime, elementToString));
        return prepared != null ? prepared : original.call(ticks, gameTime, elementToString);
    }
}
