/*
 * Wraps each sendNextChunks call around shared ChunkPackets state. The batch is prepared right
 * after collection and before any sendChunk runs, so packet data built during those sends can find
 * bytes through ChunkPackets.take, as ChunkPacketDataMixin does. Each send is timed, and the state
 * is cleared when the method returns.
 */
package dev.milemex.generatoraccelerator2.mixin.chunkload;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.chunkload.ChunkLoadStats;
import dev.milemex.generatoraccelerator2.chunkload.ChunkPackets;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.network.PlayerChunkSender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Per-batch interception in the chunk sender: prepare the whole batch right after the chunks
 * are collected, time each chunk send, and clear the prepared packets when the batch ends.
 */
@Mixin(PlayerChunkSender.class)
public abstract class PlayerChunkSenderMixin {

    @WrapOperation(method = "sendNextChunks",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/network/PlayerChunkSender;collectChunksToSend(Lnet/minecraft/server/level/ChunkMap;Lnet/minecraft/world/level/ChunkPos;)Ljava/util/List;"))
    private List<LevelChunk> ga2$prepareBatch(PlayerChunkSender self, ChunkMap map, ChunkPos center,
                                              Operation<List<LevelChunk>> original) {
        List<LevelChunk> batch = original.call(self, map, center);
        // Must run before the sends below; a chunk with no prepared entry falls back to the normal
        // size and write path in ChunkPacketDataMixin.
        ChunkPackets.prepare(batch);
        return batch;
    }

    @WrapOperation(method = "sendNextChunks",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/network/PlayerChunkSender;sendChunk(Lnet/minecraft/server/network/ServerGamePacketListenerImpl;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/chunk/LevelChunk;)V"))
    private void ga2$timeSend(ServerGamePacketListenerImpl connection, ServerLevel level, LevelChunk chunk,
                              Operation<Void> original) {
        // The sample covers the whole sendChunk call, including packet construction; a send that
        // throws records nothing because there is no finally.
        long start = System.nanoTime();
        original.call(connection, level, chunk);
        ChunkLoadStats.SEND.record(System.nanoTime() - start);
    }

    @Inject(method = "sendNextChunks", at = @At("RETURN"))
    private void ga2$endBatch(ServerPlayer player, CallbackInfo ci) {
        // Paired with prepare above on each normal return, so ChunkPackets state is reset once per
        // sendNextChunks call.
        ChunkPackets.clear();
    }
}
