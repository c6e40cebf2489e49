package dev.milemex.generatoraccelerator2.mixin.surface;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.surface.SurfaceCopies;

import net.minecraft.class_3754;
import net.minecraft.class_6724;
import net.minecraft.class_7138;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Hooks the generator's surface step so each thread can get its own surface system.
 */
@Mixin(class_3754.class)
public abstract class SurfaceCopiesMixin {

    /**
     * Wraps only the call that fetches the surface system from the random state inside this
     * method.
     */
    @WrapOperation(method = "method_41538(Lnet/minecraft/class_2791;Lnet/minecraft/class_5868;Lnet/minecraft/class_7138;Lnet/minecraft/class_5138;Lnet/minecraft/class_4543;Lnet/minecraft/class_2378;Lnet/minecraft/class_6748;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_7138;method_42372()Lnet/minecraft/class_6724;"))
    private class_6724 ga2$threadSystem(class_7138 randomState,
                                   Operation<class_6724> original) {
        // The shared system is still fetched first; SurfaceCopies receives it together with the
        // random state and returns the instance this thread uses.
        return SurfaceCopies.forThread(original.call(randomState), randomState);
    }
}
