// Stand-in for Minecraft's LavaFluid: only the members this project calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class LavaFluid extends FlowingFluid {
    /**
     * Fixed at 30; Minecraft's lava gives 10 in an ultra-warm dimension, and unlike this stub it
     * ticks randomly.
     */
    @Override
    public int getTickDelay(LevelReader level) { return 30; }

    /**
     * Always the default lava block, while Minecraft sets the block's level from the fluid state.
     */
    @Override
    protected BlockState createLegacyBlock(FluidState state) { return Blocks.LAVA.defaultBlockState(); }

    /** Stand-in for LavaFluid.Source. */
    public static class Source extends LavaFluid {
        @Override protected boolean isSource(FluidState state) { return true; }
        @Override protected int getAmount(FluidState state) { return 8; }
    }

    /** Stand-in for LavaFluid.Flowing. */
    public static class Flowing extends LavaFluid {
        @Override protected boolean isSource(FluidState state) { return false; }
        @Override protected int getAmount(FluidState state) { return 7; }
    }
}
