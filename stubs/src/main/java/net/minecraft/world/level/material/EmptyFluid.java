// Stand-in for Minecraft's EmptyFluid: the fluid of a block that holds none.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class EmptyFluid extends Fluid {
    @Override protected boolean isEmpty() { return true; }

    @Override protected boolean isSource(FluidState state) { return false; }

    @Override protected int getAmount(FluidState state) { return 0; }

    @Override
    protected BlockState createLegacyBlock(FluidState state) { return Blocks.AIR.defaultBlockState(); }
}
