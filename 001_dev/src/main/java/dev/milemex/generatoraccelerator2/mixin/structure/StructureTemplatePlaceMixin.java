/*
 * Routes the block-info filtering step of placeInWorld through TemplatePlacement first. The
 * wrapper hands TemplatePlacement the same level, offset, pivot, settings and block list that the
 * original call would get. A non-null answer replaces the filtered list entirely, so vanilla
 * processing is skipped for that placement.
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
 * Wraps the block-info filter ({@code processBlockInfos}) during template placement: a result from
 * {@link TemplatePlacement#clipped} is returned directly, otherwise the vanilla filter runs.
 */
@Mixin(value = StructureTemplate.class, priority = 5000)
public abstract class StructureTemplatePlaceMixin {
    /**
     * The wrapper targets the vanilla filter call inside placeInWorld. The NeoForge overload is
     * handled separately by StructureTemplatePlaceNeoMixin.
     */
    @WrapOperation(method = "placeInWorld(Lnet/minecraft/world/level/ServerLevelAccessor;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructurePlaceSettings;Lnet/minecraft/util/RandomSource;I)Z",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructureTemplate;processBlockInfos(Lnet/minecraft/world/level/ServerLevelAccessor;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructurePlaceSettings;Ljava/util/List;)Ljava/util/List;"))
    private List<StructureTemplate.StructureBlockInfo> ga2$clipped(ServerLevelAccessor level, BlockPos offset, BlockPos pivot,
            StructurePlaceSettings settings, List<StructureTemplate.StructureBlockInfo> blocks, Operation<List<StructureTemplate.StructureBlockInfo>> original) {
        // This overload carries no template argument, so null is passed in the position where the
        // NeoForge wrapper passes the template.
        List<StructureTemplate.StructureBlockInfo> cached = TemplatePlacement.clipped(level, offset, pivot, settings, blocks, null);
        // A null result means no clipped list applies; the untouched arguments then go to the
        // original filter, so it sees exactly what it would have seen without this wrapper.
        return cached != null ? cached : original.call(level, offset, pivot, settings, blocks);
    }
}
