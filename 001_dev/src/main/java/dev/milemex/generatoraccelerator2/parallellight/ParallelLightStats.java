package dev.milemex.generatoraccelerator2.parallellight;

/** Lifetime counters of parallel light, reported through {@link ParallelLight#statusLines()} and the reports below. */
public final class ParallelLightStats {

    private ParallelLightStats() {
    }

    // Package visible counters.
    static final java.util.concurrent.atomic.LongAdder PARALLEL_BATCHES = new java.util.concurrent.atomic.LongAdder();

    // Batches the light thread propagated alone.
    static final java.util.concurrent.atomic.LongAdder SERIAL_BATCHES = new java.util.concurrent.atomic.LongAdder();

    /** Large batches that ran on the light thread alone because no helper was free. */
    static final java.util.concurrent.atomic.LongAdder NO_HELPER = new java.util.concurrent.atomic.LongAdder();

    /** Large batches not split because the light thread was not busy. */
    static final java.util.concurrent.atomic.LongAdder KEEPING_UP = new java.util.concurrent.atomic.LongAdder();
    static final java.util.concurrent.atomic.LongAdder WORKERS = new java.util.concurrent.atomic.LongAdder();
    static final java.util.concurrent.atomic.LongAdder QUEUED = new java.util.concurrent.atomic.LongAdder();
    static final java.util.concurrent.atomic.LongAdder PROCESSED = new java.util.concurrent.atomic.LongAdder();
    static final java.util.concurrent.atomic.LongAdder SENT = new java.util.concurrent.atomic.LongAdder();
    static final java.util.concurrent.atomic.LongAdder NANOS = new java.util.concurrent.atomic.LongAdder();

    /** Optional listener, set from outside this class. */
    public static volatile java.util.function.Consumer<String> TRACK;

    static final java.util.concurrent.atomic.LongAdder START_NANOS = new java.util.concurrent.atomic.LongAdder();
    static final java.util.concurrent.atomic.LongAdder WORK_NANOS = new java.util.concurrent.atomic.LongAdder();
    static final java.util.concurrent.atomic.LongAdder WAIT_NANOS = new java.util.concurrent.atomic.LongAdder();
    static final java.util.concurrent.atomic.LongAdder IMBALANCE = new java.util.concurrent.atomic.LongAdder();

    /** Time and count of all light update batches recorded through {@link #batch}. */
    static final java.util.concurrent.atomic.LongAdder BATCH_NANOS = new java.util.concurrent.atomic.LongAdder();
    static final java.util.concurrent.atomic.LongAdder BATCHES = new java.util.concurrent.atomic.LongAdder();

    /** Whole light updates: count, time and tasks. */
    static final java.util.concurrent.atomic.LongAdder RUNS = new java.util.concurrent.atomic.LongAdder();
    static final java.util.concurrent.atomic.LongAdder RUN_NANOS = new java.util.concurrent.atomic.LongAdder();
    static final java.util.concurrent.atomic.LongAdder RUN_TASKS = new java.util.concurrent.atomic.LongAdder();

    /** Time the light thread spent idle between two whole updates. */
    static final java.util.concurrent.atomic.LongAdder RUN_GAP_NANOS = new java.util.concurrent.atomic.LongAdder();

    /** Records one light update batch and its time. */
    public static void batch(final long nanos) {
        BATCH_NANOS.add(nanos);
        BATCHES.increment();
    }

    static final java.util.concurrent.atomic.AtomicLong RUN_MAX_NANOS = new java.util.concurrent.atomic.AtomicLong();

    // Records one whole light update: its time, task count, idle gap before it and CPU time.
    public static void run(final long nanos, final int tasks, final long gapNanos, final long cpuNanos) {
        RUN_CPU_NANOS.add(cpuNanos);

        RUNS.increment();
        RUN_NANOS.add(nanos);
        RUN_TASKS.add(tasks);
        RUN_GAP_NANOS.add(gapNanos);
        RUN_MAX_NANOS.accumulateAndGet(nanos, Math::max);
    }

    public static long[] runs() {
        return new long[] { RUNS.sum(), RUN_NANOS.sum(), RUN_TASKS.sum(), RUN_GAP_NANOS.sum() };
    }

    // Parts of a batch, indexes into PARTS.
    public static final int CHECKS = 0;
    public static final int DECREASES = 1;
    public static final int INCREASES = 2;
    public static final int OFFLOAD = 3;
    public static final int SPLIT = 4;
    public static final int END = 5;

    /**
     * The order must match the CHECKS to END indexes above, which are used as offsets into this
     * array.
     */
    private static final String[] PARTS = {"node checks", "decreases", "increases", "increases elsewhere (GPU)",
            "split", "end of batch"};

