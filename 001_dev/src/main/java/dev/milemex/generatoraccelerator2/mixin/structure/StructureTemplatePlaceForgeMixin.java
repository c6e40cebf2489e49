/*
 * Lets TemplatePlacement replace the list of blocks that StructureTemplate.placeInWorld places.
 * The wrapped processBlockInfos call passes its arguments unchanged to TemplatePlacement.clipped.
 * A non-null result stands in for the processed list. A null result lets the normal processing
 * run, and placeInWorld goes on with whichever list comes back.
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
 * Priority 5000 is above the Mixin default of 1000, which sets where this mixin falls among others
 * applied to StructureTemplate.
 */
@Mixin(value = StructureTemplate.class, priority = 5000)
public abstract class StructureTemplatePlaceForgeMixin {

    /**
     * With remap = false, the method and target descriptors are matched exactly as written,
     * including the extra StructureTemplate parameter of processBlockInfos, with no lookup through
     * name mappings.
     */
    @WrapOperation(method = "placeInWorld(Lnet/minecraft/world/level/ServerLevelAccessor;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructurePlaceSettings;Lnet/minecraft/util/RandomSource;I)Z",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructureTemplate;processBlockInfos(Lnet/minecraft/world/level/ServerLevelAccessor;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructurePlaceSettings;Ljava/util/List;Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructureTemplate;)Ljava/util/List;",
                    remap = false))
    private List<StructureTemplate.StructureBlockInfo> ga2$clipped(ServerLevelAccessor level, BlockPos offset, BlockPos pivot,
                                              StructurePlaceSettings settings, List<StructureTemplate.StructureBlockInfo> blocks,
                                              StructureTemplate template,
                                              Operation<List<StructureTemplate.StructureBlockInfo>> original) {
        List<StructureTemplate.StructureBlockInfo> clipped = TemplatePlacement.clipped(level, offset, pivot, settings,
                blocks, template);
        // Null means no replacement, so the original processBlockInfos runs with the same
        // untouched arguments and unhandled templates place as they would without this mixin.
        return clipped != null ? clipped : original.call(level, offset, pivot, settings, blocks, template);
    }
}
