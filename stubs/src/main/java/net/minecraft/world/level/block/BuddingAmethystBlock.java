// Stand-in for Minecraft's BuddingAmethystBlock: only the members this project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class BuddingAmethystBlock extends Block {
    public BuddingAmethystBlock(Properties properties) { super(properties); }

    /** A bud can grow into air or a water source. */
    public static boolean canClusterGrowAtState(BlockState state) {
        return state.isAir() || state.is(Blocks.WATER) && state.getFluidState().getAmount() == 8;
    }
}
