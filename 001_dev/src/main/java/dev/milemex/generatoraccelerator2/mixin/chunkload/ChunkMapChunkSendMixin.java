/*
 * Wraps two ChunkMap operations. One receives a player and a new-player flag. For that one, loaded
 * chunks around the player go to ChunkPackets before the original runs and are cleared once it
 * ends. The other is a per-chunk send call, timed in nanoseconds into ChunkLoadStats.SEND. The
 * prepared chunks are shared state only while the wrapped call runs, so prepare and clear must
 * bracket it.
 */
package dev.milemex.generatoraccelerator2.mixin.chunkload;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.chunkload.ChunkLoadStats;
import dev.milemex.generatoraccelerator2.chunkload.ChunkPackets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.apache.commons.lang3.mutable.MutableObject;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Prepares the chunk packets of the view area when a player joins, and times each
 * chunk send.
 */
@Mixin(ChunkMap.class)
public abstract class ChunkMapChunkSendMixin {

    @Shadow @Final ServerLevel f_140133_;
    /**
     * Used as the radius of the chunk scan around the player.
     */
    @Shadow int f_140126_;
    /**
     * Looks up a holder by packed chunk position; the caller treats a null result as no chunk.
     */
    @Shadow protected abstract ChunkHolder m_140327_(long pos);

    @WrapMethod(method = "m_140192_")
    private void ga2$prepareJoin(ServerPlayer player, boolean newPlayer, Operation<Void> original) {
        // Only a newly added player gets the prefetch.
        if (!newPlayer || player.m_9236_() != f_140133_ || !ChunkPackets.enabled()) {
            original.call(player, newPlayer);
            return;
        }
        // Chunk coordinates of the player, the centre of the scan.
        int px = SectionPos.m_123171_(player.m_146903_());
        int pz = SectionPos.m_123171_(player.m_146907_());
        int distance = f_140126_;
        List<LevelChunk> chunks = new ArrayList<>();
        // Scans a square one chunk wider than the radius on each side, so radius 10 gives 23 by 23
        // columns, and m_200878_ decides which of them count.
        for (int x = px - distance - 1; x <= px + distance + 1; x++) {
            for (int z = pz - distance - 1; z <= pz + distance + 1; z++) {
                if (!ChunkMap.m_200878_(x, z, px, pz, distance)) continue;
                var holder = m_140327_(ChunkPos.m_45589_(x, z));
                // Positions with no holder or no chunk are skipped, so only chunks present right
                // now are prepared.
                var chunk = holder == null ? null : holder.m_140085_();
                if (chunk != null) chunks.add(chunk);
            }
        }
        ChunkPackets.prepare(chunks);
        try {
            original.call(player, newPlayer);
        } finally {
            ChunkPackets.clear();
        }
    }

    @WrapOperation(method = "m_183754_",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ChunkMap;m_183760_(Lnet/minecraft/server/level/ServerPlayer;Lorg/apache/commons/lang3/mutable/MutableObject;Lnet/minecraft/world/level/chunk/LevelChunk;)V"))
    private void ga2$timeSend(
            ChunkMap map,
            ServerPlayer player,
            MutableObject<ClientboundLevelChunkWithLightPacket> packet,
            LevelChunk chunk,
            Operation<Void> send
    ) {
        long start = System.nanoTime();
        send.call(map, player, packet, chunk);
        // If the send throws, this line is skipped and no time is recorded.
        ChunkLoadStats.SEND.record(System.nanoTime() - start);
    }
}
