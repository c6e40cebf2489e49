package dev.milemex.generatoraccelerator2.scheduling;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.LockSupport;

/**
 * Detects windows where the whole JVM stopped, such as garbage-collection safepoints.
 * A high-priority watch thread parks for a fixed step and totals how late it wakes; {@link Wait}
 * extends its deadline by the stalls observed while it is pending, so a stopped JVM does not
 * eat a caller's timeout.
 */
public final class JvmStalls {
    /** The watch thread's poll period. */
    private static final long STEP_NS = 10_000_000L;
    /** Wake lateness above this counts as a stall; smaller lateness is treated as normal jitter. */
    private static final long SLACK_NS = 25_000_000L;

    /**
     * How long after its last wake the watch thread still counts as current, and the extra time granted
     * to an expired {@link Wait} while it is not.
     */
    private static final long CATCH_UP_NS = 35_000_000L;
    /** Maximum number of catch-up grants per {@link Wait}. */
    private static final int MAX_CATCH_UPS = 4;

    private static final AtomicLong TOTAL = new AtomicLong();
    private static volatile long lastWake;
    private static volatile boolean started;
    /** Waits still running past their original wall-clock deadline, counted once per wait. */
    public static final LongAdder STRETCHED = new LongAdder();

    private JvmStalls() {
    }

    /** Total nanoseconds of stall the watch thread has observed since it started. */
    public static long total() {
        return TOTAL.get();
    }

    /** Whether the watch thread woke within {@link #CATCH_UP_NS}. Always true before it is started. */
    public static boolean current() {
        return !started || System.nanoTime() - lastWake <= CATCH_UP_NS;
    }

    /** Starts the watch thread once; a daemon at maximum priority. */
    private static void start() {
        // Double-checked start; started is volatile, so the unsynchronized first check is sound.
        if (started) {
            return;
        }
        synchronized (JvmStalls.class) {
            if (started) {
                return;
            }
            // lastWake is set before the thread runs so current() is true right after start.
            lastWake = System.nanoTime();
            final Thread t = new Thread(JvmStalls::watch, "GA2 stall watch");
            t.setDaemon(true);
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
            // Flag set after start so current() uses the !started shortcut until the thread
            // exists.
            started = true;
        }
    }

    private static void watch() {
        long before = System.nanoTime();
        while (true) {
            LockSupport.parkNanos(STEP_NS);
            final long now = System.nanoTime();
            // Lateness beyond the 10ms step; only over 25ms is it added, e.g. waking 50ms after
            // park adds 40ms.
            final long late = now - before - STEP_NS;
            if (late > SLACK_NS) {
                TOTAL.addAndGet(late);
            }
            lastWake = now;
            before = now;
        }
    }

    /**
     * A wall-clock deadline that extends itself by the JVM stalls observed after it was created.
     */
    public static final class Wait {
        private final long start;
        private final long end;
        /** Catch-up grants issued while the watch thread was not current. */
        private int catchUps;
        /** Deadline passed while still held, counted once per wait. */
        private boolean stretched;

        public Wait(final long nanos) {
            start();
            // Baseline of stalls already observed; only later stalls extend this wait.
            this.start = total();
            this.end = System.nanoTime() + nanos;
        }

        /** Nanoseconds until the stall-extended deadline, 0 when expired. An expired wait gets up to
         *  {@link #MAX_CATCH_UPS} grants of {@link #CATCH_UP_NS} while the watch thread is not current. */
        public long left() {
            final boolean current = JvmStalls.current();
            final long now = System.nanoTime();
            // Deadline grows by every stall recorded since construction.
            long left = end + (total() - start) - now;
            // A stalled or starved watch thread may not have recorded the stall yet, so an expired
            // wait gets up to four 35ms grants.
            if (left <= 0 && !current && catchUps < MAX_CATCH_UPS) {
                catchUps++;
                left = CATCH_UP_NS;
            }
            if (left <= 0) {
                return 0;
            }
            // Counted once, the first time the wait is seen alive past its original wall-clock
            // end.
            if (!stretched && now - end >= 0) {
                stretched = true;
                STRETCHED.increment();
            }
            return left;
        }
    }
}
