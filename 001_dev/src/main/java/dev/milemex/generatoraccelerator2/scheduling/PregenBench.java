/*
 * Runs in-game benchmark commands that ticket chunks and report timing and CPU figures once those
 * chunks are generated. build() wires the command tree. start and probe each store a Run or Probe
 * in a static slot, and the first call of either registers onTick as a server tick listener. Each
 * tick, onTick polls the probe and then the run. A Run tracks every chunk with a per-index state
 * byte and tickets chunks in row order up to its in-flight cap; when all are done, finish() prints
 * deltas against counters captured in its constructor. ThreadCpu samples per-thread CPU every 20
 * ticks and folds it into named groups, while status and cancel read or clear the same run slot.
 */
package dev.milemex.generatoraccelerator2.scheduling;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.GeneratorAccelerator;
import dev.milemex.generatoraccelerator2.gpu.light.GpuLight;
import dev.milemex.generatoraccelerator2.light.LightLayers;
import dev.milemex.generatoraccelerator2.light.LightTasks;
import dev.milemex.generatoraccelerator2.parallellight.ParallelLightStats;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.LinkedHashMap;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;

/**
 * A self-driving throughput harness: generates a square of chunks around a center through the server's own generation
 * pipeline and measures chunk throughput and total process CPU. A streamed bench
 * (`/ga2 bench stream CX CZ R INFLIGHT`) keeps at most {@code INFLIGHT} chunks ticketed at any moment, and each
 * chunk's ticket is dropped the tick it completes, so the working set stays bounded.
 */
public final class PregenBench {

    private PregenBench() {}

    private static final Logger LOGGER = Ga2Log.get("Bench");

    /**
     * Shared by every bench run. Each removal uses the same type, position and distance as the
     * matching add, so it undoes exactly that ticket.
     */
    private static final TicketType TICKET = new TicketType(0L, 2);

    /**
     * The active run, or null. start refuses a second run while this is set, and onTick, cancel
     * and onServerStopped clear it.
     */
    private static Run current;
    /**
     * Set once onTick is registered, so later start or probe calls don't register it again.
     * onServerStopped leaves it set.
     */
    private static boolean listening;

    /** Forgets any run or probe left over from a stopped server. */
    public static void onServerStopped() {
        current = null;
        probe = null;
    }

