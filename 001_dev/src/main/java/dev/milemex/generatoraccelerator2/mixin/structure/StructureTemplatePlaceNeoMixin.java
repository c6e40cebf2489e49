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
 * The NeoForge analogue of {@link StructureTemplatePlaceMixin}: wraps the
 * {@code processBlockInfos(level, size, chunkPos, settings, blocks, template)} overload instead
 * of {@code method_16446}, returning a {@link TemplatePlacement} result when there is one and
 * falling through to the original call otherwise.
 */
@Mixin(value = class_3499.class, priority = 5000)
public abstract class StructureTemplatePlaceNeoMixin {
    /**
     * The remap setting is disabled because processBlockInfos is a NeoForge name with no
     * intermediary mapping. On loaders without it, this target does not exist.
     */
    @WrapOperation(method = "method_15172(Lnet/minecraft/class_5425;Lnet/minecraft/class_2338;Lnet/minecraft/class_2338;Lnet/minecraft/class_3492;Lnet/minecraft/class_5819;I)Z",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_3499;processBlockInfos(Lnet/minecraft/class_5425;Lnet/minecraft/class_2338;Lnet/minecraft/class_2338;Lnet/minecraft/class_3492;Ljava/util/List;Lnet/minecraft/class_3499;)Ljava/util/List;", remap = false))
    private List<class_3499.class_3501> ga2$clipped(class_5425 level, class_2338 size, class_2338 chunkPos,
            class_3492 settings, List<class_3499.class_3501> blocks, class_3499 template,
            Operation<List<class_3499.class_3501>> original) {
        // The template is passed through here, unlike in the vanilla mixin, which passes null. A
        // null result falls through to the original call with the same six arguments.
        List<class_3499.class_3501> cached = TemplatePlacement.clipped(level, size, chunkPos, settings, blocks, template);
        return cached != null ? cached : original.call(level, size, chunkPos, settings, blocks, template);
    }
}
