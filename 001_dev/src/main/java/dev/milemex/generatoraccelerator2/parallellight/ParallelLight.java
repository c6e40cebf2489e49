package dev.milemex.generatoraccelerator2.parallellight;

import dev.milemex.generatoraccelerator2.parallellight.mixin.LayerLightSectionStorageAccessor;
import dev.milemex.generatoraccelerator2.parallellight.mixin.LightEngineAccessor;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.lighting.BlockLightEngine;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.level.lighting.SkyLightEngine;

/**
 * Spreads a dimension's light propagation over several threads.
 *
 * <p>A batch of the vanilla sky or block light engine runs its node checks on the light thread, then propagates
 * either on the light thread alone, split between it and helper threads, or with its increase phase handed to an
 * add-on registered through {@link #setIncreaseOffload}. Every path ends the batch the way vanilla does.
 */
public final class ParallelLight {

    private ParallelLight() {
    }

    /** {@code -Dgeneratoraccelerator2.parallelLight}: {@code false} turns the whole transformation off. */
    public static boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.parallelLight"));

    /** When true, engines of any chunk source are handled, not only those of the server's chunk cache. */
    public static volatile boolean anyEngine;

    /**
     * Overrides for the configured helper count and smallest split batch; -1 uses the config. Setting
     * {@code minEntriesOverride} also skips the check of how busy the light thread is.
     */
    public static volatile int helpersOverride = -1;
    public static volatile int minEntriesOverride = -1;

    /** An increase phase run outside the light engine. All methods are called on the light thread. */
    public interface IncreaseOffload {

        /**
         * Asks whether the increases of a batch of {@code increaseEntries} queued increases, following
         * {@code decreaseEntries} queued decreases, should be handed over. Called once per batch; if it answers yes,
         * {@link #propagateIncreases} follows once the decreases are done.
         */
        boolean wants(LightEngine<?, ?> engine, boolean sky, int increaseEntries, int decreaseEntries);

        /**
         * Runs the increase phase of the batch, or returns a negative number when it cannot; the increases then run
         * on the light thread.
         */
        int propagateIncreases(LightEngine<?, ?> engine, boolean sky);

        /** The light thread ran {@code increaseEntries} increases itself, taking {@code increaseNanos}. */
        void cpuIncreases(boolean sky, int increaseEntries, long increaseNanos);
    }

    /** The registered increase phase, or null. */
    private static volatile IncreaseOffload offload;

    /** Registers (or clears, with null) the increase phase. */
    public static void setIncreaseOffload(final IncreaseOffload increaseOffload) {
        offload = increaseOffload;
    }

    /** Extra switch: parallel light only runs while it answers true. */
    private static volatile BooleanSupplier compatGate = () -> true;

    /** Installs the extra switch. */
    public static void setCompatGate(final BooleanSupplier gate) {
        compatGate = gate;
    }

