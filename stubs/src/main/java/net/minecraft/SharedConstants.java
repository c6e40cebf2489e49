// Stand-in for Minecraft's SharedConstants: only the debug switches this project reads, both off as in a release game.
package net.minecraft;

import net.minecraft.world.level.ChunkPos;

public final class SharedConstants {
    private SharedConstants() {
    }

    public static final boolean IS_RUNNING_IN_IDE = false;

    public static final boolean DEBUG_VOID_TERRAIN = false;

    /** Whether the debug switch leaves this chunk's terrain empty. */
    public static boolean debugVoidTerrain(ChunkPos pos) {
        return DEBUG_VOID_TERRAIN;
    }
}
