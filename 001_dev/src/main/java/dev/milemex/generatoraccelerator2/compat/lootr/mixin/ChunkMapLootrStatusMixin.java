/*
 * Hooks ChunkMap so that each full-chunk status change is reported to LootrEntries.ENTRIES before
 * vanilla handles it, tagged with the level's dimension, the chunk position and whether the chunk
 * is now at least FULL.
 */
package dev.milemex.generatoraccelerator2.compat.lootr.mixin;

import dev.milemex.generatoraccelerator2.compat.lootr.LootrEntries;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChunkMap.class)
public abstract class ChunkMapLootrStatusMixin {

    /**
     * Shadows ChunkMap's own level field so the injected method can read the dimension this map
     * serves.
     */
    @Shadow
    @Final
    ServerLevel level;

    @Inject(method = "onFullChunkStatusChange", at = @At("HEAD"))
    private void ga2$lootrStatus(ChunkPos pos, FullChunkStatus status, CallbackInfo ci) {
        // The position is passed in packed long form, and the status is reduced to a boolean that
        // is true for FULL, BLOCK_TICKING and ENTITY_TICKING and false for INACCESSIBLE.
        LootrEntries.ENTRIES.statusChanged(level.dimension(), pos.toLong(),
                status.isOrAfter(FullChunkStatus.FULL));
    }
}
