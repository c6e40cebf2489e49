// Stand-in for Minecraft's WaterFluid: only the members this project calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class WaterFluid extends FlowingFluid {
    /**
     * Always the default water block, while Minecraft sets the block's level from the fluid state.
     */
    @Override
    protected BlockState createLegacyBlock(FluidState state) { return Blocks.WATER.defaultBlockState(); }

    /** Stand-in for WaterFluid.Source. */
    public static class Source extends WaterFluid {
        @Override protected boolean isSource(FluidState state) { return true; }
        @Override protected int getAmount(FluidState state) { return 8; }
    }

    /** Stand-in for WaterFluid.Flowing. */
    public static class Flowing extends WaterFluid {
        @Override protected boolean isSource(FluidState state) { return false; }
        @Override protected int getAmount(FluidState state) { return 7; }
    }
}
