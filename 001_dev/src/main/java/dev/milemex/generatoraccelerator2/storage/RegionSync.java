package dev.milemex.generatoraccelerator2.storage;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.compat.HookTargets;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.LockSupport;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Defers forcing every region write to disk, and does that forcing in batches.
 *
 * <p>Region files are opened without write-through ({@code dsync}) only when a
 * probe shows the write-through costs enough per write. Written files are then
 * forced when they have collected enough writes or when the delay has passed.
 */
public final class RegionSync {

    private RegionSync() {
    }

    private static final Logger LOGGER = Ga2Log.get("Storage");

    /** How many writes one file is given before it is forced whether or not its delay has passed. */
    static final int MAX_BATCH = 64;

    public static final LongAdder WRITES = new LongAdder();
    /** Every force, however it was asked for. */
    public static final LongAdder FORCES = new LongAdder();
    /** Of them, the ones {@link #MAX_BATCH} required. */
    public static final LongAdder FORCES_FULL = new LongAdder();
    /** Of them, the ones the delay required. */
    public static final LongAdder FORCES_DUE = new LongAdder();
    /** Vanilla flushes seen on batched files. */
    public static final LongAdder FLUSHES = new LongAdder();

    /**
     * Set when {@link #openUnsynced} opened a file without write-through on this
     * thread; read and cleared by {@link #consumeClaim()}.
     */
    private static final ThreadLocal<boolean[]> CLAIM = ThreadLocal.withInitial(() -> new boolean[1]);

    /** The files holding writes the disk does not. */
    private static final Set<Batched> DIRTY = ConcurrentHashMap.newKeySet();

    private static final Object TIMER_LOCK = new Object();

    private static Thread timer;

    public static int delayMs() {
        Integer property = Integer.getInteger("generatoraccelerator2.syncDelayMs");
        if (property != null) {
            // A negative property counts as 0, which turns batching off through enabled().
            return Math.max(0, property);
        }
        return StorageConfig.syncDelayMs();
    }

    public static boolean enabled() {
        return delayMs() > 0 && HookTargets.allowed("storage.regionSync");
    }

    /**
     * Per-write cost of the write-through, in milliseconds, from which region
     * files are opened without it. Measured on the disk rather than assumed.
     */
    static final double PROBE_THRESHOLD_MS = Double.parseDouble(
            System.getProperty("generatoraccelerator2.syncProbeMs", "2.0"));

    /** Cost measured by the last probe, or NaN if none has run. */
    private static volatile double probedMs = Double.NaN;

    /** The probe's answer; {@code null} until it has run. */
    private static volatile Boolean worthIt;

    public static boolean openUnsynced(boolean sync, @Nullable Path folder) {
        if (!sync || !enabled()) {
            // A file asked to open without sync, or opened while batching is off, keeps what was
            // asked.
            return sync;
        }
        // probed once, on the folder's own device; without a folder batching is taken unprobed
        if (folder != null) {
            Boolean decided = worthIt;
            if (decided == null) {
                // Double-checked under TIMER_LOCK so the probe runs once, even when several region
                // files open at the same moment.
                synchronized (TIMER_LOCK) {
                    decided = worthIt;
                    if (decided == null) {
                        decided = probe(folder);
                        worthIt = decided;
                    }
                }
            }
            if (!decided) {
                return true;
            }
        }
        // Tells the caller on this thread that this file is to be batched; it reads the flag back
        // with consumeClaim().
        CLAIM.get()[0] = true;
        return false;
    }

    private static boolean probe(Path folder) {
        if (PROBE_THRESHOLD_MS <= 0) {
            // a threshold no cost can miss settles the question without writing
            return true;
        }
        Path file = folder.resolve(".ga2-sync-probe");
        try {
            Files.createDirectories(folder);
            ByteBuffer page = ByteBuffer.allocate(8192);
            // filled with a varying pattern rather than zeros
            for (int i = 0; i < page.capacity(); i++) {
                // The pattern byte is i * 31, truncated to a byte.
                page.put(i, (byte) (i * 0x1F));
            }
            double ms;
            try (FileChannel channel = FileChannel.open(file,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                    StandardOpenOption.DSYNC)) {
                page.position(0);
                // The first write extends the file. It is left out of the timing, so the timing
                // sees only the cost of write-through.
                channel.write(page, 0);
                final int n = 4;
                long start = System.nanoTime();
                for (int i = 1; i <= n; i++) {
                    page.position(0);
                    channel.write(page, i * 8192L);
                }
                // The average over four 8 KiB writes at offsets 8192 to 32768. For example, 10 ms
                // in total gives 2.5 ms, which meets the 2.0 ms default.
                ms = (System.nanoTime() - start) / 1_000_000.0 / n;
            } finally {
                Files.deleteIfExists(file);
            }
            probedMs = ms;
            boolean worth = ms >= PROBE_THRESHOLD_MS;
            LOGGER.info("region write-through costs {} ms per write -> {}",
                    String.format(Locale.ROOT, "%.2f", ms),
                    worth ? "files synced in batches" : "vanilla's write-through kept");
            return worth;
        } catch (IOException e) {
            // unmeasurable -> the safe side: nothing deferred
            LOGGER.info("region write-through probe failed ({}) -> vanilla's write-through kept", e.toString());
            return false;
        }
    }

