/*
 * Batches block writes into the empty sections of one chunk, then fills each section's palette and
 * bit storage in one pass instead of setting blocks one at a time. A caller gets this thread's
 * writer from begin, which returns null for a chunk whose sections may already hold non-air blocks
 * or when the writer is still open. The caller then calls select to pick a section, id to turn a
 * state into a chunk-wide local id, and put to record a position, and ends with finish and close.
 * Local ids index the shared states table, and id 0 is always air. Each section keeps an id for
 * every position plus a log of the positions written, and finish packs each written section or
 * replays its log through setBlockState.
 */
package dev.milemex.generatoraccelerator2.chunkio;

import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.mixin.dfc.PalettedContainerInvoker;

import java.util.Arrays;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.util.BitStorage;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.PalettedContainer;

public final class SectionWriter {
    /**
     * Any value other than the exact string false, or no property at all, leaves the writer on.
     */
    public static final boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.sectionWrites"));
    private static final HookTargets.Hook HOOK = HookTargets.hook("noise.sectionWrites");
    /**
     * There is one writer per thread, and its sections field doubles as an in-use flag, so a
     * nested begin on the same thread gets null.
     */
    private static final ThreadLocal<SectionWriter> CACHE = ThreadLocal.withInitial(SectionWriter::new);
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    /**
     * This caps packing at air plus 15 other states, and it is also the starting size of the state
     * table and the scratch tables.
     */
    private static final int LINEAR_ENTRIES = 16;
    public static final LongAdder CHUNKS = new LongAdder();
    public static final LongAdder SECTIONS = new LongAdder();
    public static final LongAdder REPLAYED = new LongAdder();
    private static final VerifyCounter VERIFY = new VerifyCounter("sectionWrites");

    private LevelChunkSection[] sections;
    /**
     * For each section this holds the local id of all 4096 positions, indexed y * 256 + z * 16 +
     * x; the arrays are kept and reused across chunks.
     */
    private short[][] ids = new short[0][];
    /**
     * For each section this holds the positions in write order, repeats included; counts holds how
     * many entries of each log are in use.
     */
    private short[][] logs = new short[0][];
    private int[] counts = new int[0];
    private final SectionCounts tally = new SectionCounts();
    /**
     * This marks whether a section's ids were cleared for the current chunk; since the arrays are
     * reused, an untouched section holds stale ids, and finish skips it.
     */
    private boolean[] touched = new boolean[0];
    /**
     * These are cached copies of the selected section's arrays and log length; curCount is written
     * back to counts when the section changes and in finish.
     */
    private int current = -1;
    private short[] curIds;
    private short[] curLog;
    private int curCount;
    /**
     * This is the local id table shared by all sections of the chunk: id i stands for states[i],
     * and count entries are in use.
     */
    private BlockState[] states = new BlockState[LINEAR_ENTRIES];
    private int count;
    /**
     * This one-entry cache lets runs of the same state skip the scan in id.
     */
    private BlockState lastState;
    private short lastId;
    /**
     * These are scratch arrays for pack, indexed by local id: hist holds counts, map holds palette
     * ids, and order lists the non-air ids by first write.
     */
    private int[] hist = new int[LINEAR_ENTRIES];
    private int[] map = new int[LINEAR_ENTRIES];
    private short[] order = new short[LINEAR_ENTRIES];

    private SectionWriter() {
    }

    public static SectionWriter begin(ChunkAccess chunk) {
        if (!ENABLED || !HOOK.allowed()) {
            return null;
        }
        LevelChunkSection[] secs = chunk.getSections();
        // Only empty sections: the writer does not merge with blocks that are
        // already there
        for (LevelChunkSection section : secs) {
            if (section.getStates().data.palette().maybeHas(state -> state != AIR)) {
                return null;
            }
        }
        SectionWriter w = CACHE.get();
        // The writer on this thread has not been closed yet, so this chunk takes the normal write
        // path.
        if (w.sections != null) {
            return null;
        }
        w.sections = secs;
        // The arrays only grow; copyOf keeps the id and log arrays already allocated so that
        // select can reuse them.
        if (w.ids.length < secs.length) {
            w.ids = Arrays.copyOf(w.ids, secs.length);
            w.logs = Arrays.copyOf(w.logs, secs.length);
            w.counts = new int[secs.length];
            w.touched = new boolean[secs.length];
        } else {
            Arrays.fill(w.touched, false);
        }
        w.current = -1;
        // Local id 0 is air, which matches the zeros that select fills fresh id arrays with.
        w.states[0] = AIR;
        w.count = 1;
        w.lastState = AIR;
        w.lastId = 0;
        return w;
    }

