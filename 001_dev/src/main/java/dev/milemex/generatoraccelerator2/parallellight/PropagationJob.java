package dev.milemex.generatoraccelerator2.parallellight;

import dev.milemex.generatoraccelerator2.parallellight.mixin.DataLayerStorageMapAccessor;
import dev.milemex.generatoraccelerator2.parallellight.mixin.LayerLightSectionStorageAccessor;
import dev.milemex.generatoraccelerator2.parallellight.mixin.LightEngineAccessor;
import dev.milemex.generatoraccelerator2.parallellight.mixin.SkyLightSectionStorageAccessor;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntMaps;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.DataLayerStorageMap;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;

/**
 * The per-pass shared state of one parallel {@code runLightUpdates}: the section to worker assignment, the drained queue snapshots, the phase countdowns, and the sinks per-worker output merges into. A new job is allocated per pass (a few small collections), the {@link Propagator} workers are pooled.
 */
final class PropagationJob {

    final boolean sky;

    /** Helpers plus the coordinator. */
    final int count;

    final Propagator[] workers;

    /** Per phase (decrease, increase), a countdown starting at the worker count. */
    final AtomicInteger[] outstanding;

    /**
     * -1 until a phase is finished; then the phase last passed to {@link #finishPhase}, or 2 once the job has failed.
     */
    volatile int done = -1;

    private volatile Throwable failure;

    private final AtomicInteger helpersRunning = new AtomicInteger();

    /** Section to owner worker, filled per pass in {@link #assign}; -1 for sections without an assignment. */
    private final Long2IntOpenHashMap assigned;

    private final Thread coordinator = Thread.currentThread();

    final Long2ObjectOpenHashMap<DataLayer> map;
    final LongSet sharedChanged;
    final LightChunkGetter chunkSource;
    final BlockGetter level;

    private final LayerLightSectionStorageAccessor storage;
    private final SkyLightSectionStorageAccessor skyStorage;
    private final DataLayerStorageMap<?> updating;

    /** A scratch buffer grown past this many longs on an outlier pass is released to GC instead of cached. */
    static final int TRIM_LONGS = 1 << 16;

    /** The per-thread memory a coordinator recycles across passes: the propagator pool, the queue snapshots, and the assignment table. */
    private static final class Pool {
        Propagator[] workers = new Propagator[0];
        final Long2IntOpenHashMap assigned = new Long2IntOpenHashMap();
        /** Scratch for the per-section light counts of one pass. */
        final Long2IntOpenHashMap counts = new Long2IntOpenHashMap();
        long[] decreases = new long[0];
        long[] increases = new long[0];
        long[] sections = new long[0];
        long[] order = new long[0];

        Pool() {
            assigned.defaultReturnValue(-1);
        }

        /** Lets an outlier-sized buffer go, so it is not kept per thread forever. */
        void trim() {
            if (decreases.length > TRIM_LONGS) decreases = new long[0];
            if (increases.length > TRIM_LONGS) increases = new long[0];
            if (sections.length > TRIM_LONGS) {
                sections = new long[0];
                order = new long[0];
            }
        }
    }

    private static final ThreadLocal<Pool> POOLS = ThreadLocal.withInitial(Pool::new);

    private final Pool pool;

    private PropagationJob(LightEngineAccessor engine, boolean sky, int count, Pool pool) {
        this.sky = sky;
        this.count = count;
        this.pool = pool;
        LayerLightSectionStorage<?> storage = engine.ga2pl$storage();
        this.storage = (LayerLightSectionStorageAccessor) storage;
        this.skyStorage = sky ? (SkyLightSectionStorageAccessor) storage : null;
        this.updating = this.storage.ga2pl$updatingSectionData();
        this.map = ((DataLayerStorageMapAccessor) updating).ga2pl$map();
        this.sharedChanged = this.storage.ga2pl$changedSections();
        this.chunkSource = engine.ga2pl$chunkSource();
        this.level = chunkSource.getLevel();
        this.assigned = pool.assigned;
        this.assigned.clear();
        if (pool.workers.length < count) {
            Propagator[] grown = Arrays.copyOf(pool.workers, count);
            for (int i = pool.workers.length; i < count; i++) grown[i] = new Propagator();
            pool.workers = grown;
        }
        this.workers = new Propagator[count];
        this.outstanding = new AtomicInteger[] {new AtomicInteger(count), new AtomicInteger(count)};
        for (int i = 0; i < count; i++) {
            workers[i] = pool.workers[i];
            workers[i].reset(this, i, count);
        }
    }

