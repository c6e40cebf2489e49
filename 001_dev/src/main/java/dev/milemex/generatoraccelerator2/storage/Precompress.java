package dev.milemex.generatoraccelerator2.storage;

import dev.milemex.generatoraccelerator2.compat.HookTargets;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;

/**
 * Compresses queued chunk writes ahead of time, on the background workers.
 *
 * <p>A chunk's NBT is handed in when it is queued for saving and compressed with
 * deflate on a worker. When the save reaches the chunk with the very same NBT
 * instance, it takes the finished bytes instead of compressing them itself; in
 * every other case the save compresses inline as before.
 */
public final class Precompress {

    /**
     * Precompression runs unless the system property is exactly "false"; any other value, or none,
     * leaves it on. The other checks are in enabled().
     */
    public static boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.precompress"));

    /** Saves that took the finished bytes off the queue. */
    public static final LongAdder USED = new LongAdder();
    /** Saves that found nothing usable queued and compressed inline. */
    public static final LongAdder INLINE = new LongAdder();
    /** Jobs that reached a worker after they had been taken back. */
    public static final LongAdder SKIPPED = new LongAdder();
    /** Saves that had to wait for a job still being compressed. */
    public static final LongAdder WAITED = new LongAdder();

    /** Waiting to be compressed. */
    private static final int QUEUED = 0;
    /** Being compressed. */
    private static final int RUNNING = 1;
    /** Taken back before the worker started it. Its NBT is gone. */
    private static final int TAKEN_BACK = 2;

    /**
     * Caps the jobs queued or running at once; beyond it a chunk is left to be
     * compressed by the save.
     */
    static final int MAX_IN_FLIGHT = Math.max(8, 4 * Runtime.getRuntime().availableProcessors());

    /**
     * Counts jobs that are queued or running. run() lowers it when a worker ends a job, and
     * takeBack() lowers it when a job is cancelled. The state compare-and-set lets only one of
     * them run per job, so each job lowers it exactly once.
     */
    private static final AtomicInteger IN_FLIGHT = new AtomicInteger();

    /**
     * After this many saves in a row whose NBT is not the one submitted,
     * precompression stops.
     */
    private static final int MAX_MISMATCHES = 256;

    /** The submitted NBT and the outcome of compressing it. */
    private static final class Job implements Runnable {
        /** Cleared when the job is taken back. */
        volatile CompoundTag tag;

        /**
         * Moves only from QUEUED to RUNNING or from QUEUED to TAKEN_BACK. Whichever
         * compare-and-set wins settles the job's fate.
         */
        final AtomicInteger state = new AtomicInteger(QUEUED);

        /** The compressed chunk, or the failure of compressing it. */
        final CompletableFuture<byte[]> bytes = new CompletableFuture<>();

        Job(CompoundTag tag) {
            this.tag = tag;
        }

        /** On a worker thread; does nothing if the job was taken back first. */
        @Override
        public void run() {
            // Losing this race means takeBack() already cleared the tag and lowered IN_FLIGHT, so
            // the worker must not touch either.
            if (!state.compareAndSet(QUEUED, RUNNING)) {
                SKIPPED.increment();
                return;
            }
            try {
                ByteBuffer buf = FastRegionWrite.encode(tag, RegionFileVersion.VERSION_DEFLATE.getId());
                // The encode buffer may be larger than its contents, so only the first limit()
                // bytes are kept.
                bytes.complete(Arrays.copyOf(buf.array(), buf.limit()));
            } catch (Throwable t) {
                // A failure is stored in the future rather than thrown, so a save waiting in
                // take() falls back to compressing inline.
                bytes.completeExceptionally(t);
            } finally {
                IN_FLIGHT.decrementAndGet();
            }
        }

        /**
         * Cancels the job if no worker has started it yet.
         *
         * @return whether the job was cancelled
         */
        boolean takeBack() {
            if (state.compareAndSet(QUEUED, TAKEN_BACK)) {
                // Drops the NBT so a cancelled job still in the executor queue does not hold the
                // chunk in memory.
                tag = null;
                IN_FLIGHT.decrementAndGet();
                return true;
            }
            return false;
        }
    }

