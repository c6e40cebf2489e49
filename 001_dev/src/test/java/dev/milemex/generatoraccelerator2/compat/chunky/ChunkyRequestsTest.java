package dev.milemex.generatoraccelerator2.compat.chunky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Semaphore;

import org.junit.jupiter.api.Test;

/** CompatModules.init registers ChunkyRequests when Chunky is loaded; Chunky reads the count from its property. */
class ChunkyRequestsTest {

    @Test
    void registerHandsChunkyTheComputedCountAndWaitForRoomPassesWithoutPressure() {
        // System properties are shared by the whole run, so the old value is saved and put back in
        // the finally block.
        String before = System.getProperty(ChunkyRequests.PROPERTY);
        System.clearProperty(ChunkyRequests.PROPERTY);
        try {
            ChunkyRequests.register();
            Runtime rt = Runtime.getRuntime();
            // No count is configured (0 is passed), so the count comes from this JVM's processors
            // and maximum heap.
            int expected = ChunkyRequests.inFlight(0, rt.availableProcessors(), rt.maxMemory(), ChunkyRequests.BASE_SECTIONS);
            assertEquals(Integer.toString(expected), System.getProperty(ChunkyRequests.PROPERTY));
            // no memory pressure: a request is never held back, even with every permit out
            long held = ChunkyRequests.HELD_BACK.sum();
            // With no permits, a call that waited for one would never return.
            ChunkyRequests.waitForRoom(new Semaphore(0));
            assertEquals(held, ChunkyRequests.HELD_BACK.sum());
        } finally {
            if (before == null) System.clearProperty(ChunkyRequests.PROPERTY);
            else System.setProperty(ChunkyRequests.PROPERTY, before);
        }
    }

    @Test
    void countComesFromConfigOrFromProcessorsHeapAndHeightNeverBelowChunkysDefault() {
        // A configured count above 0 is used as given.
        assertEquals(20, ChunkyRequests.inFlight(20, 8, 8L << 30, 24));
        // 8 processors x 16 = 128 < 8 GiB / 24 MiB = 341
        assertEquals(128, ChunkyRequests.inFlight(0, 8, 8L << 30, 24));
        // a world twice as high costs twice the heap per request: 8 GiB / 48 MiB = 170
        assertEquals(170, ChunkyRequests.inFlight(0, 64, 8L << 30, 48));
        // 256 x 16 = 4096 and 1 TiB / 24 MiB are both far above MAX, so the count is capped there.
        assertEquals(ChunkyRequests.MAX, ChunkyRequests.inFlight(0, 256, 1L << 40, 24));
        // 1 x 16 = 16 and 256 MiB / 24 MiB = 10 are both below Chunky's default, so the default is
        // used.
        assertEquals(ChunkyRequests.CHUNKY_DEFAULT, ChunkyRequests.inFlight(0, 1, 256L << 20, 24));

        // crowded only past Chunky's default number of requests out
        assertTrue(ChunkyRequests.crowded(200, 150));
        assertFalse(ChunkyRequests.crowded(200, 151));
        assertFalse(ChunkyRequests.crowded(ChunkyRequests.CHUNKY_DEFAULT, 0));
    }
}
