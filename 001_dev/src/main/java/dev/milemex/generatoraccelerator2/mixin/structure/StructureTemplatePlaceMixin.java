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
 * Wraps the block-info filter ({@code method_16446}) during template placement: a result from
 * {@link TemplatePlacement#clipped} is returned directly, otherwise the vanilla filter runs.
 */
@Mixin(value = class_3499.class, priority = 5000)
public abstract class StructureTemplatePlaceMixin {
    /**
     * The wrapper targets the vanilla filter call inside method_15172. The NeoForge overload is
     * handled separately by StructureTemplatePlaceNeoMixin.
     */
    @WrapOperation(method = "method_15172(Lnet/minecraft/class_5425;Lnet/minecraft/class_2338;Lnet/minecraft/class_2338;Lnet/minecraft/class_3492;Lnet/minecraft/class_5819;I)Z",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_3499;method_16446(Lnet/minecraft/class_5425;Lnet/minecraft/class_2338;Lnet/minecraft/class_2338;Lnet/minecraft/class_3492;Ljava/util/List;)Ljava/util/List;"))
    private List<class_3499.class_3501> ga2$clipped(class_5425 level, class_2338 size, class_2338 chunkPos,
            class_3492 settings, List<class_3499.class_3501> blocks, Operation<List<class_3499.class_3501>> original) {
        // A null template is passed here because the vanilla call has no template argument. A null
        // result means there is no clipped list, so the original filter runs unchanged.
        List<class_3499.class_3501> cached = TemplatePlacement.clipped(level, size, chunkPos, settings, blocks, null);
        return cached != null ? cached : original.call(level, size, chunkPos, settings, blocks);
    }
}
