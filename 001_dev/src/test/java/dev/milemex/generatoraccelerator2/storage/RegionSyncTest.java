package dev.milemex.generatoraccelerator2.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.compat.HookTargets;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Region files opened without write-through and synced in batches, as RegionFileSyncMixin reports their writes. */
class RegionSyncTest {
    static {
        // The loaded mods of the stand-in loader, shared by the plugin tests of this run.
        System.setProperty("ga2.mods", "biolith,sodium");
    }


    /**
     * The class shares one directory, and each test uses its own file name.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void hookInspected() {
        // Records the sync hook as unchanged by other mods, as the plugin would.
        HookTargets.record(HookTargets.STORAGE_REGION_SYNC, List.of());
    }

    /** The state RegionFileSyncMixin pins onto a region file, over a real file channel. */
    private static final class Region implements RegionSync.Batched {
        final FileChannel channel;
        boolean batched;
        /**
         * These are volatile because the sync timer reads and clears them from its own thread.
         */
        volatile long dirtySince;
        volatile int dirtyWrites;
        volatile boolean closed;

        Region(String name) throws Exception {
            // openUnsynced(true, ...) returns false when the file drops the sync it asked for. It
            // then leaves a claim on this thread, which consumeClaim takes once.
            channel = FileChannel.open(dir.resolve(name), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // the constructor's TAIL: opened unsynced under this thread's claim
            batched = !RegionSync.openUnsynced(true, null) && RegionSync.consumeClaim();
        }

        void write() throws Exception {
            channel.write(ByteBuffer.wrap(new byte[] {1, 2, 3}), 0);
            // Each write has to be reported, so that dirtySince starts the delay and dirtyWrites
            // counts toward MAX_BATCH.
            RegionSync.written(this);
        }

        @Override public boolean ga2$batched() { return batched; }
        @Override public void ga2$setBatched(boolean b) { batched = b; }
        @Override public long ga2$dirtySince() { return dirtySince; }
        @Override public void ga2$setDirtySince(long since) { dirtySince = since; }
        @Override public int ga2$dirtyWrites() { return dirtyWrites; }
        @Override public void ga2$setDirtyWrites(int writes) { dirtyWrites = writes; }
        @Override public boolean ga2$closed() { return closed; }
        @Override public FileChannel ga2$channel() { return channel; }
    }

    @Test
    void writesAreSyncedOnceTheDelayHasPassed() throws Exception {
        Region region = new Region("r.0.0.mca");
        assertTrue(region.batched);
        assertFalse(RegionSync.consumeClaim());
        // The force counters are shared across tests, so only their increases are checked.
        long due = RegionSync.FORCES_DUE.sum();
        region.write();
        region.write();
        assertEquals(2, region.dirtyWrites);
        assertTrue(region.dirtySince != 0L);
        // the timer syncs the file at most syncDelayMs (200) after its first write
        long until = System.nanoTime() + 5_000_000_000L;
        while (RegionSync.FORCES_DUE.sum() == due && System.nanoTime() < until) Thread.sleep(10);
        assertEquals(0L, region.dirtySince);
        assertEquals(0, region.dirtyWrites);
        // Two writes lead to a single force.
        assertEquals(due + 1, RegionSync.FORCES_DUE.sum());
        region.channel.close();
    }

    @Test
    void fullBatchesFlushesAndClosesEndTheWait() throws Exception {
        Region region = new Region("r.1.0.mca");
        long full = RegionSync.FORCES_FULL.sum();
        long forces = RegionSync.FORCES.sum();
        // The MAX_BATCH-th write forces the file at once, without waiting for the delay.
        for (int i = 0; i < RegionSync.MAX_BATCH; i++) region.write();
        assertEquals(full + 1, RegionSync.FORCES_FULL.sum());
        assertEquals(0, region.dirtyWrites);

        // the game's own flush leaves nothing to sync
        region.write();
        RegionSync.flushed(region);
        assertEquals(0L, region.dirtySince);

        // a file being closed is no longer tracked, and never forced
        region.write();
        region.closed = true;
        RegionSync.closing(region);
        assertEquals(0L, region.dirtySince);
        // 400 ms is twice the default delay. A force of the closed file would raise FORCES beyond
        // the one full-batch force.
        Thread.sleep(400);
        assertEquals(forces + 1, RegionSync.FORCES.sum());
        region.channel.close();
    }

    @Test
    void filesOpenedWithoutSyncOrWithBatchingOffKeepWhatWasAsked() {
        assertFalse(RegionSync.openUnsynced(false, null));
        assertFalse(RegionSync.consumeClaim());
        // A delay of 0 turns batching off: the file keeps its sync and no claim is left.
        System.setProperty("generatoraccelerator2.syncDelayMs", "0");
        try {
            assertTrue(RegionSync.openUnsynced(true, null));
            assertFalse(RegionSync.consumeClaim());
        } finally {
            // Cleared in finally so other tests read the default delay.
            System.clearProperty("generatoraccelerator2.syncDelayMs");
        }
    }
}
