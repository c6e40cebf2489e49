/*
 * Guards ChunkMap.scheduleUnload by checking the pending-unload map before the vanilla body runs.
 */
package dev.milemex.generatoraccelerator2.mixin.scheduling;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Skips an unload for a holder that is no longer the one queued under its position.
@Mixin(ChunkMap.class)
public abstract class ChunkMapUnloadMixin {
    @Shadow @Final private Long2ObjectLinkedOpenHashMap<ChunkHolder> pendingUnloads;

    @Inject(method = "scheduleUnload", at = @At("HEAD"), cancellable = true)
    private void ga2$dropStaleUnload(long pos, ChunkHolder holder, CallbackInfo ci) {
        // Reference comparison: a holder replaced under the same position, or a position no longer
        // in the map (get returns null), both skip the unload, so only the holder still queued
        // there is unloaded.
        if (pendingUnloads.get(pos) != holder) {
            ci.cancel();
        }
    }
}
