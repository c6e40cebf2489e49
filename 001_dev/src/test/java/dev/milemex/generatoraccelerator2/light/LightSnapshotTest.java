package dev.milemex.generatoraccelerator2.light;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Random;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

import org.junit.jupiter.api.Test;

/** The section light map LayerLightSectionStorageMixin publishes from the changed sections, against the game's whole copy. */
class LightSnapshotTest {

    /**
     * Both maps must hold the very same DataLayer objects under the same keys (assertSame, not
     * equals), so a published map that copies or drops a layer fails.
     */
    private static void assertSameMap(Long2ObjectOpenHashMap<DataLayer> vanilla, Long2ObjectOpenHashMap<DataLayer> published) {
        assertEquals(vanilla.size(), published.size());
        assertEquals(vanilla.keySet(), published.keySet());
        for (long key : vanilla.keySet()) assertSame(vanilla.get(key), published.get(key));
    }

    @Test
    void eachPublishHoldsWhatTheWholeCopyHolds() {
        // a level of sections -5..20 (one padding section each side), chunks around -10..10
        Long2ObjectOpenHashMap<DataLayer> working = new Long2ObjectOpenHashMap<>();
        Random r = new Random(1);
        for (int x = -10; x <= 10; x++)
            for (int z = -10; z <= 10; z++)
                for (int y = -5; y <= 20; y++)
                    if (r.nextInt(3) > 0) working.put(SectionPos.asLong(x, y, z), new DataLayer(r.nextInt(16)));

        // Cloned before the publish, so later writes to working leave the expected first state as
        // it was; the clone is shallow, so its layers stay the same objects.
        Long2ObjectOpenHashMap<DataLayer> firstCopy = working.clone();
        // No earlier snapshot and an empty change set: this first publish has to carry every
        // section of working.
        LightSnapshot first = LightSnapshot.next(null, working, new LongOpenHashSet(), -5, 26);
        assertSameMap(firstCopy, first);

        // a batch: some sections copied and changed, some new (one above the range), one gone
        LongOpenHashSet changed = new LongOpenHashSet();
        for (int i = 0; i < 200; i++) {
            long key = SectionPos.asLong(r.nextInt(21) - 10, r.nextInt(26) - 5, r.nextInt(21) - 10);
            working.put(key, new DataLayer(7));
            changed.add(key);
        }
        // Section y 40 lies above the range, which starts at -5 and spans 26 sections (up to 20),
        // yet it must still be published.
        long high = SectionPos.asLong(3, 40, -3);
        working.put(high, new DataLayer(1));
        changed.add(high);
        // A removed section is listed among the changed keys as well, and the next snapshot must
        // no longer return it.
        long gone = working.keySet().iterator().nextLong();
        working.remove(gone);
        changed.add(gone);

        LightSnapshot second = LightSnapshot.next(first, working, changed, -5, 26);
        assertSameMap(working.clone(), second);
        assertNull(second.get(gone));
        // the map published before is left as it was
        assertSameMap(firstCopy, first);
    }
}