    /** Light thread nanoseconds per layer (0 = block, 1 = sky) and part. */
    private static final java.util.concurrent.atomic.LongAdder[] PART_NANOS = new java.util.concurrent.atomic.LongAdder[PARTS.length * 2];

    static {
        for (int i = 0; i < PART_NANOS.length; ++i) {
            PART_NANOS[i] = new java.util.concurrent.atomic.LongAdder();
        }
    }

    private static final java.util.concurrent.atomic.LongAdder[] LAYER_BATCHES = {new java.util.concurrent.atomic.LongAdder(),
            new java.util.concurrent.atomic.LongAdder()};
    private static final java.util.concurrent.atomic.LongAdder[] LAYER_QUEUED = {new java.util.concurrent.atomic.LongAdder(),
            new java.util.concurrent.atomic.LongAdder()};
    static final java.util.concurrent.atomic.LongAdder RUN_CPU_NANOS = new java.util.concurrent.atomic.LongAdder();

    /** Entries queued in, and processed by, batches the light thread ran alone. */
    static final java.util.concurrent.atomic.LongAdder SERIAL_QUEUED = new java.util.concurrent.atomic.LongAdder();
    static final java.util.concurrent.atomic.LongAdder SERIAL_PROCESSED = new java.util.concurrent.atomic.LongAdder();

    static void part(final int layer, final int part, final long nanos) {
        PART_NANOS[layer * PARTS.length + part].add(nanos);
    }

    static void queued(final int layer, final int entries) {
        LAYER_BATCHES[layer].increment();
        LAYER_QUEUED[layer].add(entries);
    }

    /**
     * Cumulative per-part nanoseconds, then block and sky batches and queued entries, then whole-update CPU
     * nanoseconds ({@link #RUN_CPU_NANOS}).
     */
    public static long[] parts() {
        // The five extra slots after the parts are block batches, block queued, sky batches, sky
        // queued and whole-update CPU time; partsReport reads them at these offsets.
        final long[] snapshot = new long[PART_NANOS.length + 5];

        for (int i = 0; i < PART_NANOS.length; ++i) {
            snapshot[i] = PART_NANOS[i].sum();
        }

        final int n = PART_NANOS.length;

        snapshot[n] = LAYER_BATCHES[0].sum();
        snapshot[n + 1] = LAYER_QUEUED[0].sum();
        snapshot[n + 2] = LAYER_BATCHES[1].sum();
        snapshot[n + 3] = LAYER_QUEUED[1].sum();
        snapshot[n + 4] = RUN_CPU_NANOS.sum();
        return snapshot;
    }

    /** One-liner from a {@link #parts()} delta and a chunk count: light batch costs per chunk. */
    public static String partsReport(final long[] before, final long chunks) {
        final long[] now = parts();
        // The chunk count is floored at 1, which avoids a division by zero when no chunks were
        // made.
        final double c = Math.max(1L, chunks);
        final int n = PART_NANOS.length;
        final StringBuilder line = new StringBuilder("light batches per chunk:");

        // Sky is reported first, then block; the layer index is used for both the part and batch
        // offsets.
        for (int sky = 1; sky >= 0; --sky) {
            line.append(String.format(java.util.Locale.ROOT, " %s %.2f batches, %.0f entries queued;",
                    sky == 1 ? "sky" : "block", (now[n + sky * 2] - before[n + sky * 2]) / c,
                    (now[n + 1 + sky * 2] - before[n + 1 + sky * 2]) / c));

            for (int part = 0; part < PARTS.length; ++part) {
                final long delta = now[sky * PARTS.length + part] - before[sky * PARTS.length + part];

                if (delta > 0) {
                    line.append(String.format(java.util.Locale.ROOT, " %s %.3f ms,", PARTS[part], delta / 1e6 / c));
                }
            }

            // Drops the trailing comma, or the semicolon after the header if no part had any time,
            // before the semicolon that ends the layer.
            line.setLength(line.length() - 1);
            line.append(';');
        }

        line.append(String.format(java.util.Locale.ROOT, " light thread CPU in whole updates %.3f ms", (now[n + 4]
                - before[n + 4]) / 1e6 / c));
        return line.toString();
    }

    /** Cumulative propagation counters: parallel batches, serial batches, queued and processed entries of split
     * batches, wait nanoseconds, serial queued, serial processed. */
    public static long[] propagationSnapshot() {
        return new long[] {PARALLEL_BATCHES.sum(), SERIAL_BATCHES.sum(), QUEUED.sum(), PROCESSED.sum(),
                WAIT_NANOS.sum(), SERIAL_QUEUED.sum(), SERIAL_PROCESSED.sum()};
    }