    /**
     * Runs one update batch of a light engine. Returns the processed count, or -1 when the engine should run the
     * batch itself.
     */
    public static int runLightUpdates(final LightEngine<?, ?> engine) {
        if (!ENABLED) {
            return -1;
        }

        final boolean sky;

        // Exact class check, not instanceof: subclasses may change propagation, so they keep their
        // own batch handling.
        if (engine.getClass() == SkyLightEngine.class) {
            sky = true;
        } else if (engine.getClass() == BlockLightEngine.class) {
            sky = false;
        } else {
            return -1;
        }

        final LightEngineAccessor e = (LightEngineAccessor) engine;

        // By default only engines of the server's chunk cache are handled; anyEngine widens this.
        if (!anyEngine && !(e.ga2pl$chunkSource() instanceof ServerChunkCache)) {
            return -1;
        }

        if (!ParallelLightConfig.enabled() || !compatGate.getAsBoolean()) {
            return -1;
        }

        final int layer = sky ? 1 : 0;
        int processed = -1;
        final long t0 = System.nanoTime();

        // Run the queued node checks first, as LightEngine.runLightUpdates does.
        final LongOpenHashSet nodesToCheck = e.ga2pl$blockNodesToCheck();

        for (final LongIterator iterator = nodesToCheck.iterator(); iterator.hasNext();) {
            e.ga2pl$checkNode(iterator.nextLong());
        }

        // Clearing and trimming after the checks, as vanilla does, frees a set that grew large
        // during a big batch.
        nodesToCheck.clear();
        nodesToCheck.trim(512);

        // Each queued entry takes two longs.
        final int queued = (e.ga2pl$decreaseQueue().size() + e.ga2pl$increaseQueue().size()) / 2;
        final IncreaseOffload off = offload;
        final int increaseCount = e.ga2pl$increaseQueue().size() / 2;
        final long t1 = System.nanoTime();
        ParallelLightStats.part(layer, ParallelLightStats.CHECKS, t1 - t0);
        ParallelLightStats.queued(layer, queued);

        /*
         * 1. The registered increase phase, when it wants this batch: the decreases run here first, then the
         *    increases are handed over. If it cannot take them, they run on this thread after all.
         */
        if (off != null && increaseCount > 0
                && off.wants(engine, sky, increaseCount, e.ga2pl$decreaseQueue().size() / 2)) {
            // The decreases must finish before the increases are handed over, as in the vanilla
            // order of phases.
            processed = e.ga2pl$propagateDecreases();

            final long t2 = System.nanoTime();

            ParallelLightStats.part(layer, ParallelLightStats.DECREASES, t2 - t1);

            final int added = off.propagateIncreases(engine, sky);
            final long t3 = System.nanoTime();

            ParallelLightStats.part(layer, ParallelLightStats.OFFLOAD, t3 - t2);

            // A negative answer means the increases are still queued and must run here, so the
            // batch still ends complete.
            if (added >= 0) {
                processed += added;
                endBatch(engine, e, layer);
                return processed;
            }

            final int cpuIncreases = timedIncreases(e, off, sky);

            ParallelLightStats.part(layer, ParallelLightStats.INCREASES, System.nanoTime() - t3);
            processed += cpuIncreases;
            endBatch(engine, e, layer);
            return processed;
        }

        /*
         * 2. Split only batches of at least the configured size, and only while the light thread is busy enough
         *    (unless the size is overridden).
         */
        final int minEntries = minEntriesOverride >= 0 ? minEntriesOverride : ParallelLightConfig.minEntries();

        // Block light batches count 16 times their size against the threshold.
        final long work = sky ? queued : queued * 16L;

        if (queued > 0 && work >= minEntries) {
            final int helpers = helpersOverride >= 0 ? helpersOverride : ParallelLightConfig.threads();

            // An override of minEntries skips the busy check, so splitting can be forced whatever
            // the load.
            if (helpers > 0 && minEntriesOverride < 0 && busy(e) < ParallelLightConfig.minBusy()) {
                ParallelLightStats.KEEPING_UP.increment();
            } else if (helpers > 0) {
                // 3. Split between the light thread and the helpers; a negative result means no helper was free.
                processed = PropagationJob.run(e, sky, helpers);

                if (processed < 0) {
                    ParallelLightStats.NO_HELPER.increment();
                } else {
                    ParallelLightStats.part(layer, ParallelLightStats.SPLIT, System.nanoTime() - t1);
                }
            }
        }

        // Otherwise the light thread propagates the whole batch itself.
        if (processed < 0) {
            if (queued > 0) {
                ParallelLightStats.SERIAL_BATCHES.increment();
                ParallelLightStats.SERIAL_QUEUED.add(queued);
            }

            // Also reached when no helper was free or the light thread kept up, so every batch is
            // propagated exactly once.
            final long t2 = System.nanoTime();

            processed = e.ga2pl$propagateDecreases();

            final long t3 = System.nanoTime();

            ParallelLightStats.part(layer, ParallelLightStats.DECREASES, t3 - t2);

            // With an increase phase registered, the time of the increases run here is reported to it.
            processed += off != null ? timedIncreases(e, off, sky) : e.ga2pl$propagateIncreases();

            ParallelLightStats.part(layer, ParallelLightStats.INCREASES, System.nanoTime() - t3);
            ParallelLightStats.SERIAL_PROCESSED.add(processed);
        }

        endBatch(engine, e, layer);
        return processed;
    }

    /**
     * The batch's end, shared by every path: clears the chunk cache, then marks new inconsistencies and swaps the
     * section map as LightEngine.runLightUpdates does after propagating.
     */
    private static void endBatch(final LightEngine<?, ?> engine, final LightEngineAccessor e,
            final int layer) {
        final long setupStart = System.nanoTime();

        // endBatch runs after every path, including the offload, so the section state is finished
        // the same way whatever ran the propagation.
        e.ga2pl$clearChunkCache();

        final LayerLightSectionStorageAccessor storage = (LayerLightSectionStorageAccessor) e.ga2pl$storage();
        storage.ga2pl$markNewInconsistencies(engine);
        storage.ga2pl$swapSectionMap();

        ParallelLightStats.part(layer, ParallelLightStats.END, System.nanoTime() - setupStart);
    }

    /** Runs the increases on this thread and reports their count and time to the increase phase. */
    private static int timedIncreases(final LightEngineAccessor e, final IncreaseOffload off, final boolean sky) {
        final int entries = e.ga2pl$increaseQueue().size() / 2;
        final long t0 = System.nanoTime();
        final int processed = e.ga2pl$propagateIncreases();

        // Empty increase queues are not reported, so cpuIncreases only sees real samples.
        if (entries > 0) {
            off.cpuIncreases(sky, entries, System.nanoTime() - t0);
        }

        return processed;
    }

    /** How busy the dimension's light thread is; 1 when it cannot be told. */
    private static double busy(final LightEngineAccessor engine) {
        // 1.0 when no load can be read, so a missing LightLoad never blocks splitting.
        return engine.ga2pl$chunkSource() instanceof ServerChunkCache cache
                && cache.getLightEngine() instanceof LightLoad load ? load.ga2pl$busy() : 1.0D;
    }

    /** Counter lines for the {@code status} command. */
    public static List<String> statusLines() {
        final List<String> out = ParallelLightStats.lines();

        out.add(0, "parallel light: " + (!ENABLED ? "off (-Dgeneratoraccelerator2.parallelLight=false)"
                : !ParallelLightConfig.enabled() ? "off (config)"
                : !compatGate.getAsBoolean() ? "off (another mod changes the light engine)"
                : "on, " + ParallelLightConfig.threads() + " helper threads, batches of at least "
                        + ParallelLightConfig.minEntries() + " entries while the light thread is busy at least "
                        + Math.round(ParallelLightConfig.minBusy() * 100.0D) + "% of the time"));

        return out;
    }
}
