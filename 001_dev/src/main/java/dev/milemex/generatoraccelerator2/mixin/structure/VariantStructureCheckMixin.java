/*
 * Changes which StructureManager StructureCheck.test uses for a spawn check. If the spawn
 * context's level is a WorldGenRegion and its position lies in that region's center chunk, the
 * level's manager is narrowed to the region with forWorldGenRegion. In every other case the
 * level-wide manager is returned unchanged.
 */
package dev.milemex.generatoraccelerator2.mixin.structure;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.entity.variant.SpawnContext;
import net.minecraft.world.entity.variant.StructureCheck;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Serves structure checks from the worldgen region's own structure manager when the position lies in the region's center chunk. */
@Mixin(StructureCheck.class)
public abstract class VariantStructureCheckMixin {

    @WrapOperation(
            method = "test(Lnet/minecraft/world/entity/variant/SpawnContext;)Z",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;structureManager()Lnet/minecraft/world/level/StructureManager;"))
    private StructureManager ga2$regionStructures(
            final ServerLevel level,
            final Operation<StructureManager> original,
            @Local(argsOnly = true) final SpawnContext context) {
        // Both conditions must hold; a position in a neighbouring chunk of the region takes the
        // level-wide manager.
        if (context.level() instanceof WorldGenRegion region
                && ChunkPos.containing(context.pos()).equals(region.getCenter())) {
            return original.call(level).forWorldGenRegion(region);
        }
        return original.call(level);
    }
}