    /**
     * pregen takes a radius of 0..128 and an optional ticking literal, and passes inFlight 0,
     * which Run treats as no cap. stream allows a radius of 0..512 plus an in-flight cap of
     * 1..65536. probe takes a count of 1..64 and a spacing of 1..512.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("bench")
                .then(Commands.literal("pregen")
                        .then(Commands.argument("chunkX", IntegerArgumentType.integer())
                                .then(Commands.argument("chunkZ", IntegerArgumentType.integer())
                                        .then(Commands.argument("radius", IntegerArgumentType.integer(0, 128))
                                                .executes(ctx -> start(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "chunkX"),
                                                        IntegerArgumentType.getInteger(ctx, "chunkZ"),
                                                        IntegerArgumentType.getInteger(ctx, "radius"), false, 0))
                                                .then(Commands.literal("ticking")
                                                        .executes(ctx -> start(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "chunkX"),
                                                                IntegerArgumentType.getInteger(ctx, "chunkZ"),
                                                                IntegerArgumentType.getInteger(ctx, "radius"), true, 0)))))))
                .then(Commands.literal("stream")
                        .then(Commands.argument("chunkX", IntegerArgumentType.integer())
                                .then(Commands.argument("chunkZ", IntegerArgumentType.integer())
                                        .then(Commands.argument("radius", IntegerArgumentType.integer(0, 512))
                                                .then(Commands.argument("inFlight", IntegerArgumentType.integer(1, 65536))
                                                        .executes(ctx -> start(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "chunkX"),
                                                                IntegerArgumentType.getInteger(ctx, "chunkZ"),
                                                                IntegerArgumentType.getInteger(ctx, "radius"), false,
                                                                IntegerArgumentType.getInteger(ctx, "inFlight"))))))))
                .then(ChunkHash.build())
                .then(Commands.literal("probe")
                        .then(Commands.argument("chunkX", IntegerArgumentType.integer())
                                .then(Commands.argument("chunkZ", IntegerArgumentType.integer())
                                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 64))
                                                .then(Commands.argument("spacing", IntegerArgumentType.integer(1, 512))
                                                        .executes(ctx -> probe(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "chunkX"),
                                                                IntegerArgumentType.getInteger(ctx, "chunkZ"),
                                                                IntegerArgumentType.getInteger(ctx, "count"),
                                                                IntegerArgumentType.getInteger(ctx, "spacing"))))))))
                .then(Commands.literal("status")
                        .executes(ctx -> status(ctx.getSource())))
                .then(Commands.literal("cancel")
                        .executes(ctx -> cancel(ctx.getSource())));
    }

    /**
     * Only one run may exist at a time. The total in the reply is side squared; for example,
     * radius 3 gives 7 x 7 = 49 chunks.
     */
    private static int start(CommandSourceStack source, int cx, int cz, int radius, boolean ticking, int inFlight) {
        if (current != null) {
            source.sendFailure(Component.literal("a bench run is already in progress (/ga2 bench status, /ga2 bench cancel)"));
            return 0;
        }
        if (!listening) {
            GeneratorAccelerator.addServerTickListener(PregenBench::onTick);
            listening = true;
        }
        var run = new Run(source, source.getLevel(), cx, cz, radius, ticking, inFlight);
        // Published before request() runs, so the next tick's onTick already sees this run.
        current = run;
        // A trace covering only this run's chunks.
        if (StepTrace.ENABLED) StepTrace.reset();
        // With inFlight 0 this tickets the whole square at once; with a cap it tickets only the
        // first inFlight chunks.
        run.request();
        send(source, String.format(Locale.ROOT, "bench: generating %d chunks around chunk %d,%d (%s)",
                run.total, cx, cz, inFlight > 0 ? "streamed, at most " + inFlight + " pending"
                : ticking ? "entity ticking" : "full, not ticking"));
        return 1;
    }

    /**
     * Elapsed time is measured from the Run constructor, not from the command.
     */
    private static int status(CommandSourceStack source) {
        var run = current;
        if (run == null) send(source, "bench: idle");
        else send(source, String.format(Locale.ROOT, "bench: %d/%d chunks after %.1f s", run.done, run.total,
                (System.nanoTime() - run.t0) / 1e9));
        return 1;
    }

    /**
     * Releases the tickets the run still holds and forgets it. A cancelled run never reaches
     * finish(), so it prints no report. With no run this silently returns 1.
     */
    private static int cancel(CommandSourceStack source) {
        var run = current;
        if (run != null) {
            run.removeAllTickets();
            current = null;
            send(source, "bench: cancelled");
        }
        return 1;
    }

    /**
     * A ticket type of its own, so probe tickets are added and removed apart from a bench run's
     * tickets.
     */
    private static final TicketType PROBE_TICKET = new TicketType(0L, 2);
    /**
     * Passed to both the add and the remove, so each removal matches its add.
     */
    private static final int PROBE_DISTANCE = 2;
    private static Probe probe;

    /**
     * Profiles {@code count} single-chunk tickets, one at a time, spaced {@code spacing} chunks apart along +X, and
     * reports how long each takes to be fully generated.
     */
    private static int probe(CommandSourceStack source, int cx, int cz, int count, int spacing) {
        // Only one probe at a time, independent of a bench run. Both can be active together, since
        // onTick polls each.
        if (probe != null) {
            source.sendFailure(Component.literal("a probe is already running"));
            return 0;
        }
        if (!listening) {
            GeneratorAccelerator.addServerTickListener(PregenBench::onTick);
            listening = true;
        }
        probe = new Probe(source, source.getLevel(), cx, cz, count, spacing);
        // next() moves index from -1 to 0, so the first probe is the chunk at cx,cz.
        probe.next();
        return 1;
    }

