// Stand-in for Minecraft's LevelWriter: only the members this project calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelWriter {
    /** Puts {@code state} at {@code pos}; {@code flags} are Block's UPDATE_ flags. True if the block was set. */
    boolean setBlock(BlockPos pos, BlockState state, int flags);
}
