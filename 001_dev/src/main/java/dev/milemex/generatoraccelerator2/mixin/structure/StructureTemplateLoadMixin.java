package dev.milemex.generatoraccelerator2.mixin.structure;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.structure.TemplatePositions;

import net.minecraft.class_2338;
import net.minecraft.class_3499;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Shares block positions while loading a template in {@code method_15177}: when enabled,
 * {@link TemplatePositions#of} supplies the position for each coordinate triple instead of a
 * freshly allocated {@code class_2338}.
 */
@Mixin(class_3499.class)
public abstract class StructureTemplateLoadMixin {
    /**
     * This replaces only the (int, int, int) block-position constructor inside method_15177.
     */
    @WrapOperation(method = "method_15177", at = @At(value = "NEW", target = "(III)Lnet/minecraft/class_2338;"))
    private class_2338 ga2$sharedPosition(int x, int y, int z, Operation<class_2338> original) {
        // The flag is read on every call, so toggling it affects only templates loaded after the
        // change.
        return TemplatePositions.ENABLED ? TemplatePositions.of(x, y, z) : original.call(x, y, z);
    }
}
