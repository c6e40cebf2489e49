/*
 * Gives the NeoForge placement path the same shortcut as the vanilla one. The filtering call
 * inside placeInWorld that also takes the template is wrapped, and TemplatePlacement is consulted
 * with all six values. Only a null answer lets the original filter run.
 */
package dev.milemex.generatoraccelerator2.mixin.structure;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.structure.TemplatePlacement;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.ServerLevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The NeoForge analogue of {@link StructureTemplatePlaceMixin}: wraps the
 * {@code processBlockInfos(level, offset, pivot, settings, blocks, template)} overload instead
 * of {@code processBlockInfos}, returning a {@link TemplatePlacement} result when there is one and
 * falling through to the original call otherwise.
 */
@Mixin(value = StructureTemplate.class, priority = 5000)
public abstract class StructureTemplatePlaceNeoMixin {
    /**
     * remap = false applies only to this At target, so its descriptor is used as written, while
     * the method selector above is still remapped.
     */
    @WrapOperation(method = "placeInWorld(Lnet/minecraft/world/level/ServerLevelAccessor;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructurePlaceSettings;Lnet/minecraft/util/RandomSource;I)Z",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructureTemplate;processBlockInfos(Lnet/minecraft/world/level/ServerLevelAccessor;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructurePlaceSettings;Ljava/util/List;Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructureTemplate;)Ljava/util/List;", remap = false))
    private List<StructureTemplate.StructureBlockInfo> ga2$clipped(ServerLevelAccessor level, BlockPos offset, BlockPos pivot,
            StructurePlaceSettings settings, List<StructureTemplate.StructureBlockInfo> blocks, StructureTemplate template,
            Operation<List<StructureTemplate.StructureBlockInfo>> original) {
        // Unlike the vanilla wrapper, the real template is passed here, giving TemplatePlacement
        // the owning template rather than null.
        List<StructureTemplate.StructureBlockInfo> cached = TemplatePlacement.clipped(level, offset, pivot, settings, blocks, template);
        // The fallback forwards all six arguments unchanged, including the template, so the
        // original overload behaves as if it were not wrapped.
        return cached != null ? cached : original.call(level, offset, pivot, settings, blocks, template);
    }
}
