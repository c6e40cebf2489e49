package dev.milemex.generatoraccelerator2.chunkload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Files;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

import org.junit.jupiter.api.Test;

/**
 * ChunkMapLoadMixin starts a chunk's POI read beside its terrain read; the load of that chunk arms it, and
 * SectionStoragePoiMixin takes it in place of the POI storage's own read of the same column.
 */
class PoiPrefetchTest {

    @Test
    void theStartedReadIsHandedToTheSameStorageAndPositionOnceWhileArmed() throws Exception {
        // A fresh temporary directory holds no region files, so every column reads as empty.
        SimpleRegionStorage regions = new SimpleRegionStorage(new RegionFileStorage(
                new RegionStorageInfo("test", null, "poi"), Files.createTempDirectory("ga2-poi"), false));
        Object poi = new Object();
        ChunkPos pos = new ChunkPos(3, -4);
        CompoundTag chunkTag = new CompoundTag();

        // A shared counter, so only the change is checked.
        long prefetched = ChunkLoadStats.POI_PREFETCHED.sum();
        CompletableFuture<?> read = PoiPrefetch.start(poi, regions, pos, chunkTag);
        // the prefetched read is the storage's own read: a column with no data
        assertEquals(Optional.empty(), read.join());
        assertEquals(prefetched + 1, ChunkLoadStats.POI_PREFETCHED.sum());

        // not armed yet: the storage reads for itself
        assertNull(PoiPrefetch.take(poi, pos));
        // the chunk's read (ChunkDataLoadMixin) arms it by storage and position
        PoiPrefetch.enter(new Object(), pos);
        // Armed for another storage: this storage is still not served.
        assertNull(PoiPrefetch.take(poi, pos));
        PoiPrefetch.enter(poi, pos);
        // another storage or another column of the same storage is not served
        assertNull(PoiPrefetch.take(new Object(), pos));
        assertNull(PoiPrefetch.take(poi, new ChunkPos(3, -3)));
        assertSame(read, PoiPrefetch.take(poi, pos));
        // Handed out once; a second take finds nothing.
        assertNull(PoiPrefetch.take(poi, pos));
        // Disarms, so a later take outside a chunk load finds nothing.
        PoiPrefetch.exit();

        // a load for another storage disarms, and the entry is gone once entered
        PoiPrefetch.start(poi, regions, pos, chunkTag);
        // Entering for another storage disarms and drops the started read. Entering for the right
        // storage afterwards therefore finds nothing.
        PoiPrefetch.enter(new Object(), pos, chunkTag);
        assertNull(PoiPrefetch.take(poi, pos));
        PoiPrefetch.enter(poi, pos, chunkTag);
        assertNull(PoiPrefetch.take(poi, pos));
        PoiPrefetch.exit();
    }
}
