// Stand-in for Minecraft's ConsecutiveExecutor: runs its tasks one at a time, in order, on an executor.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConsecutiveExecutor implements TaskScheduler<Runnable> {
    private final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean running = new AtomicBoolean();
    private final Executor executor;

    /**
     * The name argument is ignored here, unlike Minecraft, which keeps it as the executor's name.
     */
    public ConsecutiveExecutor(Executor executor, String name) {
        this.executor = executor;
    }

    @Override
    public void schedule(Runnable task) {
        queue.add(task);
        if (running.compareAndSet(false, true)) executor.execute(this::drain);
    }

    private void drain() {
        do {
            Runnable task;
            while ((task = queue.poll()) != null) task.run();
            running.set(false);
        } while (!queue.isEmpty() && running.compareAndSet(false, true));
    }
}