    /**
     * Runs one {@code runLightUpdates} pass with up to {@code helpers} helper threads, or returns {@code -1} when no helper could be reserved, to have the caller run it serially. The coordinator processes its own share (worker 0) and only then waits for the helpers, so the calling server thread is a full worker.
     */
    static int run(LightEngineAccessor engine, boolean sky, int helpers) {
        LightWorkerPool.Helper[] reserved = LightWorkerPool.get(helpers).reserve(helpers);
        if (reserved.length == 0) {
            return -1;
        }
        long t0 = System.nanoTime();
        Pool pool = POOLS.get();
        // The worker count is the reserved helpers plus one, because the coordinator itself runs
        // worker 0.
        PropagationJob job = new PropagationJob(engine, sky, reserved.length + 1, pool);
        int decreaseCount = drain(engine.ga2pl$decreaseQueue(), pool, true);
        int increaseCount = drain(engine.ga2pl$increaseQueue(), pool, false);

        long[] decreases = pool.decreases;
        long[] increases = pool.increases;
        // Assignment must come before distribution, since distribute routes each entry through
        // owner(), which reads the table filled here.
        job.assign(decreases, decreaseCount, increases, increaseCount);
        int entries = job.distribute(decreases, decreaseCount, 0) + job.distribute(increases, increaseCount, 1);

        // Set before any helper starts, so a helper finishing early cannot drive the counter below
        // zero and miss the coordinator's wake-up.
        job.helpersRunning.set(reserved.length);
        for (int i = 0; i < reserved.length; i++) {
            reserved[i].start(job.workers[i + 1]);
        }
        long t1 = System.nanoTime();
        job.workers[0].work();
        long t2 = System.nanoTime();
        job.awaitHelpers();
        long t3 = System.nanoTime();
        ParallelLightStats.timing(t1 - t0, t2 - t1, t3 - t2);

        long processed = 0;
        long sent = 0;
        long most = 0;
        LongSet affected = job.storage.ga2pl$sectionsAffectedByLightUpdates();
        // Per-worker results are merged into the shared sets only after every helper has finished,
        // so the coordinator is the only thread writing them.
        for (Propagator w : job.workers) {
            job.sharedChanged.addAll(w.copied);
            affected.addAll(w.affected);
            processed += w.processed;
            sent += w.sent;
            most = Math.max(most, w.processed);
        }
        // Workers are released only after all their sets have been merged; releasing earlier could
        // clear output that has not yet been copied.
        for (Propagator w : job.workers) {
            w.release();
        }
        if (job.assigned.size() > 16384) { // far past any one batch: forget the stale layout keys
            job.assigned.clear();
            job.assigned.trim(4096);
        }
        pool.trim();

        ParallelLightStats.balance(most, processed, job.count);
        if (ParallelLightStats.TRACK != null) {
            StringBuilder sb = new StringBuilder("workers:");
            Long2IntOpenHashMap all = new Long2IntOpenHashMap();
            for (Propagator w : job.workers) {
                sb.append(' ').append(w.processed);
                if (w.perSection != null) {
                    for (var e : w.perSection.long2IntEntrySet()) all.addTo(e.getLongKey(), e.getIntValue());
                }
            }
            int[] top = all.values().toIntArray();
            java.util.Arrays.sort(top);
            sb.append(" sections ").append(top.length).append(" top:");
            for (int i = top.length - 1; i >= Math.max(0, top.length - 8); i--) sb.append(' ').append(top[i]);
            ParallelLightStats.TRACK.accept(sb.toString());
        }

        // The cache is cleared even when the pass failed, so the failure is rethrown only after
        // the shared state has been tidied.
        job.updating.clearCache();
        Throwable failure = job.failure;
        if (failure != null) {
            // Unchecked throwables are rethrown as they are; anything else is wrapped, because run
            // declares no checked exceptions.
            if (failure instanceof RuntimeException re) throw re;
            if (failure instanceof Error err) throw err;
            throw new RuntimeException(failure);
        }
        ParallelLightStats.parallel(job.count, entries, processed, sent, System.nanoTime() - t0);
        // The count is capped, because the long total could exceed the int that runLightUpdates
        // returns.
        return (int) Math.min(Integer.MAX_VALUE, processed);
    }

    /**
     * Copies the shared queue into the pooled snapshot buffer and empties it; returns the number of longs copied.
     */
    private static int drain(LongArrayFIFOQueue queue, Pool pool, boolean decreases) {
        int n = queue.size();
        long[] out = decreases ? pool.decreases : pool.increases;
        if (out.length < n) {
            // Grows by at least half of the current length, e.g. 1000 longs to 1500, so a queue
            // that rises slowly does not cause a reallocation on every pass.
            out = new long[Math.max(n, out.length + (out.length >> 1))];
            if (decreases) pool.decreases = out;
            else pool.increases = out;
        }
        for (int i = 0; i < n; i++) out[i] = queue.dequeueLong();
        return n;
    }

