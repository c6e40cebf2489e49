// Stand-in for Minecraft's ServerPlayer: only the members this project calls.
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.ChunkPos;

/** A player on the server: its level, its connection and the chunk it stands in. */
public class ServerPlayer {
    public final ServerGamePacketListenerImpl connection;
    private final ServerLevel level;
    private final ChunkPos chunkPosition;

    public ServerPlayer(ServerLevel level, ServerGamePacketListenerImpl connection, ChunkPos chunkPosition) {
        this.level = level;
        this.connection = connection;
        this.chunkPosition = chunkPosition;
    }

    public ServerLevel level() { return level; }

    /**
     * Fixed here; Minecraft's follows the player.
     */
    public ChunkPos chunkPosition() { return chunkPosition; }
}
