// Stand-in for Minecraft's ScheduledTickAccess: only the members this project calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

/** Where block and fluid ticks are scheduled. */
public interface ScheduledTickAccess {
    void scheduleTick(BlockPos pos, Block block, int delay);

    void scheduleTick(BlockPos pos, Fluid fluid, int delay);

    /** A counter that orders ticks scheduled for the same game time. */
    long nextSubTickCount();
}
