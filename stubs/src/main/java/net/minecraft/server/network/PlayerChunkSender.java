// Stand-in for Minecraft's PlayerChunkSender: only the members this project calls.
package net.minecraft.server.network;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** Sends a player the chunks waiting for it, nearest first, a batch per call. */
public class PlayerChunkSender {
    private final LongSet pendingChunks = new LongOpenHashSet();

    public void markChunkPendingToSend(LevelChunk chunk) { pendingChunks.add(chunk.getPos().pack()); }

    public void sendNextChunks(ServerPlayer player) {
        ServerLevel level = player.level();
        List<LevelChunk> chunks = collectChunksToSend(level.getChunkSource().chunkMap, player.chunkPosition());
        // Every ready chunk goes out in one call, with no batch limit or batch start and end
        // packets, unlike Minecraft's.
        for (LevelChunk chunk : chunks) sendChunk(player.connection, level, chunk);
    }

    private static void sendChunk(ServerGamePacketListenerImpl connection, ServerLevel level, LevelChunk chunk) {
        connection.send(new ClientboundLevelChunkPacketData(chunk));
    }

    /** The pending chunks that are loaded, nearest to the center first; they leave the pending set. */
    private List<LevelChunk> collectChunksToSend(ChunkMap chunkMap, ChunkPos center) {
        List<LevelChunk> chunks = new ArrayList<>();
        for (LongIterator it = pendingChunks.iterator(); it.hasNext(); ) {
            LevelChunk chunk = chunkMap.getChunkToSend(it.nextLong());
            if (chunk != null) {
                chunks.add(chunk);
                it.remove();
            }
        }
        chunks.sort(Comparator.comparingInt(c -> Math.max(Math.abs(c.getPos().x() - center.x()), Math.abs(c.getPos().z() - center.z()))));
        return chunks;
    }
}
