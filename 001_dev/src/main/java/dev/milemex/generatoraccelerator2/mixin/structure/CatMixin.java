/*
 * Wraps the structure manager lookup in Cat's finalizeSpawn. When the spawn runs against a
 * WorldGenRegion and the cat stands in that region's center chunk, the manager is narrowed to the
 * region. Any other accessor or position gets the level's manager unchanged.
 */
package dev.milemex.generatoraccelerator2.mixin.structure;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.ServerLevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Cat.class)
public abstract class CatMixin {

    @WrapOperation(
            method = "finalizeSpawn",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/server/level/ServerLevel;structureManager()"
                            + "Lnet/minecraft/world/level/StructureManager;"))
    private StructureManager ga2$regionStructures(ServerLevel level, Operation<StructureManager> original,
                                            @Local(argsOnly = true) ServerLevelAccessor accessor) {
        // Inside the region's center chunk, read structures through the generating region
        if (accessor instanceof WorldGenRegion region
                && new ChunkPos(((Entity) (Object) this).blockPosition())
                        .equals(region.getCenter())) {
            // The level's manager is fetched first and then scoped to the region.
            return original.call(level).forWorldGenRegion(region);
        }
        // For example, a cat at block x=20 lies in chunk x=1, because 20 >> 4 is 1. Against a
        // region centred on chunk x=0 it lands here.
        return original.call(level);
    }
}