    public void select(int index) {
        if (index == current) {
            return;
        }
        // This saves the outgoing section's log length, since put only updates curCount.
        if (current >= 0) {
            counts[current] = curCount;
        }
        if (!touched[index]) {
            // Ids must start out as air; the log only needs its count reset
            if (ids[index] == null) {
                // The log starts at 4096 entries, and put doubles it when repeated writes fill it.
                ids[index] = new short[4096];
                logs[index] = new short[4096];
            } else {
                Arrays.fill(ids[index], (short) 0);
            }
            counts[index] = 0;
            touched[index] = true;
        }
        current = index;
        curIds = ids[index];
        curLog = logs[index];
        curCount = counts[index];
    }

    /**
     * Precondition: select has been called, and index is a position from 0 to 4095. The id array
     * keeps only the latest id for each position, while the log records every write, so a position
     * written three times appears three times. A full log doubles, for example from 4096 to 8192
     * entries.
     */
    public void put(int index, short id) {
        curIds[index] = id;
        if (curCount == curLog.length) {
            curLog = logs[current] = Arrays.copyOf(curLog, curCount * 2);
        }
        curLog[curCount++] = (short) index;
    }

    /**
     * Compares by identity. A hit on the last state returns at once; otherwise the method scans
     * the table, and an unseen state is appended with the next id, doubling the table when it is
     * full (16 to 32). Ids are chunk-wide, so one state has the same id in every section.
     */
    public short id(BlockState state) {
        if (state == lastState) {
            return lastId;
        }
        for (int i = 0; i < count; i++) {
            if (states[i] == state) {
                lastState = state;
                lastId = (short) i;
                return (short) i;
            }
        }
        if (count == states.length) {
            states = Arrays.copyOf(states, count * 2);
        }
        states[count] = state;
        lastState = state;
        lastId = (short) count;
        return (short) count++;
    }

    /**
     * Must run after the last put and before close.
     */
    public void finish() {
        if (current >= 0) {
            counts[current] = curCount;
        }
        // hist and map are indexed by local id, so they must cover every id issued; they grow to
        // the length of the states table, which is at least count.
        if (hist.length < count) {
            hist = new int[states.length];
            map = new int[states.length];
        }
        for (int s = 0; s < sections.length; s++) {
            // Sections that were never selected, or were selected without any writes, keep their
            // existing empty container.
            if (touched[s] && counts[s] > 0) {
                pack(sections[s], ids[s], logs[s], counts[s]);
            }
        }
        CHUNKS.increment();
    }

    /**
     * This frees the writer for the next begin on this thread; entries from 1 up are nulled so the
     * states do not outlive the chunk, while slot 0 keeps air.
     */
    public void close() {
        sections = null;
        Arrays.fill(states, 1, count, null);
        count = 1;
        lastState = null;
        current = -1;
        curIds = null;
        curLog = null;
    }

