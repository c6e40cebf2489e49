/*
 * Exercises the /ga2 bench commands that DfcCommand registers, on a level from ChunkHashTest whose
 * private ticketStorage field is swapped by reflection for a counting Tickets. Commands go through
 * a Brigadier dispatcher with a source that collects every reply.
 * GeneratorAccelerator.onServerTickPost advances the bench one tick, and putting chunks into the
 * Holders map is what makes them full. The tests check the tickets held at each stage, the
 * progress and report text, refusal of a second run, cancel, argument bounds, and the probe's
 * one-chunk-at-a-time order. PregenBench.onServerStopped runs after each test.
 */
package dev.milemex.generatoraccelerator2.scheduling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.milemex.generatoraccelerator2.GeneratorAccelerator;
import dev.milemex.generatoraccelerator2.dfc.verify.DfcCommand;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.Ticket;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.TicketStorage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** {@code /ga2 bench pregen|stream|probe|status|cancel}: tickets a square of chunks and counts them as they become full. */
class PregenBenchTest {
    /** The level's tickets, counted per chunk position as the server's ticket storage holds them. */
    static final class Tickets extends TicketStorage {
        /**
         * Maps each packed chunk position to its number of live tickets. Entries are dropped at
         * zero, so size() is the number of distinct chunks that still hold a ticket.
         */
        final Long2IntOpenHashMap live = new Long2IntOpenHashMap();

        @Override public synchronized void addTicket(long pos, Ticket ticket) {
            super.addTicket(pos, ticket);
            // Counted only after the superclass has added the ticket.
            live.addTo(pos, 1);
        }

        @Override public synchronized boolean removeTicket(long pos, Ticket ticket) {
            boolean removed = super.removeTicket(pos, ticket);
            // addTo returns the previous count, so a previous count of 1 means it just reached 0
            // and the key is dropped. With two tickets at one position, removing one returns 2 and
            // the entry stays at 1. A failed removal changes nothing.
            if (removed && live.addTo(pos, -1) == 1) live.remove(pos);
            return removed;
        }

        /**
         * Packs the position the same way the ticket keys are packed.
         */
        boolean has(int x, int z) { return live.containsKey(ChunkPos.pack(x, z)); }
    }

    private static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();
    static {
        // The whole command tree is registered once and shared by every test in the class.
        DfcCommand.register(DISPATCHER);
    }

    private final MinecraftServer server = new MinecraftServer(null, false);
    private final ChunkHashTest.Holders map = new ChunkHashTest.Holders();
    private final Tickets tickets = new Tickets();
    /** Everything sent to the command sources, the run's later reports included. */
    private final List<String> replies = new ArrayList<>();
    private ServerLevel level;

    @BeforeEach
    void level() throws Exception {
        level = ChunkHashTest.level(server, map);
        // Reflection replaces the chunk cache's ticket storage, so every ticket the bench adds or
        // removes passes through Tickets. This has to happen before any command runs.
        Field storage = ServerChunkCache.class.getDeclaredField("ticketStorage");
        storage.setAccessible(true);
        storage.set(level.getChunkSource(), tickets);
    }

    @AfterEach
    void stop() {
        // Ends any bench run, as a server stop would, so the next test starts without one.
        PregenBench.onServerStopped();
    }

    /** The command's result, then its replies. */
    private List<String> run(String command) throws CommandSyntaxException {
        replies.clear();
        // Permission level 2. Every message sent to the source is added to replies, including
        // reports sent later during ticks.
        int result = DISPATCHER.execute(command, new CommandSourceStack(m -> replies.add(m.getString()), level, server, 2));
        List<String> out = new ArrayList<>(replies);
        // The command's integer result goes first, as a string, ahead of its replies.
        out.add(0, String.valueOf(result));
        return out;
    }

    /** The replies sent during one server tick. */
    private List<String> tick() {
        replies.clear();
        // One post-tick call is where the bench checks progress and sends its reports.
        GeneratorAccelerator.onServerTickPost(server);
        return new ArrayList<>(replies);
    }

    private String status() throws CommandSyntaxException {
        // The status line is the first reply after the result. Its trailing timing is stripped,
        // for example "bench: 0/9 chunks after 1.2 s" becomes "bench: 0/9 chunks", so the
        // comparisons do not depend on time.
        return run("ga2 bench status").get(1).replaceAll(" after [0-9.]+ s$", "");
    }

    /** The chunks of the square become full, as the server's generation would make them. */
    private void complete(int cx, int cz, int radius) {
        // Radius 1 around 5,5 fills x 4..6 and z 4..6, which is nine chunks.
        for (int x = cx - radius; x <= cx + radius; x++)
            for (int z = cz - radius; z <= cz + radius; z++) map.put(ChunkHashTest.chunk(level, x, z));
    }

    @Test
    void pregenTicketsTheSquareAndReportsOnceItsChunksAreFull() throws Exception {
        // Radius 1 gives (2·1+1)² = 9 chunks, each ticketed at once.
        assertEquals(List.of("1", "bench: generating 9 chunks around chunk 5,5 (full, not ticking)"), run("ga2 bench pregen 5 5 1"));
        assertEquals(9, tickets.live.size());
        assertTrue(tickets.has(4, 4) && tickets.has(6, 6));

        // No chunk is full yet, so the tick sends nothing.
        assertEquals(List.of(), tick());
        assertEquals("bench: 0/9 chunks", status());

        complete(5, 5, 1);
        List<String> report = tick();
        // The first report line gives the total and time; another line lists the steps run.
        assertTrue(report.get(0).startsWith("bench: 9 chunks in "), report.toString());
        assertTrue(report.stream().anyMatch(l -> l.startsWith("bench: steps run: ")), report.toString());
        assertEquals("bench: idle", status());
        // the run's tickets go with it
        assertEquals(0, tickets.live.size());
    }