    /** Returns and clears this thread's claim. */
    public static boolean consumeClaim() {
        boolean[] claim = CLAIM.get();
        boolean claimed = claim[0];
        claim[0] = false;
        return claimed;
    }

    /** Notes a write whose force was deferred, and decides whether to take it now. */
    public static void written(Batched file) {
        if (!file.ga2$batched()) {
            return;
        }
        WRITES.increment();
        // The count and the start time are kept on the file itself. A start time of 0 means the
        // file is clean.
        int writes = file.ga2$dirtyWrites() + 1;
        file.ga2$setDirtyWrites(writes);
        // Only the first deferred write since the last force puts the file in DIRTY and starts the
        // timer.
        if (file.ga2$dirtySince() == 0L) {
            file.ga2$setDirtySince(System.nanoTime());
            DIRTY.add(file);
            ensureTimer();
        }
        if (writes >= MAX_BATCH) {
            force(file, FORCES_FULL);
        }
    }

    /** Notes a vanilla flush of the file, which leaves nothing to force. */
    public static void flushed(Batched file) {
        if (file.ga2$batched()) {
            clean(file);
            FLUSHES.increment();
        }
    }

    /** Stops tracking a file that is being closed. */
    public static void closing(Batched file) {
        if (file.ga2$batched()) {
            clean(file);
        }
    }

    private static void clean(Batched file) {
        file.ga2$setDirtySince(0L);
        file.ga2$setDirtyWrites(0);
        DIRTY.remove(file);
    }

    static void force(Batched file, LongAdder reason) {
        // Cleaned before forcing, so writes that arrive during the force start a new batch and are
        // not lost.
        clean(file);
        if (file.ga2$closed()) {
            return;
        }
        try {
            file.ga2$channel().force(true);
            FORCES.increment();
            reason.increment();
        } catch (ClosedChannelException e) {
            // closed between the test and the force
        } catch (IOException e) {
            LOGGER.warn("region file force failed -> {}", e.toString());
        }
    }

    static int forceDue(long now, long delayNanos) {
        int forced = 0;
        for (Batched file : DIRTY) {
            long since = file.ga2$dirtySince();
            // Uses the difference of nanoTime values so the test holds even when nanoTime wraps.
            // Files cleaned since the start of the sweep read 0 and are skipped.
            if (since != 0L && now - since >= delayNanos) {
                force(file, FORCES_DUE);
                forced++;
            }
        }
        return forced;
    }

    public static int dirty() {
        return DIRTY.size();
    }

    private static void ensureTimer() {
        // A racy read, settled by the check again under the lock.
        if (timer != null) {
            return;
        }
        synchronized (TIMER_LOCK) {
            if (timer == null) {
                Thread t = new Thread(RegionSync::run, "GA2 Region Sync");
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY);
                timer = t;
                t.start();
            }
        }
    }

    private static void run() {
        long idleSince = 0L;
        while (true) {
            // The delay is read again each round, so a changed setting takes effect without a
            // restart.
            int delay = Math.max(1, delayMs());
            // wakes at half the delay, but waits at least 5 ms
            LockSupport.parkNanos(Math.max(5, delay / 2) * 1_000_000L);
            long now = System.nanoTime();
            if (DIRTY.isEmpty()) {
                if (idleSince == 0L) {
                    idleSince = now;
                } else if (now - idleSince > 30_000_000_000L) {
                    synchronized (TIMER_LOCK) {
                        // Checked again under the lock, so a write that just added a file either
                        // sees this timer still set or starts a new one.
                        if (DIRTY.isEmpty()) {
                            // idle for 30 s: the timer ends, and the next write starts a new one
                            timer = null;
                            break;
                        }
                    }
                }
                continue;
            }
            idleSince = 0L;
            forceDue(now, (long) delay * 1_000_000L);
        }
    }

    public static String stats() {
        return "region writes synced in batches: " + WRITES.sum() + " writes, " + FORCES.sum() + " forces"
                + " (batch full " + FORCES_FULL.sum() + ", time up " + FORCES_DUE.sum() + ")"
                + ", vanilla flushes " + FLUSHES.sum()
                + ", files waiting " + dirty() + (enabled() ? ", delay " + delayMs() + " ms" : ", off")
                + (Double.isNaN(probedMs) ? ""
                : "; write-through probe " + String.format(Locale.ROOT, "%.2f", probedMs)
                        + " ms per write -> " + (Boolean.TRUE.equals(worthIt) ? "batching" : "vanilla's write-through"));
    }

    /** The state a region store pins onto itself. */
    public interface Batched {
        boolean ga2$batched();

        void ga2$setBatched(boolean batched);

        long ga2$dirtySince();

        void ga2$setDirtySince(long since);

        int ga2$dirtyWrites();

        void ga2$setDirtyWrites(int writes);

        boolean ga2$closed();

        FileChannel ga2$channel();
    }
}
