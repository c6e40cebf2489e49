// Stand-in for Minecraft's TaskScheduler: takes tasks to run.
package net.minecraft.util.thread;

public interface TaskScheduler<R extends Runnable> {
    void schedule(R task);
}
