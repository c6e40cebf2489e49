package dev.milemex.generatoraccelerator2.mixin.structure;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_1297;
import net.minecraft.class_1451;
import net.minecraft.class_1923;
import net.minecraft.class_3218;
import net.minecraft.class_3233;
import net.minecraft.class_5138;
import net.minecraft.class_5425;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Cat spawn setup, which reads structures at the cat's position, is redirected to the
 * world-generation region whenever that position lies in the region's center chunk.
 */
@Mixin(class_1451.class)
public abstract class CatMixin {

    /**
     * Wraps the lookup of the level's structure manager made while the cat's spawn is being
     * finalized.
     */
    @WrapOperation(
            method = "method_5943",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/class_3218;method_27056()"
                            + "Lnet/minecraft/class_5138;"))
    private class_5138 ga2$regionStructures(class_3218 level, Operation<class_5138> original,
                                            @Local(argsOnly = true) class_5425 accessor) {
        // Inside the region's center chunk, read structures through the generating region
        if (accessor instanceof class_3233 region
                && new class_1923(((class_1297) (Object) this).method_24515())
                        .equals(region.method_33561())) {
            // Outside the center chunk the level's own manager is returned unchanged, so only
            // positions the region is generating are redirected.
            return original.call(level).method_29951(region);
        }
        return original.call(level);
    }
}