    /** Probes one chunk at a time; each chunk's ticket is dropped once it is loaded. */
    private static final class Probe {
        final CommandSourceStack source;
        final ServerLevel level;
        final int cx, cz, count, spacing;
        /**
         * Elapsed milliseconds for each probe, indexed by probe number. The summary sorts a copy
         * of this array.
         */
        final long[] millis;
        /**
         * Starts at -1 because next() increments before use.
         */
        int index = -1;
        ChunkPos pos;
        long t0;

        Probe(CommandSourceStack source, ServerLevel level, int cx, int cz, int count, int spacing) {
            this.source = source;
            this.level = level;
            this.cx = cx;
            this.cz = cz;
            this.count = count;
            this.spacing = spacing;
            this.millis = new long[count];
        }

        void next() {
            index++;
            // Probes walk along +X only. For example, cx = 10 and spacing 32 give x = 10, 42, 74,
            // and so on.
            pos = new ChunkPos(cx + index * spacing, cz);
            t0 = System.nanoTime();
            // t0 is taken before the ticket is added, so the time includes the ticket's own
            // processing.
            level.getChunkSource().addTicketWithRadius(PROBE_TICKET, pos, PROBE_DISTANCE);
        }

        /** Returns true once all probes are done. */
        boolean poll() {
            // Called once per tick, so a measured time only resolves to the interval between
            // polls.
            if (level.getChunkSource().getChunkNow(pos.x(), pos.z()) == null) return false;
            millis[index] = (System.nanoTime() - t0) / 1_000_000L;
            // The ticket is dropped before next() adds the following one, so at most one probe
            // ticket exists at any moment.
            level.getChunkSource().removeTicketWithRadius(PROBE_TICKET, pos, PROBE_DISTANCE);
            send(source, String.format(Locale.ROOT, "probe %d/%d: chunk %d,%d full after %d ms",
                    index + 1, count, pos.x(), pos.z(), millis[index]));
            if (index + 1 >= count) {
                // With count 4 the sorted copy's index 2 is the upper of the two middle values,
                // and that is reported as the median. The maximum is the last entry.
                long[] sorted = millis.clone();
                java.util.Arrays.sort(sorted);
                send(source, String.format(Locale.ROOT, "probe: %d chunks, median %d ms, max %d ms (step lane %s)",
                        count, sorted[sorted.length / 2], sorted[sorted.length - 1], StepLane.ENABLED ? "on" : "off"));
                return true;
            }
            next();
            return false;
        }
    }

    /**
     * current is cleared before finish() prints, so status already reports idle and a new run can
     * be started.
     */
    private static void onTick(MinecraftServer server) {
        var p = probe;
        if (p != null && p.poll()) probe = null;
        var run = current;
        if (run == null) return;
        if (run.poll()) {
            current = null;
            run.finish();
        }
    }

    /**
     * The reply goes only to the command source (false means it is not broadcast) and is also
     * written to the log.
     */
    private static void send(CommandSourceStack source, String line) {
        source.sendSuccess(() -> Component.literal(line), false);
        LOGGER.info(line);
    }

    private static final class Run {
        final CommandSourceStack source;
        final ServerLevel level;
        /**
         * side = 2 * radius + 1 and total = side * side. inFlight 0 means no cap.
         */
        final int cx, cz, radius, side, distance, total, inFlight;
        /** 0 untouched, 1 ticketed, 2 done (and, when streaming, released). */
        final byte[] state;
        /**
         * next is the first index not yet ticketed. pending counts ticketed chunks not yet done.
         * lastReported holds the whole seconds of the last progress log line.
         */
        int next, pending, done, lastReported;
        /**
         * Baselines taken in the constructor; finish() subtracts them so the report covers only
         * this run.
         */
        final long t0, cpu0, jit0, gc0, surface0, features0, starts0, lightBatches0;
        final long[] lightRuns0, lightParts0, lightTasks0, lightLayers0, gpuLight0;
        final double[] locks0;
        final ThreadCpu threads = new ThreadCpu();
        /**
         * Counts polls; every 20th triggers a thread CPU sample.
         */
        int ticks;