    /**
     * Assigns every section that has pending work to a worker, balancing by queued-entry count: sections are considered in decreasing entry count and placed on the currently least-loaded worker.
     */
    private void assign(long[] decreases, int decreaseCount, long[] increases, int increaseCount) {
        Long2IntOpenHashMap counts = pool.counts;
        counts.clear();
        // Entries are pairs of longs, so only even indices hold block positions. Each entry adds
        // one to its section's count.
        for (int i = 0; i < decreaseCount; i += 2) counts.addTo(SectionPos.blockToSection(decreases[i]), 1);
        for (int i = 0; i < increaseCount; i += 2) counts.addTo(SectionPos.blockToSection(increases[i]), 1);
        int size = counts.size();
        if (pool.sections.length < size) {
            // order is reallocated together with sections so both always have the same length,
            // because assign indexes them in parallel.
            pool.sections = new long[Math.max(size, pool.sections.length * 2)];
            pool.order = new long[pool.sections.length];
        }
        long[] sections = pool.sections;
        long[] order = pool.order; // ((MAX_VALUE - count) << 32) | index: one sort orders by descending count, ties by index, no comparator boxing
        int n = 0;
        for (Long2IntMap.Entry e : Long2IntMaps.fastIterable(counts)) {
            sections[n] = e.getLongKey();
            // Example: counts 5 and 9 pack to upper halves MAX-5 and MAX-9, so the section with 9
            // sorts first. n sits in the low 32 bits and breaks ties by insertion order.
            order[n] = ((long) (Integer.MAX_VALUE - e.getIntValue()) << 32) | n;
            n++;
        }
        Arrays.sort(order, 0, n);
        long[] load = new long[count];
        for (int k = 0; k < n; k++) {
            long packed = order[k];
            int least = 0;
            // This is a linear scan for the least-loaded worker, which is cheap because count is
            // the small number of threads. Ties go to the lowest index.
            for (int w = 1; w < count; w++) {
                if (load[w] < load[least]) least = w;
            }
            // Recovers the section's entry count from the packed key, e.g. MAX-9 gives 9.
            load[least] += Integer.MAX_VALUE - (int) (packed >>> 32);
            // The low 32 bits of packed are the section's index in sections.
            assigned.put(sections[(int) packed], least);
        }
        if (size > 16384) { // far past any one batch: forget the stale layout keys
            counts.clear();
            counts.trim(4096);
        }
    }

    /**
     * Splits a queue snapshot (each entry is a pair of longs, the first a block position) into the owners' rings of {@code phase}. Returns the entry count.
     */
    private int distribute(long[] entries, int length, int phase) {
        for (int i = 0; i < length; i += 2) {
            // Both longs of an entry go to the same ring, keeping the pairs aligned for the worker
            // that reads them.
            LongRing target = workers[owner(entries[i])].queues[phase];
            target.enqueue(entries[i]);
            target.enqueue(entries[i + 1]);
        }
        return length / 2;
    }

    /**
     * The worker that owns the section of the block at {@code pos}.
     */
    int owner(long pos) {
        return ownerOfSection(BlockPos.getX(pos) >> 4, BlockPos.getY(pos) >> 4, BlockPos.getZ(pos) >> 4);
    }

    /**
     * The worker that owns the given section position: the pass assignment if it has one, a stable hash otherwise.
     */
    int ownerOfSection(int sx, int sy, int sz) {
        // The table returns -1 for sections not assigned in this pass, because the pool sets that
        // as its default return value.
        int owner = assigned.get(SectionPos.asLong(sx, sy, sz));
        if (owner >= 0) {
            return owner;
        }
        // Sections with no queued work, reached only during propagation, fall back to a hash. It
        // depends only on coordinates and count, so every worker agrees on the owner without
        // locking.
        int h = sx * 0x9E3779B1 ^ sy * 0xC2B2AE35 ^ sz * 0x85EBCA6B;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        // The sign bit is masked so the modulo always yields a worker index in [0, count).
        return (h & Integer.MAX_VALUE) % count;
    }

    boolean hasLightDataAtOrBelow(int sectionY) {
        // Valid only for sky jobs; skyStorage is null for block light.
        return skyStorage.ga2pl$hasLightDataAtOrBelow(sectionY);
    }

    boolean lightOnInSection(long section) {
        return storage.ga2pl$lightOnInSection(section);
    }

    /** Marks {@code phase} as finished and wakes every worker. */
    void finishPhase(int phase) {
        // done is set before waking, so a woken worker reads the new phase through the volatile
        // field.
        done = phase;
        for (Propagator w : workers) {
            w.wakeAlways();
        }
    }

    /** Whether a failure has been recorded for this job. */
    boolean failed() {
        return failure != null;
    }

    /** Records the first failure and wakes every worker; the caller re-throws it once every helper has finished. */
    void fail(Throwable t) {
        // Only the first failure is kept; later failures from other workers are dropped.
        synchronized (this) {
            if (failure == null) {
                failure = t;
            }
        }
        // 2 is outside the phase range, so waiting workers can tell a failure from a finished
        // phase.
        done = 2;
        for (Propagator w : workers) {
            w.wakeAlways();
        }
    }

    void helperDone() {
        // Only the last helper to finish unparks the coordinator; the awaitHelpers loop covers a
        // missed or spurious wake-up.
        if (helpersRunning.decrementAndGet() == 0) {
            java.util.concurrent.locks.LockSupport.unpark(coordinator);
        }
    }

    /** Short spin, then park in 1 ms steps until every helper has finished. */
    private void awaitHelpers() {
        int spins = 0;
        while (helpersRunning.get() > 0) {
            // Spinning for about 2000 iterations favours passes where the helpers finish right
            // after the coordinator's own share.
            if (++spins < 2_000) {
                Thread.onSpinWait();
            } else {
                java.util.concurrent.locks.LockSupport.parkNanos(this, 1_000_000L);
            }
        }
    }
}
