package dev.milemex.generatoraccelerator2.chunkload;

import dev.milemex.generatoraccelerator2.compat.chunky.ChunkyHolds;
import dev.milemex.generatoraccelerator2.fluid.StillWater;

import it.unimi.dsi.fastutil.longs.Long2LongLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.ChunkPos;

/**
 * The counters behind the {@code chunks} command: where the time goes between
 * a player step and chunks appearing.
 */
public final class ChunkLoadStats {

    private ChunkLoadStats() {}

    /** A latency: how many times, total time, worst. */
    public static final class Timer {
        private final LongAdder count = new LongAdder();
        private final LongAdder nanos = new LongAdder();
        private final AtomicLong max = new AtomicLong();

        public void record(long ns) {
            count.increment();
            nanos.add(ns);
            long m;
            // A compare-and-set loop keeps the maximum without a lock. The loop stops once the
            // stored value is at least ns, or once the set succeeds.
            while (ns > (m = max.get()) && !max.compareAndSet(m, ns)) {
                // a worse one arrived in between: try again against its number
            }
        }

        public long count() { return count.sum(); }
        public long totalNanos() { return nanos.sum(); }

        /**
         * The three fields are reset one after another, so a record running at the same time can
         * leave count, total and max slightly out of step.
         */
        void reset() { count.reset(); nanos.reset(); max.set(0); }

        String describe() {
            long n = count.sum();
            if (n == 0) {
                return "0";
            }
            // The average is computed in double so sub-millisecond means are not truncated by
            // integer division.
            return String.format(Locale.ROOT, "%,d, avg %s, max %s",
                    n, ms((nanos.sum() / (double) n)), ms(max.get()));
        }
    }

    // --- player tickets ---

    /** Tickets queued while no slot was free. */
    public static final LongAdder TICKETS_QUEUED = new LongAdder();
    /** How long a ticket waits for a slot. */
    public static final Timer SLOT_WAIT = new Timer();
    /** From getting a slot until the chunk is fully loaded. */
    public static final Timer TICKET_READY = new Timer();

    // --- reading chunks from disk ---

    /** Disk reads taken on the server thread. */
    public static final Timer DISK_LOAD = new Timer();
    /** Chunks unloaded, and how many of them were read back within the window. */
    public static final LongAdder UNLOADS = new LongAdder();
    public static final LongAdder RELOADS = new LongAdder();
    public static final LongAdder RELOAD_AGE_MS = new LongAdder();

    /** POI reads started together with the terrain read, and those the POI storage then took. */
    public static final LongAdder POI_PREFETCHED = new LongAdder();
    public static final LongAdder POI_PREFETCH_USED = new LongAdder();
    /** POI column reads the storage waited on, and the time spent blocked on the unfinished ones. */
    public static final LongAdder POI_READS = new LongAdder();
    public static final Timer POI_WAIT = new Timer();

    // --- the server thread ---

    /** Time of the chunk tasks run on the server thread. */
    public static final Timer MAIN_TASKS = new Timer();
    /** Ticks in which entities of loaded chunks were added, and the chunks. */
    public static final Timer ENTITY_ADDS = new Timer();
    public static final LongAdder ENTITY_CHUNKS = new LongAdder();
    /** Times the budget ran out before every waiting chunk's entities were added. */
    public static final LongAdder ENTITY_DEFERRED = new LongAdder();
    /** The postprocessing of chunks made ticking. */
    public static final Timer POST_PROCESS = new Timer();
    /** Fluid updates, and those of still water left out. */
    public static final LongAdder FLUID_TICKS = new LongAdder();
    public static final LongAdder FLUID_TICKS_SKIPPED = new LongAdder();

    // --- sending chunk packets ---

    /** Per packet on the server thread. */
    public static final Timer SEND = new Timer();
    /** One parallel encode batch. */
    public static final Timer PREPARE = new Timer();
    public static final LongAdder PREPARED = new LongAdder();
    public static final LongAdder PREPARED_USED = new LongAdder();
    /** Prepared data not used because the chunk changed meanwhile. */
    public static final LongAdder PREPARED_STALE = new LongAdder();

    // --- the client ---

    /** Applying chunk packets on the client render thread. */
    public static final Timer CLIENT_CHUNK = new Timer();

