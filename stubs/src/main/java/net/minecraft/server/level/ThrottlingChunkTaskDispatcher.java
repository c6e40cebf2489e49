// Stand-in for Minecraft's ThrottlingChunkTaskDispatcher: only the members this project calls.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.function.IntSupplier;

import net.minecraft.util.thread.TaskScheduler;

/** A dispatcher that runs tasks for at most a given number of chunks at once; the rest wait their turn. */
public class ThrottlingChunkTaskDispatcher extends ChunkTaskDispatcher {
    private final LongSet chunkPositionsInExecution = new LongOpenHashSet();
    private final int maxChunksInExecution;
    private final Queue<Runnable> waiting = new ArrayDeque<>();

    public ThrottlingChunkTaskDispatcher(TaskScheduler<Runnable> executor, Executor dispatcherExecutor, int maxChunksInExecution) {
        super(executor, dispatcherExecutor);
        this.maxChunksInExecution = maxChunksInExecution;
    }

    /** Runs the task now if a slot is free, else once one is released. */
    @Override
    public synchronized void submit(Runnable task, long chunkPos, IntSupplier level) {
        Runnable start = () -> {
            synchronized (this) { chunkPositionsInExecution.add(chunkPos); }
            super.submit(task, chunkPos, level);
        };
        if (chunkPositionsInExecution.size() < maxChunksInExecution) start.run();
        else waiting.add(start);
    }

    /** Frees the chunk's slot and starts the next waiting task. */
    public synchronized void release(long chunkPos) {
        if (chunkPositionsInExecution.remove(chunkPos) && !waiting.isEmpty()) waiting.poll().run();
    }
}
