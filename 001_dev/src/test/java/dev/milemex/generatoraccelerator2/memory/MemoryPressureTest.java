package dev.milemex.generatoraccelerator2.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The heap after each collection feeds MemoryPressure (as its GC listener does); entering pressure trims every
 * registered cache at once, and the server tick trims idle caches every PERIOD_TICKS ticks.
 */
class MemoryPressureTest {

    /** Each trim call as "pressure" or "idle". */
    private final List<String> trims = new ArrayList<>();
    /**
     * Records whether each trim ran under pressure.
     */
    private final IdleTrims.Trimmable cache = (now, pressure) -> trims.add(pressure ? "pressure" : "idle");

    /**
     * 1000 MiB of max heap; each sample passes the used heap and this max.
     */
    private static final long MAX = 1000L << 20;

    @Test
    void eightFullCollectionsInARowRaisePressureAndTrimAtOnceUntilTheHeapDropsBelowLow() {
        IdleTrims.register(cache);
        // Fill the ring with half-full samples.
        for (int i = 0; i < MemoryPressure.SAMPLES; i++) {
            MemoryPressure.update(MAX / 2, MAX);
        }
        assertFalse(MemoryPressure.high());

        // seven high samples still leave one low one in the ring
        for (int i = 0; i < MemoryPressure.SAMPLES - 1; i++) {
            MemoryPressure.update(MAX * 9 / 10, MAX);
        }
        assertFalse(MemoryPressure.high());
        assertEquals(List.of(), trims);
        // The last low sample is pushed out, so every sample is high: the flag rises and all
        // caches are trimmed at once, just once.
        MemoryPressure.update(MAX * 9 / 10, MAX);
        assertTrue(MemoryPressure.high());
        assertEquals(List.of("pressure"), trims);

        // between LOW (0.70) and HIGH the flag holds; one sample below LOW releases it
        MemoryPressure.update(MAX * 8 / 10, MAX);
        assertTrue(MemoryPressure.high());
        // 0.6 is below LOW, so the flag drops.
        MemoryPressure.update(MAX * 6 / 10, MAX);
        assertFalse(MemoryPressure.high());
        // Leaving pressure trims nothing.
        assertEquals(List.of("pressure"), trims);
    }

    @Test
    void serverTicksTrimIdleCachesOncePerPeriod() {
        IdleTrims.register(cache);
        // the period may have been started by another test's ticks: tick up to the next scan first
        for (int i = 0; i < IdleTrims.PERIOD_TICKS && trims.isEmpty(); i++) {
            IdleTrims.tick();
        }
        assertEquals(1, trims.size());
        trims.clear();
        // One tick short of a period: no trim.
        for (int i = 0; i < IdleTrims.PERIOD_TICKS - 1; i++) {
            IdleTrims.tick();
        }
        assertEquals(List.of(), trims);
        IdleTrims.tick();
        // The idle scan passes the pressure flag as it stands at that tick.
        assertEquals(List.of(MemoryPressure.high() ? "pressure" : "idle"), trims);
    }
}
