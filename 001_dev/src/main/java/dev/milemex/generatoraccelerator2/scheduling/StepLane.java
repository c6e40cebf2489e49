package dev.milemex.generatoraccelerator2.scheduling;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Generation steps queued by chunk queue level on the shared worker pool.
 *
 * <p>Each level has its own queue. Every post also posts a drain to the pool, and a
 * drain runs the first waiting task of the lowest level, so a step waits only behind
 * steps of the same or a lower level.</p>
 */
public final class StepLane {

    /**
     * Queue levels above 62 share the last bucket with UNKNOWN.
     */
    private static final int LEVELS = 64;

    /** The level used when a chunk's holder has no queue level; it is drained last. */
    public static final int UNKNOWN = LEVELS - 1;

    /** One queue per level, drained lowest first. */
    @SuppressWarnings("unchecked")
    private static final ConcurrentLinkedQueue<Runnable>[] BUCKETS = new ConcurrentLinkedQueue[LEVELS];

    static {
        for (int i = 0; i < LEVELS; i++) {
            BUCKETS[i] = new ConcurrentLinkedQueue<>();
        }
    }

    /** The level of the step running on this thread, see {@link #withLevel}. -1 outside one. */
    private static final ThreadLocal<int[]> CURRENT = ThreadLocal.withInitial(() -> new int[]{-1});

    /** Tasks drained before any level. */
    private static final ConcurrentLinkedQueue<Runnable> HOLDING =
        new ConcurrentLinkedQueue<>();

    /** Tasks posted to the pool. */
    public static final LongAdder STEPS = new LongAdder();

    /** {@code -Dgeneratoraccelerator2.stepLane=false} puts the steps back on the shared pool. */
    public static final boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.stepLane"));

    private StepLane() {}

    /** Runs a task ahead of all levels, see {@link #HOLDING}. */
    public static void executeHolding(Runnable task) {
        if (!ENABLED) {
            Util.backgroundExecutor().execute(task);
            STEPS.increment();
            return;
        }
        HOLDING.add(task);
        try {
            Util.backgroundExecutor().execute(StepLane::runOne);
        } catch (RejectedExecutionException e) {
            // Takes the task back when the pool refuses the drain, so no queued task is left
            // without a drain to run it.
            HOLDING.remove(task);
            throw e;
        }
        STEPS.increment();
    }

    /**
     * Queues a task under a level and posts a drain to the pool. The drain runs the
     * first task waiting at the lowest level, which need not be this one.
     */
    public static void execute(int level, Runnable task) {
        if (!ENABLED) {
            Util.backgroundExecutor().execute(task);
            STEPS.increment();
            return;
        }
        // Clamps the level into 0..63. A negative level runs first and a very high one runs with
        // UNKNOWN.
        ConcurrentLinkedQueue<Runnable> bucket = BUCKETS[Math.max(0, Math.min(UNKNOWN, level))];
        bucket.add(task);
        // Take the task back if the pool refuses the drain.
        try {
            // There is one drain per task, so every queued task is eventually run by some drain,
            // though not always by this one.
            Util.backgroundExecutor().execute(StepLane::runOne);
        } catch (RejectedExecutionException e) {
            bucket.remove(task);
            throw e;
        }
        STEPS.increment();
    }

    /** An executor that queues its tasks under {@code level}. */
    public static Executor executor(int level) {
        return task -> execute(level, task);
    }

    /**
     * HOLDING is drained before any level. Finding nothing to do is fine, since an earlier drain
     * already took the task.
     */
    private static void runOne() {
        Runnable holding = HOLDING.poll();
        if (holding != null) {
            holding.run();
            return;
        }
        for (ConcurrentLinkedQueue<Runnable> bucket : BUCKETS) {
            Runnable task = bucket.poll();
            if (task != null) {
                task.run();
                return;
            }
        }
    }

    /** The queue level of the chunk's holder, or {@link #UNKNOWN}. */
    public static int level(StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        GenerationChunkHolder holder;
        try {
            // A chunk outside the cache, or a failing lookup, falls back to UNKNOWN and is drained
            // last.
            holder = cache.get(pos.x(), pos.z());
        } catch (RuntimeException e) {
            return UNKNOWN;
        }
        return holder instanceof ChunkHolder h ? h.getQueueLevel() : UNKNOWN;
    }

    /** Runs the body with {@code level} as this thread's current level, see {@link #currentExecutor}. */
    public static <T> T withLevel(int level, Supplier<T> body) {
        // Restores the previous level afterwards, so nested calls unwind correctly.
        int[] current = CURRENT.get();
        int previous = current[0];
        current[0] = level;
        try {
            return body.get();
        } finally {
            current[0] = previous;
        }
    }

    /** An executor for the current level, or null outside {@link #withLevel} or when disabled. */
    public static Executor currentExecutor() {
        if (!ENABLED) {
            return null;
        }
        int level = CURRENT.get()[0];
        // A level of -1 means outside withLevel; callers receive null and must choose their own
        // executor.
        return level < 0 ? null : executor(level);
    }
}