    /** One rebuild of visible sections. */
    public static final Timer GRAPH_REBUILD = new Timer();
    /** Blocks the camera moved while a section got shown. */
    public static final LongAdder GRAPH_SHOWN = new LongAdder();
    public static final LongAdder GRAPH_TRAVEL = new LongAdder();
    public static final AtomicLong GRAPH_TRAVEL_MAX = new AtomicLong();

    /**
     * Unlike Timer.record, this check-then-set is not atomic. A concurrent larger travel can be
     * overwritten by a smaller one.
     */
    public static void graphShown(long travel) {
        GRAPH_SHOWN.increment();
        GRAPH_TRAVEL.add(travel);
        if (travel > GRAPH_TRAVEL_MAX.get()) {
            GRAPH_TRAVEL_MAX.set(travel);
        }
    }

    /** Unloaded chunks per level: a reload is only interesting in short order. */
    private static final long RELOAD_WINDOW_MS = 60_000;
    /**
     * Each level keeps at most 65,536 unloaded positions. The oldest unload is dropped first,
     * because putAndMoveToLast keeps insertion order by latest unload.
     */
    private static final int UNLOAD_MEMORY = 1 << 16;
    /**
     * Keyed by identity of the level object, so two levels never share a map even if they compare
     * equal.
     */
    private static final Map<Object, Long2LongLinkedOpenHashMap> UNLOADED =
            new IdentityHashMap<>();
    /** Start of the counted period; reset together with the numbers. */
    private static volatile long since = System.nanoTime();

    /**
     * Synchronized because the per-level maps are not thread-safe and are also touched by
     * loadedFromDisk and reset.
     */
    public static synchronized void unloaded(Object level, ChunkPos pos) {
        UNLOADS.increment();
        Long2LongLinkedOpenHashMap map = UNLOADED.computeIfAbsent(level, l -> new Long2LongLinkedOpenHashMap());
        map.putAndMoveToLast(pos.pack(), System.currentTimeMillis());
        if (map.size() > UNLOAD_MEMORY) {
            map.removeFirstLong();
        }
    }

    public static synchronized void serverStopped() {
        UNLOADED.clear();
    }

    public static synchronized void loadedFromDisk(Object level, ChunkPos pos) {
        Long2LongLinkedOpenHashMap map = UNLOADED.get(level);
        if (map == null) {
            return;
        }
        // remove returns the map's default return value, 0, when the position is absent. 0 is
        // treated as no recorded unload.
        long at = map.remove(pos.pack());
        if (at == 0) {
            return;
        }
        long age = System.currentTimeMillis() - at;
        // Only reloads within 60 s count. For example, an unload at t and a read at t+45 s adds 1
        // reload and 45,000 ms of age.
        if (age <= RELOAD_WINDOW_MS) {
            RELOADS.increment();
            RELOAD_AGE_MS.add(age);
        }
    }

    public static synchronized void reset() {
        for (Timer t : List.of(SLOT_WAIT, TICKET_READY, DISK_LOAD, MAIN_TASKS, ENTITY_ADDS, POST_PROCESS,
                SEND, PREPARE, CLIENT_CHUNK, GRAPH_REBUILD, POI_WAIT)) {
            t.reset();
        }
        for (LongAdder a : List.of(TICKETS_QUEUED, UNLOADS, RELOADS, RELOAD_AGE_MS,
                ENTITY_CHUNKS, ENTITY_DEFERRED, FLUID_TICKS, FLUID_TICKS_SKIPPED,
                PREPARED, PREPARED_USED, PREPARED_STALE, GRAPH_SHOWN, GRAPH_TRAVEL,
                POI_PREFETCHED, POI_PREFETCH_USED, POI_READS)) {
            a.reset();
        }
        GRAPH_TRAVEL_MAX.set(0);
        ChunkyHolds.resetCounts();
        PresentChunks.ANSWERED.reset();
        UNLOADED.clear();
        since = System.nanoTime();
    }

