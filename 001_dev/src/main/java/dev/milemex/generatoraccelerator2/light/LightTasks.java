/*
 * Decides whether light tasks bypass vanilla's sorter, and measures them. A caller marks the kind
 * of the next task on its thread with kind; queued wraps the task in Timed under a slot built from
 * that kind and the enum type; taken records the wait when the task is picked up; Timed.run
 * records latency and run time. All figures go into shared LongAdders, read as totals by
 * statusLines or as a snapshot array that report compares with an earlier snapshot, per chunk.
 */
package dev.milemex.generatoraccelerator2.light;

import com.mojang.datafixers.util.Pair;

import dev.milemex.generatoraccelerator2.compat.HookTargets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * Whether light tasks go straight to the light thread instead of through vanilla's sorter, and
 * counts and timings of the tasks queued, per kind and priority.
 */
public final class LightTasks {
    private LightTasks() {}

    /**
     * Only the exact property value "false" disables direct tasks, and it is read once at class
     * load.
     */
    public static final boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.directLightTasks"));

    public static final int BATCH = 1000;

    public static boolean on() {
        // Unlike ENABLED, the config and hook check are read on every call.
        return ENABLED && LightConfig.directTasks() && HookTargets.allowed("light.tasks");
    }

    public static final int CHECK_BLOCK = 0;
    public static final int SECTION_STATUS = 1;
    public static final int LIGHT_SOURCES = 2;
    public static final int LIGHT_ENABLED = 3;
    public static final int SECTION_DATA = 4;
    public static final int RETAIN_DATA = 5;
    public static final int CHUNK_STATUS = 6;
    public static final int INITIALIZE_LIGHT = 7;
    public static final int LIGHT_CHUNK = 8;
    public static final int PENDING = 9;
    public static final int OTHER = 10;

    /**
     * Indexed by the kind constants above, so the order must match them; twice its length gives
     * the number of counter slots.
     */
    private static final String[] KINDS = {
        "block changes",
        "section status",
        "light sources",
        "light enabled",
        "section data",
        "retain data",
        "chunk status",
        "initialize light",
        "light chunk",
        "pending tasks",
        "other"
    };

    /** Kind of the next task queued on this thread; OTHER until something marks it. */
    private static final ThreadLocal<int[]> KIND = ThreadLocal.withInitial(() -> new int[] {OTHER});

    /**
     * Indexed by kind * 2 + type ordinal, 22 slots each: tasks run, nanoseconds running, and
     * nanoseconds from queued to run start.
     */
    private static final LongAdder[] COUNT = adders();
    private static final LongAdder[] NANOS = adders();
    private static final LongAdder[] LATENCY = adders();
    private static final LongAdder QUEUED = new LongAdder();
    private static final LongAdder WAITED = new LongAdder();
    private static final LongAdder WAIT_NANOS = new LongAdder();
    /**
     * Longest wait since the last snapshot call, which resets it.
     */
    private static final AtomicLong WAIT_MAX = new AtomicLong();

    private static LongAdder[] adders() {
        LongAdder[] a = new LongAdder[KINDS.length * 2];
        for (int i = 0; i < a.length; i++) {
            a[i] = new LongAdder();
        }
        return a;
    }

    /** Marks the task to queue next; it stays until the next one. */
    public static void kind(int kind) {
        // The int[] holder lets the kind change without calling set on the ThreadLocal.
        KIND.get()[0] = kind;
    }

    /** Counts one task and wraps it to count and time its run on the light thread too. */
    public static Pair<Object, Runnable> queued(Object type, Runnable task) {
        QUEUED.increment();
        // type must be an enum whose ordinal is 0 or 1 for the slot to stay in its kind's pair;
        // e.g. LIGHT_SOURCES (2) with ordinal 1 gives slot 5.
        int slot = KIND.get()[0] * 2 + ((Enum<?>) type).ordinal();
        return Pair.of(type, new Timed(slot, System.nanoTime(), task));
    }

    /** Records how long a task waited between being queued and being taken. */
    public static void taken(Pair<?, Runnable> entry, long now) {
        // Only entries wrapped by queued carry a queue time; other entries are ignored.
        if (entry.getSecond() instanceof Timed t) {
            long w = now - t.queued;
            WAITED.increment();
            WAIT_NANOS.add(w);
            // accumulateAndGet with max keeps the largest wait even under concurrent updates.
            WAIT_MAX.accumulateAndGet(w, Math::max);
        }
    }

    private static final class Timed implements Runnable {
        final int slot;
        final long queued;
        final Runnable task;

