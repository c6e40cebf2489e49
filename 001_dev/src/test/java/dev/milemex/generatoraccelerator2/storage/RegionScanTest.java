package dev.milemex.generatoraccelerator2.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import dev.milemex.generatoraccelerator2.MixinTestHost;
import dev.milemex.generatoraccelerator2.compat.HookTargets;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;

import org.junit.jupiter.api.Test;

/**
 * The scan of a region for chunks saved before blending: IOWorker's createOldDataForRegion, which
 * IOWorkerMixin answers in batched tasks on the IO worker, against the game's scan of the same chunks.
 */
class RegionScanTest {

    /** Runs in a host of its own: the game's IOWorker, or the one with IOWorkerMixin merged. */
    static final class Scenario {
        /** Region storage whose chunks are the tags held here; reading one chunk fails. */
        static final class Stored extends RegionFileStorage {
            final Map<ChunkPos, CompoundTag> chunks = new HashMap<>();
            final ChunkPos failing;

            Stored(ChunkPos failing) throws IOException {
                // The temp directory stays empty. scanChunk below answers from the map, so no
                // region file is read.
                super(new RegionStorageInfo("world", null, "chunk"), Files.createTempDirectory("ga2-scan"), false);
                this.failing = failing;
            }

            @Override
            public void scanChunk(ChunkPos pos, StreamTagVisitor visitor) throws IOException {
                // One unreadable chunk checks that both scans treat a read failure alike.
                if (pos.equals(failing)) throw new IOException("bad sector");
                CompoundTag tag = chunks.get(pos);
                // A position with no tag gives the visitor nothing, like a chunk that was never
                // saved.
                if (tag != null) tag.acceptAsRoot(visitor);
            }
        }

        private static CompoundTag chunk(int dataVersion, boolean blending) {
            CompoundTag tag = new CompoundTag();
            tag.putInt("DataVersion", dataVersion);
            tag.putString("Status", "minecraft:full");
            if (blending) tag.put("blending_data", new CompoundTag());
            return tag;
        }

        /**
         * Region (1, -1): stored chunks of old and new versions, with and without blending data, some
         * missing, one unreadable, and pending writes over some of them; the bits of the old ones and
         * the scans counted.
         */
        @SuppressWarnings("unchecked")
        static long[] scan() throws Throwable {
            // What the mixin plugin records when no other mod changes the hooked scan.
            HookTargets.record(HookTargets.STORAGE_OLD_CHUNK_SCAN, List.of());
            // Chunk (40, -20) lies in region (1, -1), since 40 >> 5 = 1 and -20 >> 5 = -1.
            Stored storage = new Stored(new ChunkPos(40, -20));
            IOWorker worker = new IOWorker(storage);
            // pendingWrites is private. Writes are put there directly so the scan has to prefer
            // them over what is stored.
            Field field = IOWorker.class.getDeclaredField("pendingWrites");
            field.setAccessible(true);
            Map<ChunkPos, IOWorker.PendingStore> pending = (Map<ChunkPos, IOWorker.PendingStore>) field.get(worker);
            int n = 0;
            // The 32 x 32 = 1024 chunks of the region cycle through seven cases by n % 7.
            for (ChunkPos pos : ChunkPos.rangeClosed(ChunkPos.minFromRegion(1, -1), ChunkPos.maxFromRegion(1, -1)).toList()) {
                switch (n++ % 7) {
                    case 0 -> storage.chunks.put(pos, chunk(3000, false));
                    case 1 -> storage.chunks.put(pos, chunk(4440, false));
                    case 2 -> storage.chunks.put(pos, chunk(4440, true));
                    case 3 -> { } // never saved
                    case 4 -> {
                        // saved old, rewritten new but not yet written
                        storage.chunks.put(pos, chunk(3000, false));
                        pending.put(pos, new IOWorker.PendingStore(chunk(4440, false)));
                    }
                    case 5 -> {
                        storage.chunks.put(pos, chunk(3000, false));
                        pending.put(pos, new IOWorker.PendingStore(null)); // being deleted
                    }
                    // Case 6 has only a pending write of an old version, with nothing stored.
                    default -> pending.put(pos, new IOWorker.PendingStore(chunk(2000, false)));
                }
            }
            // An old chunk is stored at the failing position, so only the read failure decides
            // whether it is marked.
            storage.chunks.put(storage.failing, chunk(3000, false));
            Method scan = IOWorker.class.getDeclaredMethod("createOldDataForRegion", int.class, int.class);
            scan.setAccessible(true);
            // join waits for every batched task the mixin schedules.
            BitSet old = ((CompletableFuture<BitSet>) scan.invoke(worker, 1, -1)).join();
            long[] bits = old.toLongArray();
            // The scan count is carried as one extra trailing element, so a single call returns
            // both.
            long[] out = java.util.Arrays.copyOf(bits, bits.length + 1);
            out[bits.length] = RegionScan.SCANS.sum();
            return out;
        }

        /** The same with the region scan switched off. */
        static long[] scanSwitchedOff() throws Throwable {
            // The flag is set only in this host's copy of RegionScan, so other hosts keep the scan
            // on.
            RegionScan.ENABLED = false;
            return scan();
        }
    }

    private static final String MIXIN = "dev.milemex.generatoraccelerator2.mixin.storage.IOWorkerMixin";

    @Test
    void batchedRegionScanMarksTheChunksTheGamesScanMarks() throws Throwable {
        long[] game = (long[]) MixinTestHost.call(Scenario.class, "scan", null);
        long[] batched = (long[]) MixinTestHost.call(Scenario.class, "scan", MixinTestHost.PLUGIN, MIXIN);
        // The game's host never runs RegionScan. The merged one scans the whole region once.
        assertEquals(0, game[game.length - 1]);
        assertEquals(1, batched[batched.length - 1]);
        // A length of 1 would mean an empty bit set, and the comparison below would then pass on
        // nothing.
        assertNotEquals(1, game.length, "some chunks are old");
        assertArrayEquals(java.util.Arrays.copyOf(game, game.length - 1), java.util.Arrays.copyOf(batched, batched.length - 1));
    }

    @Test
    void switchedOffTheGamesScanRuns() throws Throwable {
        long[] game = (long[]) MixinTestHost.call(Scenario.class, "scan", null);
        long[] off = (long[]) MixinTestHost.call(Scenario.class, "scanSwitchedOff", MixinTestHost.PLUGIN, MIXIN);
        // When switched off, even the scan count stays at zero, so the whole arrays match.
        assertArrayEquals(game, off);
    }
}