        Run(CommandSourceStack source, ServerLevel level, int cx, int cz, int radius, boolean ticking, int inFlight) {
            this.source = source;
            this.level = level;
            this.cx = cx;
            this.cz = cz;
            this.radius = radius;
            this.side = 2 * radius + 1;
            // Ticket radius 2 makes the chunk entity ticking; 0 only loads it in full.
            this.distance = ticking ? 2 : 0;
            this.total = side * side;
            this.inFlight = inFlight;
            this.state = new byte[total];
            this.t0 = System.nanoTime();
            this.cpu0 = processCpu();
            this.jit0 = jit();
            this.gc0 = gc();
            this.surface0 = ParallelSteps.SURFACE_ASYNC.sum() + ParallelSteps.SURFACE_INLINE.sum();
            this.features0 = ParallelSteps.FEATURES_ASYNC.sum() + ParallelSteps.FEATURES_INLINE.sum();
            this.starts0 = ParallelSteps.STARTS_ASYNC.sum() + ParallelSteps.STARTS_INLINE.sum();
            this.lightBatches0 = ParallelLightStats.batchNanos();
            this.lightRuns0 = ParallelLightStats.runs();
            this.lightParts0 = ParallelLightStats.parts();
            this.lightTasks0 = LightTasks.snapshot();
            this.lightLayers0 = LightLayers.snapshot();
            this.gpuLight0 = GpuLight.snapshot();
            this.locks0 = AreaLocks.occupancy();
            // Take it at the start too: the high-water is shared across runs, so without this it carries the maximum
            // from before this bench ran.
            ParallelLightStats.takeRunMax();
        }

        /**
         * Row-major index. i % side is the X offset and i / side the Z offset. With radius 1 (side
         * 3), i = 5 gives (cx + 1, cz).
         */
        private ChunkPos pos(int i) {
            return new ChunkPos(cx - radius + i % side, cz - radius + i / side);
        }

        /** Tickets the next chunks in row order, up to the in-flight cap. */
        void request() {
            var chunks = level.getChunkSource();
            // No cap for pregen, so the loop tickets every remaining chunk in one call.
            int limit = inFlight > 0 ? inFlight : Integer.MAX_VALUE;
            while (next < total && pending < limit) {
                var pos = pos(next);
                chunks.addTicketWithRadius(TICKET, pos, distance);
                // Marked 1 so that poll() checks this chunk and removeAllTickets() knows it holds
                // a ticket.
                state[next] = 1;
                next++;
                pending++;
            }
        }

        /**
         * A state-1 chunk always holds a ticket. A state-2 chunk holds one only without a cap,
         * because streaming drops it on completion. State-0 chunks were never ticketed.
         */
        void removeAllTickets() {
            var chunks = level.getChunkSource();
            for (int i = 0; i < total; i++)
                if (state[i] == 1 || (state[i] == 2 && inFlight == 0)) chunks.removeTicketWithRadius(TICKET, pos(i), distance);
        }

        /** Returns true once every chunk is generated. With a bounded in-flight window the finished chunks are also
         *  unticketed. */
        boolean poll() {
            var chunks = level.getChunkSource();
            // Only indices below next can be ticketed, so the scan stops there. Each tick still
            // walks every earlier index, including finished ones.
            for (int i = 0; i < next; i++) {
                if (state[i] != 1) continue;
                var pos = pos(i);
                if (chunks.getChunkNow(pos.x(), pos.z()) != null) {
                    state[i] = 2;
                    done++;
                    pending--;
                    // Releasing on completion is what keeps a streamed run's working set bounded
                    // by inFlight.
                    if (inFlight > 0) chunks.removeTicketWithRadius(TICKET, pos, distance);
                }
            }
            // Refills the window freed this tick, bringing pending back up to inFlight while
            // unticketed chunks remain.
            if (inFlight > 0) request();
            if (++ticks % 20 == 0) threads.sample();
            double seconds = (System.nanoTime() - t0) / 1e9;
            // Logs progress about every 10 s. At 10.3 s it logs and stores 10, so the next line
            // comes at 20 s or later.
            if (seconds >= lastReported + 10) {
                lastReported = (int) seconds;
                LOGGER.info(String.format(Locale.ROOT, "%d/%d chunks (%.0f s)", done, total, seconds));
            }
            // Finished chunks are never counted twice, because their state moves from 1 to 2
            // exactly once.
            return done == total;
        }