    /**
     * The command's lines. {@code window} and {@code inFlight} are the window
     * of the level's chunk map and the tickets still loading there
     * (-1 where they could not be read; see the command).
     */
    public static List<String> lines(int window, int inFlight) {
        // Clamped to at least 1 ms so per-second rates never divide by zero right after a reset.
        double seconds = Math.max(0.001, (System.nanoTime() - since) / 1e9);
        List<String> out = new ArrayList<>();
        out.add(String.format(Locale.ROOT, "over the last %.0f s:", seconds));

        out.add("player tickets: window " + window + " (vanilla 4)"
                + (inFlight >= 0 ? ", loading now " + inFlight : "")
                + ", queued " + String.format(Locale.ROOT, "%,d", TICKETS_QUEUED.sum())
                + "; wait for a slot " + SLOT_WAIT.describe()
                + "; slot to fully loaded " + TICKET_READY.describe());

        out.add("chunks read from disk on the server thread: " + DISK_LOAD.describe()
                + "; unloaded " + String.format(Locale.ROOT, "%,d", UNLOADS.sum())
                + ", read back within 60 s of their unload "
                + String.format(Locale.ROOT, "%,d", RELOADS.sum())
                + (RELOADS.sum() > 0
                        ? String.format(Locale.ROOT, " (%.1f s after it on average)",
                                RELOAD_AGE_MS.sum() / 1000.0 / RELOADS.sum())
                        : ""));

        out.add("points of interest read: " + String.format(Locale.ROOT, "%,d", POI_READS.sum())
                + ", waited on " + POI_WAIT.describe()
                + "; read with the terrain " + String.format(Locale.ROOT, "%,d", POI_PREFETCHED.sum())
                + " (used " + String.format(Locale.ROOT, "%,d", POI_PREFETCH_USED.sum()) + ")");

        String holds = ChunkyHolds.report();
        if (holds != null) {
            out.add(holds);
        }
        long present = PresentChunks.ANSWERED.sum();
        if (present > 0) {
            out.add(String.format(Locale.ROOT,
                    "chunks other threads asked of the server level, answered at once instead of by the server thread: %,d",
                    present));
        }

        // The total nanoseconds divided by elapsed seconds gives server-thread time per second,
        // e.g. 2.5e9 ns over 100 s prints 25 ms.
        out.add(String.format(Locale.ROOT, "server thread on chunk tasks: %s per second (%s)",
                ms(MAIN_TASKS.totalNanos() / seconds), MAIN_TASKS.describe()));
        out.add("entities of loaded chunks added: "
                + String.format(Locale.ROOT, "%,d", ENTITY_CHUNKS.sum()) + " chunks; ticks with additions "
                + ENTITY_ADDS.describe()
                + "; left for the next tick " + String.format(Locale.ROOT, "%,d", ENTITY_DEFERRED.sum()) + " times"
                + " (budget " + ChunkLoadConfig.entityLoadBudgetNanos() / 1_000_000 + " ms)");

        long fluidTicks = FLUID_TICKS.sum();
        long skipped = FLUID_TICKS_SKIPPED.sum();
        out.add("chunks made ticking, post-processing on the server thread: " + POST_PROCESS.describe()
                + "; fluid updates "
                + String.format(Locale.ROOT, "%,d, of them still water left out %,d (%s)",
                        fluidTicks, skipped, percent(skipped, fluidTicks))
                + (StillWater.postProcessSkipOn() ? "" : " (skip off)"));

        out.add("chunk packets: " + SEND.describe() + " each on the server thread, "
                + String.format(Locale.ROOT, "%.1f", SEND.count() / seconds) + " per second"
                + "; block data encoded ahead "
                + String.format(Locale.ROOT, "%,d", PREPARED.sum())
                + " (used " + String.format(Locale.ROOT, "%,d", PREPARED_USED.sum())
                + ", changed meanwhile " + PREPARED_STALE.sum() + "), batches " + PREPARE.describe());

        if (CLIENT_CHUNK.count() > 0) {
            out.add("client: chunk packets applied on the render thread " + CLIENT_CHUNK.describe());
        }
        long shown = GRAPH_SHOWN.sum();
        if (GRAPH_REBUILD.count() > 0) {
            out.add("client: visible sections rebuilt " + GRAPH_REBUILD.describe()
                    + "; camera moved until shown "
                    + (shown > 0 ? String.format(Locale.ROOT, "avg %.0f, max %d blocks",
                            GRAPH_TRAVEL.sum() / (double) shown, GRAPH_TRAVEL_MAX.get()) : "-"));
        }
        return out;
    }

    private static String percent(long part, long whole) {
        return whole > 0 ? String.format(Locale.ROOT, "%.1f%%", 100.0 * part / whole) : "-";
    }

    /**
     * Values of 10 ms and above print whole milliseconds; smaller ones print two decimals, e.g.
     * 1.234 ms.
     */
    private static String ms(double nanos) {
        double ms = nanos / 1e6;
        return ms >= 10 ? String.format(Locale.ROOT, "%.0f ms", ms) : String.format(Locale.ROOT, "%.2f ms", ms);
    }
}
