// Stand-in for Minecraft's ClientboundLevelChunkPacketData: only the members this project calls.
package net.minecraft.network.protocol.game;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** A chunk's section data as sent to the client, in a buffer of exactly its size. */
public class ClientboundLevelChunkPacketData {
    private final byte[] buffer;

    /**
     * Holds only section data here; Minecraft's packet data also carries heightmaps and block
     * entities.
     */
    public ClientboundLevelChunkPacketData(LevelChunk chunk) {
        this.buffer = new byte[calculateChunkSize(chunk)];
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(buffer));
        buf.writerIndex(0);
        extractChunkData(buf, chunk);
    }

    private static int calculateChunkSize(LevelChunk chunk) {
        int size = 0;
        for (LevelChunkSection section : chunk.getSections()) size += section.getSerializedSize();
        return size;
    }

    public static void extractChunkData(FriendlyByteBuf buf, LevelChunk chunk) {
        for (LevelChunkSection section : chunk.getSections()) section.write(buf);
    }
}
