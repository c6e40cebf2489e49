// Stand-in for Minecraft's TickContainerAccess: only the members this project calls.
package net.minecraft.world.ticks;

/** Where ticks of a chunk are scheduled. */
public interface TickContainerAccess<T> {
    void schedule(ScheduledTick<T> tick);
}