        Timed(int slot, long queued, Runnable task) {
            this.slot = slot;
            this.queued = queued;
            this.task = task;
        }

        @Override
        public void run() {
            long t0 = System.nanoTime();
            // Taken as the run starts, so it covers the time from queued to run but not the run
            // itself.
            LATENCY[slot].add(t0 - queued);
            try {
                task.run();
            } finally {
                // In finally, so a task that throws is still counted and timed.
                NANOS[slot].add(System.nanoTime() - t0);
                COUNT[slot].increment();
            }
        }

        @Override
        public String toString() {
            // Delegates so the wrapper prints as the task it wraps.
            return task.toString();
        }
    }

    /** Queued, waited, wait sum and wait max, then per kind and pre/post: count, nanoseconds on the
     * light thread, nanoseconds from {@link #queued(Object, Runnable)} to the run. */
    public static long[] snapshot() {
        // 4 header values plus 3 per slot: 4 + 22 * 3 = 70 longs.
        long[] s = new long[4 + COUNT.length * 3];
        s[0] = QUEUED.sum();
        s[1] = WAITED.sum();
        s[2] = WAIT_NANOS.sum();
        // Unlike the cumulative sums, the max is reset here, so it covers only the time since the
        // previous snapshot call.
        s[3] = WAIT_MAX.getAndSet(0);
        for (int i = 0; i < COUNT.length; i++) {
            s[4 + i * 3] = COUNT[i].sum();
            s[5 + i * 3] = NANOS[i].sum();
            s[6 + i * 3] = LATENCY[i].sum();
        }
        return s;
    }

    /** Since {@code before}, per chunk. */
    public static String report(long[] before, long chunks) {
        long[] now = snapshot();
        // At least 1, so a chunk count of zero does not divide by zero.
        double c = Math.max(1, chunks);
        long waited = now[1] - before[1];
        StringBuilder b = new StringBuilder(String.format(
                Locale.ROOT,
                "light tasks: %.1f queued per chunk, %.2f ms on average before their update (longest %.1f); per chunk (tasks,"
                        + " light thread ms, ms from queued to run):",
                (now[0] - before[0]) / c, waited == 0 ? 0.0 : (now[2] - before[2]) / 1e6 / waited, now[3] / 1e6));
        for (int i = 0; i < COUNT.length; i++) {
            // Slot i's values start at 4 + i * 3; only slots with runs in the interval are
            // printed.
            long n = now[4 + i * 3] - before[4 + i * 3];
            if (n != 0) {
                // Labelled by kind i / 2 and "before" for even i; the third figure is divided by
                // n, the tasks run in the interval, not by chunks.
                b.append(String.format(
                        Locale.ROOT,
                        " %s %s %.2f, %.3f, %.1f;",
                        KINDS[i / 2],
                        i % 2 == 0 ? "before" : "after",
                        n / c,
                        (now[5 + i * 3] - before[5 + i * 3]) / 1e6 / c,
                        (now[6 + i * 3] - before[6 + i * 3]) / 1e6 / n));
            }
        }
        // Drops the last entry's trailing ';', or the header's ':' when no slot had runs.
        b.setLength(b.length() - 1);
        return b.toString();
    }

    /** Whether light tasks go straight to the light thread, with totals so far. */
    public static List<String> statusLines() {
        List<String> lines = new ArrayList<>();
        lines.add("light tasks: "
                + (!ENABLED
                        ? "through vanilla's sorter (-Dgeneratoraccelerator2.directLightTasks=false)"
                        : !LightConfig.directTasks()
                                ? "through vanilla's sorter (light.toml directTasks)"
                                : !HookTargets.allowed("light.tasks")
                                        ? "through vanilla's sorter (another mod changes how light tasks are queued)"
                                        : "straight to the light thread")
                + ", "
                + QUEUED.sum()
                + " queued so far");
        // Totals since class load, summed over every slot, with no baseline.
        long tasks = 0;
        long nanos = 0;
        for (int i = 0; i < COUNT.length; i++) {
            tasks += COUNT[i].sum();
            nanos += NANOS[i].sum();
        }
        // The average uses taken's counters, so it covers only entries that passed through taken.
        long waited = WAITED.sum();
        lines.add(String.format(
                Locale.ROOT,
                "  %,d run, %.1f ms on the light thread; %.2f ms on average from queued to their update",
                tasks,
                nanos / 1e6,
                waited == 0 ? 0.0 : WAIT_NANOS.sum() / 1e6 / waited));
        return lines;
    }
}