    private final ConcurrentHashMap<Long, Job> pending = new ConcurrentHashMap<>();

    private final AtomicInteger mismatches = new AtomicInteger();

    private volatile boolean stopped;

    public static boolean enabled() {
        return ENABLED && StorageConfig.precompress() && FastRegionWrite.enabled()
                && HookTargets.allowed("storage.precompress");
    }

    // a burst beyond MAX_IN_FLIGHT is left to the save thread
    public void submit(ChunkPos pos, CompoundTag tag) {
        // Workers compress only with deflate, so any other selected compression leaves every chunk
        // to the save.
        if (stopped || RegionFileVersion.getSelected() != RegionFileVersion.VERSION_DEFLATE) {
            return;
        }
        // Reserves a slot first and gives it back when over the cap. The chunk's older job is
        // discarded, because its NBT can no longer match what the save will bring.
        if (IN_FLIGHT.incrementAndGet() > MAX_IN_FLIGHT) {
            IN_FLIGHT.decrementAndGet();
            discard(pos);
            return;
        }
        Job job = new Job(tag);
        // Only one job per chunk is kept; a newer submit cancels the older job if it has not
        // started.
        Job replaced = pending.put(key(pos), job);
        if (replaced != null) {
            replaced.takeBack();
        }
        try {
            Util.backgroundExecutor().execute(job);
        } catch (RejectedExecutionException e) {
            // Removes the job only if it is still this one, so a job a concurrent submit put in is
            // left alone.
            pending.remove(key(pos), job);
            job.takeBack();
        }
    }

    public void discard(ChunkPos pos) {
        Job old = pending.remove(key(pos));
        if (old != null) {
            old.takeBack();
        }
    }

    /**
     * The compressed bytes for this exact NBT, waiting for them if a worker is
     * still on it.
     *
     * @param snapshot the NBT now being saved for the chunk
     *
     * @return the compressed chunk, or {@code null} where the save must compress inline
     */
    @Nullable
    public ByteBuffer take(ChunkPos pos, CompoundTag snapshot) {
        // The save compares the NBT by identity. A copy of the submitted tag counts as a mismatch.
        Job job = pending.get(key(pos));
        if (job == null) {
            INLINE.increment();
            return null;
        }
        if (job.tag != snapshot) {
            // Mismatches are counted in a row across all chunks; a match resets the count. Past
            // 256 in a row this instance stops for good and drops everything queued.
            if (mismatches.incrementAndGet() > MAX_MISMATCHES && !stopped) {
                stopped = true;
                clear();
            }
            // the queued job is for other NBT: drop it
            if (pending.remove(key(pos), job)) {
                job.takeBack();
            }
            INLINE.increment();
            return null;
        }
        mismatches.set(0);
        // Removed whether or not the job is taken back, so a result is used at most once.
        pending.remove(key(pos), job);
        // A successful takeBack means no worker started the job, so the save compresses inline
        // rather than wait for the executor queue.
        if (!job.takeBack()) {
            // a worker has started it: wait for its result
            if (!job.bytes.isDone()) {
                WAITED.increment();
            }
            try {
                byte[] body = job.bytes.join();
                USED.increment();
                return ByteBuffer.wrap(body);
            } catch (RuntimeException e) {
                // compression failed on the worker
            }
        }
        INLINE.increment();
        return null;
    }

    private static long key(ChunkPos pos) {
        // Multiplying by an odd constant is a bijection on 64-bit values, so different chunks
        // never share a key.
        return pos.pack() * 0x9E3779B97F4A7C15L;
    }

    public void clear() {
        // Removes one key at a time, so a job submitted during the sweep is either removed or left
        // in place, never lost with its slot held.
        for (Long key : pending.keySet()) {
            Job job = pending.remove(key);
            if (job != null) {
                job.takeBack();
            }
        }
    }
}