    /** Longest whole update since the last call, which resets it. */
    public static long takeRunMax() {
        // getAndSet reads and resets in one step, so a maximum recorded at the same time is not
        // lost.
        return RUN_MAX_NANOS.getAndSet(0L);
    }

    /** Total time of all recorded light update batches. */
    public static long batchNanos() {
        return BATCH_NANOS.sum();
    }

    /** Light thread nanoseconds spent handing out, propagating, and waiting for the helpers of one batch. */
    static void timing(final long start, final long work, final long wait) {
        START_NANOS.add(start);
        WORK_NANOS.add(work);
        WAIT_NANOS.add(wait);
    }

    /** Busiest thread's share of a batch's time, in per-mille of an even split. */
    static void balance(final long maxShare, final long total, final int workers) {
        if (total > 0) {
            // Example: the busiest of 4 threads takes 40 of 100 ns, so 40 * 1000 * 4 / 100 = 1600,
            // which is 1.6x an even share.
            IMBALANCE.add(maxShare * 1000L * workers / total);
        }
    }

    static void parallel(final int workers, final long queued, final long processed, final long sent,
            final long nanos) {
        PARALLEL_BATCHES.increment();
        WORKERS.add(workers);
        QUEUED.add(queued);
        PROCESSED.add(processed);
        SENT.add(sent);
        NANOS.add(nanos);
    }

    /** Zeroes every counter. */
    public static void reset() {
        // RUN_MAX_NANOS, an AtomicLong, and the per-layer arrays are reset separately below; a new
        // LongAdder must be added to this list to be zeroed.
        for (final java.util.concurrent.atomic.LongAdder adder : new java.util.concurrent.atomic.LongAdder[] {PARALLEL_BATCHES,
                SERIAL_BATCHES, NO_HELPER, KEEPING_UP, WORKERS, QUEUED, PROCESSED, SENT, NANOS,
                START_NANOS, WORK_NANOS, WAIT_NANOS, IMBALANCE, BATCH_NANOS, BATCHES, RUNS, RUN_NANOS,
                RUN_TASKS, RUN_GAP_NANOS, SERIAL_QUEUED, SERIAL_PROCESSED, RUN_CPU_NANOS}) {
            adder.reset();
        }

        for (final java.util.concurrent.atomic.LongAdder adder : PART_NANOS) {
            adder.reset();
        }

        for (int layer = 0; layer < 2; ++layer) {
            LAYER_BATCHES[layer].reset();
            LAYER_QUEUED[layer].reset();
        }

        RUN_MAX_NANOS.set(0L);
    }

    static java.util.List<String> lines() {
        final java.util.List<String> out = new java.util.ArrayList<>();
        final long batches = PARALLEL_BATCHES.sum();

        out.add(String.format(java.util.Locale.ROOT, "parallel light: %d batches split (%.1f threads on average), "
                + "%d on the light thread alone (%d large ones while it kept up, %d with no helper free)", batches,
            batches == 0 ? 0.0D : (double) WORKERS.sum() / batches, SERIAL_BATCHES.sum(), KEEPING_UP.sum(),
            NO_HELPER.sum()));

        final long processed = PROCESSED.sum();

        out.add(String.format(java.util.Locale.ROOT, "  split batches: %d queued entries, %d processed, %.1f%% of "
                + "them handed to another thread, %.1f ms", QUEUED.sum(), processed, processed == 0 ? 0.0D
                        : 100.0D * SENT.sum() / processed, NANOS.sum() / 1e6));

        out.add(String.format(java.util.Locale.ROOT, "  all light update batches: %d, %.1f ms on the light threads",
                BATCHES.sum(), BATCH_NANOS.sum() / 1e6));

        final long runs = RUNS.sum();

        out.add(String.format(java.util.Locale.ROOT, "  whole light updates (tasks, propagation, tasks): %d,"
                + " %.2f ms and %.1f tasks each on average, %.2f ms idle between them", runs, runs == 0 ? 0.0D
                        : RUN_NANOS.sum() / 1e6 / runs, runs == 0 ? 0.0D : (double) RUN_TASKS.sum() / runs,
            runs == 0 ? 0.0D : RUN_GAP_NANOS.sum() / 1e6 / runs));

        out.add(String.format(java.util.Locale.ROOT, "  split batches on the light thread: %.1f ms handing out,"
                + " %.1f ms propagating, %.1f ms waiting for helpers; busiest thread took %.2fx an even share",
            START_NANOS.sum() / 1e6, WORK_NANOS.sum() / 1e6, WAIT_NANOS.sum() / 1e6, batches == 0 ? 0.0D
                    : IMBALANCE.sum() / 1000.0D / batches));

        return out;
    }
}