    @Test
    void streamKeepsAtMostInFlightTicketsAndReleasesEachFullChunk() throws Exception {
        // Every chunk is already full before the run starts, so each tick can retire whatever is
        // ticketed.
        complete(0, 0, 1);
        assertEquals(List.of("1", "bench: generating 9 chunks around chunk 0,0 (streamed, at most 2 pending)"),
                run("ga2 bench stream 0 0 1 2"));
        // row order from the north-west corner
        assertEquals(2, tickets.live.size());
        // The in-flight limit is 2, so only the first two chunks in row order, (-1,-1) and (0,-1),
        // are ticketed.
        assertTrue(tickets.has(-1, -1) && tickets.has(0, -1));
        // Each tick retires two full chunks and tickets the next ones. done goes 2, 4, 6, 8 while
        // the ticket count goes 2, 2, 2, 1, since at 8 only one chunk is left.
        for (int done = 2; done < 9; done += 2) {
            assertEquals(List.of(), tick());
            assertEquals("bench: " + done + "/9 chunks", status());
            assertEquals(Math.min(2, 9 - done), tickets.live.size());
        }
        // The tick after the ninth chunk is taken sends the final report and drops the last
        // ticket.
        assertTrue(tick().get(0).startsWith("bench: 9 chunks in "));
        assertEquals(0, tickets.live.size());
        assertEquals("bench: idle", status());
    }

    @Test
    void secondRunIsRefusedCancelDropsTheRunAndNothingRunningIsAnsweredQuietly() throws Exception {
        // With nothing running, cancel returns 1 and sends no reply.
        assertEquals(List.of("1"), run("ga2 bench cancel"));
        assertEquals("bench: idle", status());

        // Radius 2 gives 25 chunks; "ticking" selects the entity-ticking level named in the reply.
        assertEquals("1", run("ga2 bench pregen 0 0 2 ticking").get(0));
        assertEquals("bench: generating 25 chunks around chunk 0,0 (entity ticking)", replies.get(0));
        // While a run is active, a second one returns 0 and tickets nothing more.
        assertEquals(List.of("0", "a bench run is already in progress (/ga2 bench status, /ga2 bench cancel)"),
                run("ga2 bench stream 0 0 1 4"));
        assertEquals(25, tickets.live.size());

        // Only chunk 0,0 is made full, so the status shows 1 of 25.
        complete(0, 0, 0);
        tick();
        assertEquals("bench: 1/25 chunks", status());
        // Cancel drops all 25 tickets together with the run.
        assertEquals(List.of("1", "bench: cancelled"), run("ga2 bench cancel"));
        assertEquals(0, tickets.live.size());
        assertEquals("bench: idle", status());
        // a new run may start after a cancel
        assertEquals("1", run("ga2 bench pregen 0 0 0").get(0));

        // Each command puts one argument past what the command accepts. pregen and stream take x z
        // radius, with stream adding an in-flight limit; probe takes x z count spacing. Dispatch
        // therefore fails before the command body runs.
        for (String outside : List.of("ga2 bench pregen 0 0 129", "ga2 bench stream 0 0 1 0", "ga2 bench stream 0 0 513 1",
                "ga2 bench probe 0 0 65 1", "ga2 bench probe 0 0 1 0")) {
            assertThrows(CommandSyntaxException.class, () -> run(outside), outside);
        }
    }

    @Test
    void probeTimesOneChunkAtATimeAlongX() throws Exception {
        // A count of 2 with spacing 4 along x means chunks 10,3 and then 14,3. Only the first is
        // ticketed at the start.
        assertEquals("1", run("ga2 bench probe 10 3 2 4").get(0));
        assertTrue(tickets.has(10, 3));
        // Only one probe may run at a time; a second probe returns 0.
        assertEquals(List.of("0", "a probe is already running"), run("ga2 bench probe 0 0 1 1"));
        // a chunk not yet full keeps the probe waiting
        assertEquals(List.of(), tick());

        complete(10, 3, 0);
        // 14,3 is full early but is not counted until the probe reaches it.
        complete(14, 3, 0);
        List<String> first = tick();
        // One tick reports at most the one chunk being probed.
        assertEquals(1, first.size(), first.toString());
        assertTrue(first.get(0).matches("probe 1/2: chunk 10,3 full after \\d+ ms"), first.get(0));
        // Once 10,3 is timed, its ticket is dropped and the next chunk gets one.
        assertEquals(1, tickets.live.size());
        assertTrue(tickets.has(14, 3));

        List<String> last = tick();
        assertTrue(last.get(0).matches("probe 2/2: chunk 14,3 full after \\d+ ms"), last.toString());
        // The last tick also sends a summary with the median and maximum times and whether the
        // step lane is on.
        assertTrue(last.get(1).matches("probe: 2 chunks, median \\d+ ms, max \\d+ ms \\(step lane (on|off)\\)"), last.toString());
        assertEquals(0, tickets.live.size());
        // finished, so another probe may start
        assertEquals("1", run("ga2 bench probe 0 0 1 1").get(0));
    }
}
