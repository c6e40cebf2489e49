// Stand-in for Minecraft's ChunkTaskDispatcher: only the members this project calls.
package net.minecraft.server.level;

import java.util.concurrent.Executor;

import net.minecraft.util.thread.TaskScheduler;

/** Hands chunk tasks to a mailbox, dispatching from its own executor. */
public class ChunkTaskDispatcher {
    protected final TaskScheduler<Runnable> executor;
    protected final Executor dispatcherExecutor;

    public ChunkTaskDispatcher(TaskScheduler<Runnable> executor, Executor dispatcherExecutor) {
        this.executor = executor;
        this.dispatcherExecutor = dispatcherExecutor;
    }

    /** Schedules the task for the chunk on the mailbox, through the dispatcher's executor. */
    public void submit(Runnable task, long chunkPos, java.util.function.IntSupplier level) {
        // Here chunkPos and level are ignored; Minecraft orders tasks by level.
        dispatcherExecutor.execute(() -> executor.schedule(task));
    }
}
