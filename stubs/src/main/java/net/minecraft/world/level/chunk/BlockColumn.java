// Stand-in for Minecraft's BlockColumn: only the members this project calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.state.BlockState;

/** One column of block states, by y. */
public interface BlockColumn {
    BlockState getBlock(int y);

    void setBlock(int y, BlockState state);
}
