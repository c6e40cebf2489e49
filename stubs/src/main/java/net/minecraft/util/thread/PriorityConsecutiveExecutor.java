// Stand-in for Minecraft's PriorityConsecutiveExecutor: runs the tasks given to it one after another.
package net.minecraft.util.thread;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

public class PriorityConsecutiveExecutor {
    private final Executor executor;
    private CompletableFuture<Void> last = CompletableFuture.completedFuture(null);

    public PriorityConsecutiveExecutor(Executor executor) { this.executor = executor; }

    /** Runs the task on the executor after every task scheduled before it; the task completes the future it gets. */
    public synchronized <T> CompletableFuture<T> scheduleWithResult(Consumer<CompletableFuture<T>> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        last = last.handle((v, e) -> null).thenRunAsync(() -> task.accept(result), executor);
        return result;
    }
}
