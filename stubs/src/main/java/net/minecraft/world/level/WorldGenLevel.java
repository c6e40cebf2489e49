// Stand-in for Minecraft's WorldGenLevel: only the members this project calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();

    /** Whether a generation step may write at the position. */
    default boolean ensureCanWrite(BlockPos pos) { return true; }
}
