// Stand-in for Minecraft's TracingExecutor: an executor service wrapped for profiling; here it only hands tasks on.
package net.minecraft;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public record TracingExecutor(ExecutorService service) implements Executor {
    @Override
    public void execute(Runnable task) {
        service.execute(task);
    }
}
