package dev.milemex.generatoraccelerator2.mixin.structure;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.structure.TemplatePlacement;

import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_3492;
import net.minecraft.class_3499;
import net.minecraft.class_5425;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Priority 5000 applies this wrapper after lower-priority mixins on the same template placement
 * method.
 */
@Mixin(value = class_3499.class, priority = 5000)
public abstract class StructureTemplatePlaceForgeMixin {

    /**
     * Targets processBlockInfos with remap off because that name is left unmapped, so it must
     * match the runtime name exactly.
     */
    @WrapOperation(method = "method_15172(Lnet/minecraft/class_5425;Lnet/minecraft/class_2338;Lnet/minecraft/class_2338;Lnet/minecraft/class_3492;Lnet/minecraft/class_5819;I)Z",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_3499;processBlockInfos(Lnet/minecraft/class_5425;Lnet/minecraft/class_2338;Lnet/minecraft/class_2338;Lnet/minecraft/class_3492;Ljava/util/List;Lnet/minecraft/class_3499;)Ljava/util/List;",
                    remap = false))
    private List<class_3499.class_3501> ga2$clipped(class_5425 level, class_2338 offset, class_2338 pivot,
                                              class_3492 settings, List<class_3499.class_3501> blocks,
                                              class_3499 template,
                                              Operation<List<class_3499.class_3501>> original) {
        // A null result means the clipped path declined this placement, so the call falls through
        // to the original processing.
        List<class_3499.class_3501> clipped = TemplatePlacement.clipped(level, offset, pivot, settings,
                blocks, template);
        return clipped != null ? clipped : original.call(level, offset, pivot, settings, blocks, template);
    }
}
