package dev.milemex.generatoraccelerator2.mixin.chunkload;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.chunkload.ChunkPackets;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Packet assembly in the chunk packet data constructor. Two hot calls: the chunk size
 * calculation and the data write. When {@link ChunkPackets} has prepared bytes for this chunk,
 * the size call returns their length and the write copies them; otherwise both run as usual.
 */
@Mixin(ClientboundLevelChunkPacketData.class)
public abstract class ChunkPacketDataMixin {

    /** Prepared bytes for this in-flight packet only (construction is synchronous). */
    @Unique
    private byte[] ga2$prepared;

    /**
     * Runs before the data write in the same constructor, so the bytes taken here are stashed on
     * the instance for the write call below.
     */
    @WrapOperation(method = "<init>(Lnet/minecraft/world/level/chunk/LevelChunk;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/network/protocol/game/ClientboundLevelChunkPacketData;calculateChunkSize(Lnet/minecraft/world/level/chunk/LevelChunk;)I"))
    private int ga2$preparedSize(LevelChunk chunk, Operation<Integer> original) {
        // Taking the bytes consumes them for this chunk. When nothing is prepared, both size and
        // write fall back to the original calls, so the two always agree.
        byte[] prepared = ChunkPackets.take(chunk);
        this.ga2$prepared = prepared;
        return prepared != null ? prepared.length : original.call(chunk);
    }

    /**
     * The size reported earlier must match what is written here; prepared bytes are written whole,
     * in place of the original encoding.
     */
    @WrapOperation(method = "<init>(Lnet/minecraft/world/level/chunk/LevelChunk;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/network/protocol/game/ClientboundLevelChunkPacketData;extractChunkData(Lnet/minecraft/network/FriendlyByteBuf;Lnet/minecraft/world/level/chunk/LevelChunk;)V"))
    private void ga2$preparedData(FriendlyByteBuf buf, LevelChunk chunk, Operation<Void> original) {
        byte[] prepared = this.ga2$prepared;
        // Cleared before writing, so an exception during the write cannot leave stale bytes behind
        // for reuse.
        this.ga2$prepared = null;
        if (prepared != null) {
            buf.writeBytes(prepared);
        } else {
            original.call(buf, chunk);
        }
    }
}
