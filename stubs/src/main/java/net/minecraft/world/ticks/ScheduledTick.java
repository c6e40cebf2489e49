// Stand-in for Minecraft's ScheduledTick: only the members this project calls.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

/** A tick of a block or fluid, due at a game time, ordered by priority and then by when it was made. */
public record ScheduledTick<T>(T type, BlockPos pos, long triggerTick, TickPriority priority, long subTickOrder) {
}