    private void pack(LevelChunkSection section, short[] sectionIds, short[] log, int written) {
        SECTIONS.increment();
        int stateCount = count;
        // On this first pass hist serves only as a seen marker for each id.
        Arrays.fill(hist, 0, stateCount, 0);
        int distinct = 0;
        // Puts ids into order as first seen in the log, the order in which the writes would have
        // filled the palette.
        for (int w = 0; w < written; w++) {
            short id = sectionIds[log[w]];
            // The id is read from the logged position's current value, so a position overwritten
            // later counts under its final state; air is left out because it enters the palette
            // first.
            if (hist[id]++ == 0 && id != 0) {
                if (distinct == order.length) {
                    order = Arrays.copyOf(order, distinct * 2);
                }
                order[distinct++] = id;
            }
        }
        // Counts blocks per local id over all positions, so a position logged twice counts once.
        Arrays.fill(hist, 0, stateCount, 0);
        for (int i = 0; i < 4096; i++) {
            hist[sectionIds[i]]++;
        }
        if (distinct == 0) {
            return; // all air; sections start out empty
        }
        // For example, 15 non-air states plus air make 16 entries and still pack, while a 16th
        // non-air state sends the section to replay.
        if (distinct + 1 > LINEAR_ENTRIES) {
            // Too many states for a linear palette; fall back to per-block writes
            replay(section, sectionIds, log, written);
            return;
        }
        PalettedContainer<BlockState> container = section.getStates();
        // The bit width comes from the palette size; for example, 3 non-air states plus air give
        // ceillog2(4) = 2 bits.
        PalettedContainer.Data<BlockState> data = ((PalettedContainerInvoker) container)
                .ga2$createOrReuseData(null, Mth.ceillog2(distinct + 1));
        Palette<BlockState> palette = data.palette();
        // Air is registered first and then the states in first-write order, so the palette ids
        // come out as per-block writes would assign them; map turns local ids into these palette
        // ids.
        map[0] = palette.idFor(AIR, container);
        for (int i = 0; i < distinct; i++) {
            map[order[i]] = palette.idFor(states[order[i]], container);
        }
        BitStorage storage = data.storage();
        // The packing below needs a palette with exactly these entries and a SimpleBitStorage,
        // whose values never span two longs.
        if (palette.getSize() != distinct + 1 || !(storage instanceof SimpleBitStorage)) {
            throw new IllegalStateException("section palette of " + palette.getSize()
                    + " entries for " + (distinct + 1) + " states");
        }
        long[] raw = storage.getRaw();
        // This takes the width the storage actually reports, since the packing has to match it.
        int bits = storage.getBits();
        // For example, 4 bits fit 16 values per long, so 4096 positions fill 256 longs; 3 bits fit
        // 21 per long, so 196 longs are used, with 1 value in the last.
        int perLong = Long.SIZE / bits;
        // Pack the palette ids of all 4096 positions straight into the raw words
        int index = 0;
        for (int w = 0; w < raw.length; w++) {
            long word = 0L;
            int end = Math.min(index + perLong, 4096);
            int j = 0;
            for (; index < end; index++) {
                // Position index goes into word w at bit j * bits, so the lowest position sits in
                // the lowest bits.
                word |= (long) map[sectionIds[index]] << j * bits;
                j++;
            }
            raw[w] = word;
        }
        // The container switches to the new data only after the data is fully filled.
        container.data = data;
        SectionCounts tally = this.tally;
        // Only the non-air states in order are counted; hist[0], the air count, is not passed on.
        tally.clear();
        for (int i = 0; i < distinct; i++) {
            tally.add(states[order[i]], hist[order[i]]);
        }
        tally.addTo(section);
        // Verification is sampled once per packed section.
        if (VERIFY.sample()) {
            verify(section, sectionIds);
        }
    }

    /** Writes the logged blocks one by one through the section. */
    private void replay(LevelChunkSection section, short[] sectionIds, short[] log, int written) {
        REPLAYED.increment();
        for (int w = 0; w < written; w++) {
            // The position decodes as x = index & 15, z = index >> 4 & 15 and y = index >> 8; for
            // example, 273 gives x 1, y 1, z 1. Since sectionIds holds each position's final id, a
            // repeated position writes its final state every time.
            int index = log[w];
            section.setBlockState(index & 15, index >> 8, index >> 4 & 15, states[sectionIds[index]], false);
        }
    }

    private void verify(LevelChunkSection section, short[] sectionIds) {
        SectionCounts counts = new SectionCounts();
        // Reads all 4096 positions back and stops at the first state that differs by identity;
        // when all of them match, it checks the counts of what was read against the section's
        // counters.
        for (int i = 0; i < 4096; i++) {
            BlockState got = section.getBlockState(i & 15, i >> 8, i >> 4 & 15);
            if (got != states[sectionIds[i]]) {
                VERIFY.result(false, "index " + i, states[sectionIds[i]], got);
                return;
            }
            counts.add(got, 1);
        }
        VERIFY.result(counts.matches(section), "counters", counts, SectionCounts.of(section));
    }
}
