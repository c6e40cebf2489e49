package dev.milemex.generatoraccelerator2.scheduling;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.util.Util;

/**
 * Runs ring searches one at a time on a low-priority background thread of their own. When hurried, waiting searches
 * run on Minecraft's background executor instead, as many at once as its parallelism allows.
 */
public final class RingSearches {

    private RingSearches() {}

    /** Read once from the system property {@code generatoraccelerator2.ringSearches}; "false" turns it off. */
    public static final boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.ringSearches"));

    /** The limit while searches run only on the background thread, one at a time. */
    private static final int BACKGROUND = 1;

    /** Searches not yet handed to an executor. */
    private static final ConcurrentLinkedQueue<Runnable> WAITING = new ConcurrentLinkedQueue<>();

    /**
     * Searches currently handed to an executor and not yet finished.
     */
    private static final AtomicInteger RUNNING = new AtomicInteger();
    /**
     * Widened by hurry and set back to BACKGROUND when a finishing search finds nothing waiting.
     */
    private static volatile int limit = BACKGROUND;

    /** The background executor's thread, kept so {@link #hurry()} can raise its priority. */
    private static volatile Thread backgroundThread;

    private static volatile ExecutorService background;

    /** Created where first used; its thread starts at minimum priority. */
    private static ExecutorService background() {
        var b = background;
        if (b == null) synchronized (RingSearches.class) {
            b = background;
            if (b == null) {
                b = Executors.newSingleThreadExecutor(r -> {
                    var t = new Thread(r, "GA2 ring searches");
                    t.setDaemon(true);
                    t.setPriority(Thread.MIN_PRIORITY);
                    // Recorded so hurry can raise the thread's priority while a search runs.
                    backgroundThread = t;
                    return t;
                });
                background = b;
            }
        }
        return b;
    }

    /** An executor that queues searches here. */
    public static Executor executor() {
        return RingSearches::execute;
    }

    private static void execute(Runnable search) {
        WAITING.add(search);
        drain();
    }

    /**
     * Raises a running background search to normal priority and lets waiting searches run on Minecraft's background
     * executor, as many at once as its parallelism.
     */
    public static void hurry() {
        var t = backgroundThread;
        // Only a running search is boosted; the next background search drops it back to minimum.
        if (t != null && RUNNING.get() > 0 && t.getPriority() != Thread.NORM_PRIORITY) t.setPriority(Thread.NORM_PRIORITY);
        int full = full();
        // Widens only when something is waiting, so an idle hurry leaves the single low-priority
        // thread in place.
        if (limit != full && !WAITING.isEmpty()) {
            limit = full;
            drain();
        }
    }

    private static int full() {
        return Util.backgroundExecutor().service() instanceof ForkJoinPool pool
                ? Math.max(1, pool.getParallelism())
                : Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
    }

    /** Starts waiting searches while fewer than the limit are running. */
    private static void drain() {
        while (true) {
            int running = RUNNING.get();
            int limit = RingSearches.limit;
            // The limit is read once so the check and the executor choice agree within this pass.
            if (running >= limit || WAITING.isEmpty()) return;
            // The slot is claimed before polling, so concurrent drains never exceed the limit.
            if (!RUNNING.compareAndSet(running, running + 1)) continue;
            var search = WAITING.poll();
            if (search == null) {
                // Another thread emptied the queue after the check; the claimed slot is given
                // back.
                RUNNING.decrementAndGet();
                continue;
            }
            // Drops back to minimum priority only if the limit has not been widened in the meantime.
            boolean inBackground = limit == BACKGROUND;
            Runnable run = () -> {
                try {
                    if (inBackground && RingSearches.limit == BACKGROUND) Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                    search.run();
                } finally {
                    RUNNING.decrementAndGet();
                    // Narrowing happens before drain, so further waiting searches return to the
                    // background thread.
                    if (WAITING.isEmpty()) RingSearches.limit = BACKGROUND;
                    // Each finishing search restarts draining, since nothing else wakes the queue.
                    drain();
                }
            };
            try {
                (inBackground ? background() : Util.backgroundExecutor()).execute(run);
            } catch (RejectedExecutionException e) { // executor shut down: run the search here
                // The slot was already claimed, and run's finally releases it.
                run.run();
            }
        }
    }
}
