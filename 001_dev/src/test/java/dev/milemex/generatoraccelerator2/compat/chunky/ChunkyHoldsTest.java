package dev.milemex.generatoraccelerator2.compat.chunky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;

/**
 * ServerChunkCacheHoldsMixin reports Chunky's radius-0 tickets (asked when added, done when removed) and ticks the
 * holds; the chunks left uncovered next to finished requests stay ticketed until Chunky asked for all around them.
 */
class ChunkyHoldsTest {
    static {
        // The loaded mods of the stand-in loader, shared by the tests of this run (see ViewMixinPluginTest).
        System.setProperty("ga2.mods", "biolith,sodium");
    }


    /** The tickets as ChunkyHoldTickets would add and remove them; every chunk counts as loaded. */
    private final List<Long> kept = new ArrayList<>();
    private final List<Long> letGo = new ArrayList<>();
    /**
     * Both lists keep call order, so the tests can compare which chunks were held and which were
     * let go; every keep reports the chunk as loaded.
     */
    private final ChunkyHolds.Tickets tickets = new ChunkyHolds.Tickets() {
        @Override public boolean keep(long pos) { return kept.add(pos); }
        @Override public void letGo(long pos) { letGo.add(pos); }
    };

    @Test
    void chunksNextToAFinishedRequestAreHeldUntilChunkyAskedForAllAroundThem() {
        // With 1 the held square is 3x3, nine chunks; the cap of 100 is above nine, so nothing is
        // let go for the cap.
        ChunkyHolds holds = new ChunkyHolds(tickets, 1, 100);
        holds.asked(0, 0, 0L);
        // An open request still covers its chunk, so asking alone holds nothing.
        assertEquals(List.of(), kept);
        holds.done(0, 0, 1L);
        // the 3x3 square around the request lost its only cover: all nine are held
        assertEquals(9, kept.size());
        assertTrue(holds.isKept(ChunkPos.pack(0, 0)));
        assertTrue(holds.isKept(ChunkPos.pack(-1, 1)));
        assertFalse(holds.isKept(ChunkPos.pack(2, 0)));

        // Chunky asks for the rest of the square around (0, 0): the centre is let go on the last ask
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                // The centre is skipped: it was asked and finished above.
                if (x != 0 || z != 0) holds.asked(x, z, 2L);
            }
        }
        assertTrue(letGo.contains(ChunkPos.pack(0, 0)), letGo.toString());
        assertFalse(holds.isKept(ChunkPos.pack(0, 0)));
        // asking twice for the same chunk and a done for a chunk never asked change nothing
        holds.asked(1, 1, 3L);
        holds.done(5, 5, 3L);
        assertEquals(9, kept.size());
    }

    @Test
    void theCapLetsTheOldestGoAndAnIdleChunkyLetsEverythingGo() {
        ChunkyHolds holds = new ChunkyHolds(tickets, 1, 4);
        holds.asked(0, 0, 0L);
        holds.done(0, 0, 0L);
        assertEquals(9, kept.size());
        // Nine were held against a cap of 4, so the five kept first are let go at once and in that
        // order.
        assertEquals(5, letGo.size());
        assertEquals(kept.subList(0, 5), letGo);
        assertEquals(4, holds.keptCount());

        // a lower cap (memory pressure gives 0) applies on the next tick
        holds.tick(1L, 2);
        assertEquals(2, holds.keptCount());
        // nothing open for longer than IDLE_NANOS: Chunky stopped
        holds.tick(ChunkyHolds.IDLE_NANOS + 1, 2);
        assertEquals(0, holds.keptCount());
        assertEquals(9, letGo.size());
    }

    @Test
    void capZeroRecordsNothing() {
        ChunkyHolds holds = new ChunkyHolds(tickets, 1, 0);
        holds.asked(0, 0, 0L);
        holds.done(0, 0, 0L);
        assertEquals(List.of(), kept);
        // the automatic cap: 1.5 MiB of heap per chunk, at most MAX_AUTO
        assertEquals(1365, ChunkyHolds.autoCap(2048L << 20));
        assertEquals(ChunkyHolds.MAX_AUTO, ChunkyHolds.autoCap(64L << 30));
    }
}
