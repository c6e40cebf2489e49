/*
 * Reports each chunk unload to ChunkLoadStats, with this level and the chunk's position, at the
 * start of unload before the rest of it runs.
 */
package dev.milemex.generatoraccelerator2.mixin.chunkload;

import dev.milemex.generatoraccelerator2.chunkload.ChunkLoadStats;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class ServerLevelUnloadMixin {
    @Inject(method = "unload", at = @At("HEAD"))
    private void ga2$noteUnload(LevelChunk chunk, CallbackInfo ci) {
        // Counterpart of the disk-load note made in ChunkDataLoadMixin.
        ChunkLoadStats.unloaded(this, chunk.getPos());
    }
}