        void finish() {
            double seconds = (System.nanoTime() - t0) / 1e9;
            // Process CPU in nanoseconds, converted to core-seconds. For example, 40 core-s over
            // 10 s wall time is reported as 4.0 cores.
            double cpu = (processCpu() - cpu0) / 1e9;
            long surface = ParallelSteps.SURFACE_ASYNC.sum() + ParallelSteps.SURFACE_INLINE.sum() - surface0;
            long features = ParallelSteps.FEATURES_ASYNC.sum() + ParallelSteps.FEATURES_INLINE.sum() - features0;
            long starts = ParallelSteps.STARTS_ASYNC.sum() + ParallelSteps.STARTS_INLINE.sum() - starts0;
            // jit() and gc() return milliseconds, so the deltas are divided by 1000 to print
            // seconds.
            send(source, String.format(Locale.ROOT,
                    "bench: %d chunks in %.2f s = %.1f chunks/s; process CPU %.1f core-s (%.1f cores, %.1f ms/chunk); JIT %.1f s; GC %.2f s",
                    total, seconds, total / seconds, cpu, cpu / seconds, 1000.0 * cpu / total, (jit() - jit0) / 1000.0, (gc() - gc0) / 1000.0));
            // A final sample adds CPU used since the last 20-tick sample.
            threads.sample();
            var perThread = new StringBuilder("bench: thread CPU ms/chunk:");
            for (var e : threads.groups.entrySet())
                perThread.append(String.format(Locale.ROOT, " %s %.2f,", e.getKey(), e.getValue() / 1e6 / total));
            // Drops the trailing comma after the last group.
            perThread.setLength(perThread.length() - 1);
            perThread.append(String.format(Locale.ROOT, "; light update batches %.2f ms/chunk of light thread time",
                    (ParallelLightStats.batchNanos() - lightBatches0) / 1e6 / total));
            long[] runs = ParallelLightStats.runs();
            // The divisor is clamped to 1, so a run with no whole light updates prints zeros
            // instead of dividing by zero. The count itself is printed unclamped.
            long n = Math.max(1, runs[0] - lightRuns0[0]);
            perThread.append(String.format(Locale.ROOT, "; whole light updates %d, %.2f ms each (longest %.1f), %.1f tasks each, %.2f ms idle before each",
                    runs[0] - lightRuns0[0], (runs[1] - lightRuns0[1]) / 1e6 / n, ParallelLightStats.takeRunMax() / 1e6,
                    (double) (runs[2] - lightRuns0[2]) / n, (runs[3] - lightRuns0[3]) / 1e6 / n));
            send(source, perThread.toString());
            send(source, "bench: " + ParallelLightStats.partsReport(lightParts0, total));
            send(source, "bench: " + LightTasks.report(lightTasks0, total));
            send(source, "bench: " + LightLayers.report(lightLayers0, total));
            send(source, "bench: " + GpuLight.report(gpuLight0, total));
            // Each occupancy delta is divided by wall seconds, giving an average number in flight
            // over the run.
            var locks = AreaLocks.occupancy();
            send(source, String.format(Locale.ROOT,
                    "bench: steps run: structure starts %d, surface %d, features %d; on average %.1f decorations running"
                            + " under their area locks, %.1f light initializations, %.1f requests parked",
                    starts, surface, features, (locks[0] - locks0[0]) / seconds, (locks[1] - locks0[1]) / seconds,
                    (locks[2] - locks0[2]) / seconds));
            if (StepTrace.ENABLED) send(source, "bench: " + StepTrace.report());
            // Uncapped runs keep every ticket until here. Streamed runs have already released
            // theirs in poll().
            if (inFlight == 0) removeAllTickets();
        }
    }

