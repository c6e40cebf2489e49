package dev.milemex.generatoraccelerator2.light;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.compat.HookTargets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import net.minecraft.world.level.lighting.LightEngine;

import org.slf4j.Logger;

/**
 * Block light and sky light updated at once: one layer on the calling thread, the other on a {@link Lane}
 * thread. Also keeps the counters for the status and report lines.
 */
public final class LightLayers {

    private LightLayers() {
    }

    private static final Logger LOGGER = Ga2Log.get("Light");

    public static boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.lightLayers"));

    public static final int MIN_CALLS = 4;

    /**
     * Condition under which updates are recorded; always true until set.
     */
    private static volatile BooleanSupplier recordWhile = () -> true;

    public static void recordWhile(BooleanSupplier while_) {
        recordWhile = while_;
    }

    public static boolean recordNow() {
        return recordWhile.getAsBoolean();
    }

    public static boolean on() {
        // The check order here matches the reasons listed in statusLines; keep the two in step.
        return ENABLED && LightConfig.parallelLayers() && Runtime.getRuntime().availableProcessors() > 4
            && HookTargets.allowed("light.layers");
    }


    // Counters, read as totals by statusLines and as a delta between snapshots by report.
    static final LongAdder UPDATES = new LongAdder();
    static final LongAdder INLINE = new LongAdder();
    static final LongAdder CALLS = new LongAdder();
    static final LongAdder LANE_NANOS = new LongAdder();
    static final LongAdder WAIT_NANOS = new LongAdder();

    /**
     * Counts an update whose block light ran on the light thread.
     */
    public static void inline() {
        INLINE.increment();
    }

    private static final AtomicInteger LANES = new AtomicInteger();

    /**
     * A daemon thread that runs one layer's update at a time: {@link #start} hands the work over and
     * {@link #join} waits for its result.
     */
    public static final class Lane implements Runnable {

        private final Thread thread;

        // Handed from the caller to the lane thread; done signals the way back.
        private volatile List<Runnable> calls;
        private volatile LightEngine<?, ?> engine;
        private volatile boolean done = true;

        private int result;
        private Throwable error;
        private long nanos;

        /**
         * The thread waiting in {@link #join}, unparked when the work is done.
         */
        private volatile Thread waiter;

        public Lane() {
            thread = new Thread(this, "GA2 Light Lane #" + LANES.incrementAndGet());
            thread.setDaemon(true);
            // The lane's priority is NORM+2 at most, and never higher than the thread that creates
            // it.
            thread.setPriority(Math.min(Thread.NORM_PRIORITY + 2, Thread.currentThread().getPriority()));
            thread.setUncaughtExceptionHandler((t, e) -> LOGGER.error("uncaught exception on {}", t.getName(), e));
            thread.start();
        }

        /**
         * Hands the work over and returns at once.
         *
         * @param calls run on the lane before the engine's runLightUpdates.
         */
        public void start(List<Runnable> calls, LightEngine<?, ?> engine) {
            // The fields are written in this order so that calls, the volatile field the lane
            // polls, comes last. Once the lane sees calls, error, done, engine and waiter are all
            // visible to it.
            error = null;
            done = false;
            this.engine = engine;
            waiter = Thread.currentThread();
            // Do not call start again before join has returned, or the lane's result and error get
            // overwritten.
            this.calls = calls;

            LockSupport.unpark(thread);
        }

        public int join() {
            long t0 = System.nanoTime();
            int spin = 0;

            // Spins briefly before parking.
            while (!done) {
                if (spin < 2000) {
                    Thread.onSpinWait();
                } else {
                    LockSupport.park(this);
                }
                spin++;
            }

            WAIT_NANOS.add(System.nanoTime() - t0);
            UPDATES.increment();
            LANE_NANOS.add(nanos);

            // The result, error and nanos fields are plain fields. They become visible here
            // because the volatile write of done follows them.
            if (error != null) {
                if (error instanceof RuntimeException r) {
                    throw r;
                }
                if (error instanceof Error err) {
                    throw err;
                }
                // Checked throwables are wrapped, so join throws only unchecked exceptions.
                throw new IllegalStateException(error);
            }

            return result;
        }

        @Override
        public void run() {
            while (true) {
                // A wakeup without work parks again.
                var job = calls;
                // This also covers an unpark that arrives before calls is set: the loop parks, and
                // the next unpark finds the work.
                if (job == null) {
                    LockSupport.park(this);
                    continue;
                }
                // Clearing calls before running keeps the same job from running twice.
                calls = null;

                long t0 = System.nanoTime();

                try {
                    for (var call : job) {
                        call.run();
                    }
                    CALLS.add(job.size());

                    result = engine.runLightUpdates();
                } catch (Throwable e) {
                    // Any throwable, including an Error, is passed to join so it can be rethrown
                    // on the waiting thread instead of killing the lane.
                    error = e;
                }

                nanos = System.nanoTime() - t0;
                // The engine reference is dropped so the lane does not keep a world alive between
                // jobs.
                engine = null;
                // done must be written after result, error and nanos, since its volatile write
                // publishes them.
                done = true;
                LockSupport.unpark(waiter);
            }
        }
    }

    /**
     * {@code [updates, inline, calls, laneNanos, waitNanos]}.
     */
    public static long[] snapshot() {
        return new long[]{UPDATES.sum(), INLINE.sum(), CALLS.sum(), LANE_NANOS.sum(), WAIT_NANOS.sum()};
    }

    /**
     * One line for what happened since {@code before}, divided by {@code chunks} (at least 1).
     */
    public static String report(long[] before, long chunks) {
        long[] now = snapshot();
        // At least 1 chunk is used, so a count of 0 divides by 1 rather than 0.
        double c = Math.max(1, chunks);

        long updates = now[0] - before[0];

        return String.format(
            Locale.ROOT,
            "light layers at once: %d updates (%d with the block light on the light thread), %.1f block light calls per chunk;"
                + " lane %.3f ms per chunk, light thread waiting for it %.3f ms per chunk (%.2f ms per update)",
            updates,
            now[1] - before[1],
            (now[2] - before[2]) / c,
            (now[3] - before[3]) / 1e6 / c,
            (now[4] - before[4]) / 1e6 / c,
            updates == 0 ? 0.0 : ((now[4] - before[4]) / 1e6 / updates)
        );
    }

    /**
     * Whether this is on (or why not), and the totals so far.
     */
    public static List<String> statusLines() {
        var lines = new ArrayList<String>();

        lines.add(
            "light layers at once: " + (!ENABLED ? "off (-Dgeneratoraccelerator2.lightLayers=false)"
                : !LightConfig.parallelLayers() ? "off (light.toml parallelLayers)"
                    : Runtime.getRuntime().availableProcessors() <= 4 ? "off (four processor threads or fewer)"
                    : !HookTargets.allowed("light.layers") ? "off (another mod changes how light layers are updated)"
                    : "on")
        );

        long updates = UPDATES.sum();
        lines.add(String.format(
            Locale.ROOT,
            "  %,d updates on two threads, %,d with the block light on the light thread;"
                + " the light thread waited %.2f ms per update",
            updates,
            INLINE.sum(),
            updates == 0 ? 0.0 : (WAIT_NANOS.sum() / 1e6 / updates)
        ));

        return lines;
    }
}
