/*
 * Hooks the start of ServerChunkCache.getChunk by coordinates, status and create flag, asking
 * PresentChunks.present for a finished chunk and, when one comes back, returning it in place of
 * the original method body.
 */
package dev.milemex.generatoraccelerator2.mixin.chunkload;

import dev.milemex.generatoraccelerator2.chunkload.PresentChunks;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.server.level.ServerChunkCache;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// off the server thread, an already present chunk is returned directly; the
// server thread and chunks that are not present fall through to the normal
// lookup
@Mixin(ServerChunkCache.class)
abstract class ServerChunkCachePresentMixin {
    @Shadow
    @Final
    Thread mainThread;

    /**
     * Cancellable HEAD injection: calling setReturnValue ends getChunk at once, and the create
     * flag is never read here.
     */
    @Inject(method = "getChunk(IILnet/minecraft/world/level/chunk/status/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/ChunkAccess;", at = @At("HEAD"), cancellable = true)
    private void ga2$presentOffThread(int x, int z, ChunkStatus status, boolean create,
            CallbackInfoReturnable<ChunkAccess> cir) {
        // The thread is compared by reference with the cache's shadowed mainThread field.
        if (Thread.currentThread() == mainThread) {
            return;
        }
        // The cast through Object is needed because the mixin class is not a ServerChunkCache
        // subtype at compile time.
        ChunkAccess chunk = PresentChunks.present((ServerChunkCache)(Object)this, x, z, status);
        // On null the callback stays untouched, so the normal lookup runs.
        if (chunk != null) {
            cir.setReturnValue(chunk);
        }
    }
}
