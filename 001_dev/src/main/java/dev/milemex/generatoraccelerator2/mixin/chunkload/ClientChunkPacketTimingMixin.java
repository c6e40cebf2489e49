/*
 * Times client handling of chunk-with-light packets: the start is stamped at entry and the
 * duration recorded at normal return, both only on the client thread.
 */
package dev.milemex.generatoraccelerator2.mixin.chunkload;

import dev.milemex.generatoraccelerator2.chunkload.ChunkLoadStats;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Times how long handling a chunk packet takes, counting only calls made on the
 * client thread.
 */
@Mixin(ClientPacketListener.class)
public abstract class ClientChunkPacketTimingMixin {
    @Unique
    private long ga2$start;

    @Inject(method = "handleLevelChunkWithLight", at = @At("HEAD"))
    private void ga2$applyStart(ClientboundLevelChunkWithLightPacket packet, CallbackInfo ci) {
        // A call off the client thread stores 0, which the end hook reads as not started, so only
        // client-thread handling is ever timed.
        ga2$start = Minecraft.getInstance().isSameThread() ? System.nanoTime() : 0L;
    }

    @Inject(method = "handleLevelChunkWithLight", at = @At("RETURN"))
    private void ga2$applyEnd(ClientboundLevelChunkWithLightPacket packet, CallbackInfo ci) {
        if (ga2$start != 0L && Minecraft.getInstance().isSameThread()) {
            ChunkLoadStats.CLIENT_CHUNK.record(System.nanoTime() - ga2$start);
        }
        // Cleared on every return so a stale start cannot be paired with a later call's return.
        ga2$start = 0L;
    }
}
