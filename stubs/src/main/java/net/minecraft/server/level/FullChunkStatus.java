// Stand-in for Minecraft's FullChunkStatus: only the members this project calls.
package net.minecraft.server.level;

/** How far a loaded chunk is along: inaccessible, full, block ticking, entity ticking. */
public enum FullChunkStatus {
    INACCESSIBLE,
    FULL,
    BLOCK_TICKING,
    ENTITY_TICKING;

    public boolean isOrAfter(FullChunkStatus other) { return ordinal() >= other.ordinal(); }
}
