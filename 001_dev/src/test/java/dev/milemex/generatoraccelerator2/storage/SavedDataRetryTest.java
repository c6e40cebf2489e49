package dev.milemex.generatoraccelerator2.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

/** The SavedData write as SavedDataSaveMixin routes it: the data is written again when another thread changed it meanwhile. */
class SavedDataRetryTest {

    /** Level data whose write walks its map; a change by another thread during the walk throws, as in the game. */
    private static final class Counters {
        final Map<String, Integer> values = new HashMap<>();
        int racesLeft;

        /**
         * Each pass that still has races left changes the map once, right after writing its first
         * entry. The walk's next step then throws ConcurrentModificationException and leaves the
         * tag half written.
         */
        CompoundTag save(CompoundTag tag) {
            boolean raced = false;
            for (Map.Entry<String, Integer> e : values.entrySet()) {
                tag.putInt(e.getKey(), e.getValue());
                if (!raced && racesLeft > 0) {
                    raced = true;
                    racesLeft--;
                    // The key is new each time, so the put changes the map's structure.
                    // Overwriting an existing key would not make the walk throw.
                    values.put("added" + racesLeft, racesLeft);
                }
            }
            return tag;
        }
    }

    @Test
    void aWriteThatRacedIsWrittenAgainToTheSameTag() {
        Counters data = new Counters();
        data.values.put("a", 1);
        data.values.put("b", 2);
        data.racesLeft = 2;
        long retried = SavedDataRetry.RETRIED.sum();
        CompoundTag tag = new CompoundTag();
        // Every attempt writes into the same tag, so the last attempt has to overwrite what the
        // raced ones left.
        CompoundTag saved = SavedDataRetry.encode(data, () -> data.save(tag));

        // the plain write of the data as it ended up
        Counters settled = new Counters();
        settled.values.putAll(data.values);
        // The map ends as a, b, added1 and added0. The raced passes wrote only keys that still
        // exist, with the same values.
        assertEquals(settled.save(new CompoundTag()), saved);
        // The counter is shared across tests, so only its rise counts: one per raced attempt.
        assertEquals(retried + 2, SavedDataRetry.RETRIED.sum());
    }

    @Test
    void aWriteThatKeepsRacingFailsAfterTheLastAttempt() {
        Counters data = new Counters();
        data.values.put("a", 1);
        data.values.put("b", 2);
        // Every attempt races, so none can complete.
        data.racesLeft = SavedDataRetry.ATTEMPTS;
        assertThrows(ConcurrentModificationException.class, () -> SavedDataRetry.encode(data, () -> data.save(new CompoundTag())));
        // Zero left shows that all attempts ran before the exception escaped.
        assertEquals(0, data.racesLeft);
    }
}
