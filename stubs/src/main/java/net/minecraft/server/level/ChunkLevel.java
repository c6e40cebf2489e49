// Stand-in for Minecraft's ChunkLevel: only the members this project calls.
package net.minecraft.server.level;

/** Ticket levels: 33 is a full chunk; each level above it reaches one dependency ring further out. */
public class ChunkLevel {
    public static final int FULL_CHUNK_LEVEL = 33;
    public static final int RADIUS_AROUND_FULL_CHUNK = 11;
    public static final int MAX_LEVEL = FULL_CHUNK_LEVEL + RADIUS_AROUND_FULL_CHUNK;

    private ChunkLevel() {
    }
}
