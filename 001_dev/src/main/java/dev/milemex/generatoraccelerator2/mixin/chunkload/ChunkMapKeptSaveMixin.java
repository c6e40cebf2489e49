/*
 * Stops the chunk map's eager save pass from saving a chunk that the level's Chunky holds still
 * keep; every other chunk goes through the normal save check unchanged.
 */
package dev.milemex.generatoraccelerator2.mixin.chunkload;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.compat.chunky.ChunkyHolds;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Skips the eager save of a chunk while it is still kept by the Chunky holds.
 */
@Mixin(ChunkMap.class)
public abstract class ChunkMapKeptSaveMixin {
    @Shadow
    @Final
    ServerLevel level;

    @WrapOperation(method = "saveChunksEagerly",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ChunkMap;saveChunkIfNeeded(Lnet/minecraft/server/level/ChunkHolder;J)Z"))
    private boolean ga2$notWhileKept(ChunkMap self, ChunkHolder holder, long now, Operation<Boolean> original) {
        // The cast works because ServerChunkCacheHoldsMixin adds ChunkyHolds.Owner to the server
        // chunk cache; the holds stay null until the first Chunky ticket is tracked.
        ChunkyHolds keep = ((ChunkyHolds.Owner) level.getChunkSource()).ga2$chunkyHolds();
        if (keep != null && keep.isKept(holder.getPos().pack())) {
            // Reports that no save happened, so the chunk is left for a later pass.
            return false;
        }
        return original.call(self, holder, now);
    }
}