    /** CPU time per live thread, sampled during the run and folded into named groups. */
    private static final class ThreadCpu {
        final ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        /**
         * Last CPU reading per thread id. Each sample adds only the growth since this reading.
         */
        final Long2LongOpenHashMap last = new Long2LongOpenHashMap();
        /**
         * Caches each thread's group so a thread is classified by name only once.
         */
        final Long2ObjectOpenHashMap<String> group = new Long2ObjectOpenHashMap<>();
        /**
         * Insertion order follows the constructor's list, which fixes the order of groups in the
         * report.
         */
        final java.util.Map<String, Long> groups = new LinkedHashMap<>();

        ThreadCpu() {
            // Every group is seeded at zero, so every group appears in the report even if no
            // thread matched it.
            for (String g : new String[]{"server", "workers", "light", "lightHelpers", "scheduler", "io", "gpu", "other"}) groups.put(g, 0L);
            // Thread CPU time is switched on only where the JVM supports it.
            if (bean.isThreadCpuTimeSupported() && !bean.isThreadCpuTimeEnabled()) bean.setThreadCpuTimeEnabled(true);
            // Baselines threads alive at the start, so CPU they used before the run is not
            // counted.
            for (var t : live()) {
                long cpu = bean.getThreadCpuTime(t.threadId());
                // A negative reading means no CPU time is available for that thread, and it is
                // skipped.
                if (cpu < 0) continue;
                last.put(t.threadId(), cpu);
                group.put(t.threadId(), groupOf(t.getName()));
            }
        }

        void sample() {
            for (var t : live()) {
                long id = t.threadId();
                long cpu = bean.getThreadCpuTime(id);
                if (cpu < 0) continue;
                // A thread first seen here starts from 0, so all of its CPU counts toward this
                // run.
                long before = last.getOrDefault(id, 0L);
                last.put(id, cpu);
                String g = group.computeIfAbsent(id, k -> groupOf(t.getName()));
                // The delta is clamped at zero before it is added to the group total.
                groups.merge(g, Math.max(0, cpu - before), Long::sum);
            }
        }

        /**
         * Climbs to the root thread group and enumerates recursively. The array gets 64 spare
         * slots because activeCount is only an estimate, and copyOf trims it to the number
         * actually filled.
         */
        private static Thread[] live() {
            var root = Thread.currentThread().getThreadGroup();
            while (root.getParent() != null) root = root.getParent();
            var threads = new Thread[root.activeCount() + 64];
            return java.util.Arrays.copyOf(threads, root.enumerate(threads, true));
        }

        /**
         * Order matters. "GA2 Light Helper" is tested before the shorter "GA2 Light" prefix, which
         * would also match it.
         */
        private static String groupOf(String name) {
            if (name.equals("Server thread")) return "server";
            if (name.startsWith("Worker-Main")) return "workers";
            if (name.startsWith("GA2 Light Helper")) return "lightHelpers";
            if (name.startsWith("GA2 GPU")) return "gpu";
            if (name.startsWith("GA2 Light")) return "light";
            if (name.startsWith("GA2 Chunk Scheduler")) return "scheduler";
            if (name.startsWith("IO-Worker")) return "io";
            return "other";
        }
    }

    /**
     * Returns nanoseconds, or 0 when the platform bean is not the com.sun variant; the CPU figures
     * in the report are then 0.
     */
    private static long processCpu() {
        return ManagementFactory.getOperatingSystemMXBean() instanceof com.sun.management.OperatingSystemMXBean os
                ? os.getProcessCpuTime() : 0;
    }

    /** Total JIT compilation time in ms, or 0 when it is not monitored. */
    private static long jit() {
        // Returns 0 when no compilation bean exists or compilation time monitoring is unsupported.
        var jit = java.lang.management.ManagementFactory.getCompilationMXBean();
        return jit != null && jit.isCompilationTimeMonitoringSupported() ? jit.getTotalCompilationTime() : 0;
    }

    /** Total GC time across all collectors, in ms. */
    private static long gc() {
        long sum = 0;
        // A collector that reports -1 is counted as 0.
        for (var bean : java.lang.management.ManagementFactory.getGarbageCollectorMXBeans()) sum += Math.max(0, bean.getCollectionTime());
        return sum;
    }
}
