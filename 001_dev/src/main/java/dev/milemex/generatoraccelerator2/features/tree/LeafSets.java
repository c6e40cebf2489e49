package dev.milemex.generatoraccelerator2.features.tree;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Per-level position sets for the canopy search, backed by a dense
 * membership array over the tree's bounds and an array-based hash table
 * per level. A level whose bins cluster too badly is handed over to a
 * plain {@code HashSet<BlockPos>} (see {@link #handedOver}), rebuilt by
 * replaying that level's push/poll history so iteration order matches.
 */
final class LeafSets {
    static final int LEVELS = 7;

    private static final ThreadLocal<LeafSets> LOCAL =
        ThreadLocal.withInitial(LeafSets::new);

    /**
     * Self-check run once at class load; the sets are only used when it
     * passes.
     */
    static final boolean VERIFIED = check(20261010L, 48, 600, null) == null;

    /**
     * The sets can be turned off with the system property set to "false"; otherwise they depend on
     * VERIFIED.
     */
    static final boolean ENABLED = !"false".equals(
        System.getProperty("generatoraccelerator2.leafSets")) && VERIFIED;

    static LeafSets get() {
        return LOCAL.get();
    }

    // dense membership array: one byte per cell, bit k set = the cell is
    // in the set of level k
    private int minX, minY, minZ, sizeX, sizeZ;
    private byte[] member;

    // ---- shared node pool: chain link, hash and cell per node ---------
    private int[] next;
    private int[] hash;
    private int[] cell;
    private int nodes;

    private final int[] cap = new int[LEVELS];
    private final int[] size = new int[LEVELS];
    private final int[] low = new int[LEVELS];
    private final int[][] head = new int[LEVELS][];
    private final int[][] tail = new int[LEVELS][];
    private final long[][] used = new long[LEVELS][];

    // ---- per level: the BlockPos set, live after a hand-over ----------
    private final HashSet<BlockPos>[] real = new HashSet[LEVELS];

    // push history (cell, or -1 for a poll) since begin() —
    // replayed into real[] on a hand-over
    private final int[][] history = new int[LEVELS][];
    private final int[] historyLength = new int[LEVELS];

    // ---- poll results -------------------------------------------------

    int x, y, z;

    /**
     * Arrays above 1 MiB are shrunk by trim() once a later canopy is much smaller.
     */
    private static final int TRIM_BYTES = 1 << 20;

    private LeafSets() {
        trim();
    }

    /** Replace the big arrays with small fresh ones. */
    private void trim() {
        member = new byte[4096];
        next = new int[1024];
        hash = new int[1024];
        cell = new int[1024];
        for (int l = 0; l < LEVELS; l++) {
            head[l] = new int[16];
            tail[l] = new int[16];
            used[l] = new long[1];
            history[l] = new int[256];
        }
    }

    /**
     * Reset for a new canopy and seed level 0 with the logs. Returns
     * false when the box is too large or a log lies outside it.
     */
    boolean begin(BoundingBox box, Set<BlockPos> logs) {
        minX = box.minX();
        minY = box.minY();
        minZ = box.minZ();
        sizeX = box.getXSpan();
        sizeZ = box.getZSpan();
        long volume = (long) sizeX * box.getYSpan() * sizeZ;
        // one byte per cell: refuse boxes over 64M cells
        if (volume > 1 << 26) return false;

        // shrink back after a large canopy once the current one is small
        if (member.length > TRIM_BYTES && volume * 4 < member.length) trim();
        if (member.length < volume) {
            // Grow at least doubling, so a sequence of growing boxes reallocates only a
            // logarithmic number of times.
            member = new byte[(int) Math.max(volume, member.length * 2L)];
        } else {
            // Only the used prefix is cleared; bytes past volume are stale but never indexed for
            // this box.
            Arrays.fill(member, 0, (int) volume, (byte) 0);
        }
        nodes = 0;
        Arrays.fill(cap, 0);
        Arrays.fill(size, 0);
        Arrays.fill(real, null);
        Arrays.fill(historyLength, 0);
        for (BlockPos pos : logs) {
            // All logs are checked before any is added, so a refusal leaves no partial level 0.
            if (!box.isInside(pos)) return false;
        }
        for (BlockPos pos : logs) {
            add(0, pos.getX(), pos.getY(), pos.getZ());
        }
        return true;
    }

    boolean isEmpty(int level) {
        HashSet<BlockPos> set = real[level];
        return set != null ? set.isEmpty() : size[level] == 0;
    }

    /** Add a position to the set of {@code level}. */
    void add(int level, int x, int y, int z) {
        HashSet<BlockPos> set = real[level];
        if (set != null) {
            set.add(new BlockPos(x, y, z));
            return;
        }
        // Cell index in x-fastest, then z, then y order; poll() and handOver() decode the same
        // layout.
        int c = (x - minX) + sizeX * ((z - minZ) + sizeZ * (y - minY));
        int bit = 1 << level;
        // The membership bit rejects duplicates without walking the chain.
        if ((member[c] & bit) != 0) return;
        // BlockPos-style hash, high bits spread into the low ones
        int h = ((y + z * 31) * 31 + x);
        // The table uses only the low bits, so high bits are folded in before masking.
        h ^= h >>> 16;
        if (cap[level] == 0) open(level);
        int[] hd = head[level];
        // cap is always a power of two (16, doubled), so the mask equals a modulo.
        int b = h & (cap[level] - 1);
        int first = hd[b];
        boolean treeBin = false;
        if (first >= 0) {
            int len = 1;
            for (int e = next[first]; e >= 0; e = next[e]) len++;
            if (len >= 8) {
                // a long chain: once the table has 64 bins, hand this
                // level over to a BlockPos set; below that, grow
                if (cap[level] >= 64) {
                    // After a hand-over the table for this level is abandoned; all later calls go
                    // through real[level].
                    handOver(level);
                    real[level].add(new BlockPos(x, y, z));
                    return;
                }
                // At 8 or more entries in a chain below 64 bins, the table is doubled after this
                // insert instead.
                treeBin = true;
            }
        }
        int n = node(h, c);
        if (first < 0) {
            hd[b] = n;
            // The bit in used marks a non-empty bin, so poll() can find the lowest one by scanning
            // words.
            used[level][b >>> 6] |= 1L << b;
            // low is a lower bound on the first non-empty bin, kept so poll() need not scan from
            // zero.
            if (b < low[level]) low[level] = b;
        } else {
            next[tail[level][b]] = n;
        }
        tail[level][b] = n;
        member[c] |= (byte) bit;
        record(level, c);
        if (treeBin) resize(level);
        // Load factor 3/4, e.g. cap 16 resizes when size reaches 13.
        if (++size[level] > cap[level] / 4 * 3) resize(level);
    }

    /**
     * Pop one position at {@code level} into {@link #x}/{@link #y}/{@link #z}
     * and clear its membership (other levels keep theirs).
     */
    void poll(int level) {
        HashSet<BlockPos> set = real[level];
        if (set != null) {
            Iterator<BlockPos> it = set.iterator();
            // Polling an empty level throws; callers test isEmpty() first.
            BlockPos pos = it.next();
            it.remove();
            x = pos.getX();
            y = pos.getY();
            z = pos.getZ();
            return;
        }
        long[] u = used[level];
        int w = low[level] >>> 6;
        while (u[w] == 0) w++;
        int b = (w << 6) + Long.numberOfTrailingZeros(u[w]);
        low[level] = b;
        int[] hd = head[level];
        int n = hd[b];
        int after = next[n];
        hd[b] = after;
        // The bin's bit is cleared only when its chain empties.
        if (after < 0) u[w] &= ~(1L << b);
        size[level]--;
        // -1 in history replays as "remove the first element", matching HashSet iteration order at
        // hand-over time.
        record(level, -1);
        int c = cell[n];
        member[c] &= (byte) ~(1 << level);
        // Inverse of the cell index in add(): x is the remainder by sizeX, then z and y from the
        // quotient.
        x = minX + c % sizeX;
        int rest = c / sizeX;
        z = minZ + rest % sizeZ;
        y = minY + rest / sizeZ;
    }

    // ---- internals ----------------------------------------------------

    private int node(int h, int c) {
        int n = nodes++;
        // Nodes are only appended during one canopy; polled nodes are not reused until begin()
        // resets the count.
        if (n == next.length) {
            next = Arrays.copyOf(next, n * 2);
            hash = Arrays.copyOf(hash, n * 2);
            cell = Arrays.copyOf(cell, n * 2);
        }
        next[n] = -1;
        hash[n] = h;
        cell[n] = c;
        return n;
    }

    private void open(int level) {
        cap[level] = 16;
        // head rows are at least 16 long from trim(), so bin heads fill in place.
        Arrays.fill(head[level], 0, 16, -1);
        used[level][0] = 0L;
        low[level] = 0;
    }

    /** Double the bin table, splitting each chain into lower and upper half. */
    private void resize(int level) {
        int old = cap[level];
        int cap2 = old * 2;
        if (head[level].length < cap2) {
            head[level] = Arrays.copyOf(head[level], cap2);
            tail[level] = Arrays.copyOf(tail[level], cap2);
        }
        int[] hd = head[level];
        int[] tl = tail[level];
        // One bit per bin, rounded up to whole longs, e.g. 128 bins need 2 words.
        int words = (cap2 + 63) >>> 6;
        if (used[level].length < words) used[level] = new long[words];
        long[] u = used[level];
        Arrays.fill(u, 0, words, 0L);
        for (int j = 0; j < old; j++) {
            int e = hd[j];
            int loHead = -1, loTail = -1, hiHead = -1, hiTail = -1;
            while (e >= 0) {
                int after = next[e];
                // The bit equal to the old capacity decides the new bin: j when clear, j + old
                // when set, keeping chain order.
                if ((hash[e] & old) == 0) {
                    if (loTail < 0) loHead = e;
                    else next[loTail] = e;
                    loTail = e;
                } else {
                    if (hiTail < 0) hiHead = e;
                    else next[hiTail] = e;
                    hiTail = e;
                }
                e = after;
            }
            if (loTail >= 0) {
                next[loTail] = -1;
                u[j >>> 6] |= 1L << j;
            }
            if (hiTail >= 0) {
                next[hiTail] = -1;
                int k = j + old;
                u[k >>> 6] |= 1L << k;
            }
            hd[j] = loHead;
            tl[j] = loTail;
            hd[j + old] = hiHead;
            tl[j + old] = hiTail;
        }
        cap[level] = cap2;
        // Bins move, so the lower bound restarts at zero.
        low[level] = 0;
    }

    private void record(int level, int c) {
        int n = historyLength[level];
        if (n == history[level].length) {
            // The history grows by doubling and is cleared only by begin().
            history[level] = Arrays.copyOf(history[level], n * 2);
        }
        history[level][n] = c;
        historyLength[level] = n + 1;
    }

    /**
     * Move {@code level} to a BlockPos set by replaying its push/poll
     * history; a -1 removes the set's first element.
     */
    private void handOver(int level) {
        HashSet<BlockPos> set = new HashSet<>();
        int[] h = history[level];
        int n = historyLength[level];
        for (int i = 0; i < n; i++) {
            int c = h[i];
            if (c >= 0) {
                int rest = c / sizeX;
                // Same decoding as poll(), giving the positions that add() pushed.
                set.add(new BlockPos(minX + c % sizeX, minY + rest / sizeZ,
                    minZ + rest % sizeZ));
            } else {
                // Each poll is replayed against the set, so its contents and iteration order match
                // a HashSet that saw the same sequence.
                Iterator<BlockPos> it = set.iterator();
                it.next();
                it.remove();
            }
        }
        real[level] = set;
    }

    /**
     * Model check: random boxes and interleaved push/poll sequences,
     * against a plain {@code HashSet<BlockPos>} per level. Returns null
     * on success, otherwise a description of the first mismatch.
     */
    static String check(long seed, int runs, int ops, int[] handedOver) {
        Random random = new Random(seed);
        LeafSets sets = new LeafSets();
        for (int run = 0; run < runs; run++) {
            // alternate boxes near the origin and far out, and keep every
            // push inside the box
            boolean near = (run & 1) == 0;
            // Far boxes test coordinates near ±30,000,000, where cell arithmetic must still hold.
            int x0 = near ? random.nextInt(40) - 20 : random.nextInt(60_000_000) - 30_000_000;
            int z0 = near ? random.nextInt(40) - 20 : random.nextInt(60_000_000) - 30_000_000;
            int y0 = random.nextInt(300) - 64;
            int sx = 3 + random.nextInt(22);
            int sy = 3 + random.nextInt(28);
            int sz = 3 + random.nextInt(22);
            BoundingBox box = new BoundingBox(x0, y0, z0,
                x0 + sx - 1, y0 + sy - 1, z0 + sz - 1);
            // the logs seed level 0
            Set<BlockPos> logs = new HashSet<>();
            int nLogs = random.nextInt(Math.min(40, sx * sy * sz));
            for (int i = 0; i < nLogs; i++) {
                logs.add(new BlockPos(x0 + random.nextInt(sx),
                    y0 + random.nextInt(sy), z0 + random.nextInt(sz)));
            }
            Set<BlockPos>[] expected = new Set[LEVELS];
            for (int l = 0; l < LEVELS; l++) expected[l] = new HashSet<>();
            expected[0].addAll(logs);
            if (!sets.begin(box, logs)) return "run " + run + ": begin refused";

            // a diagonal plane for clustered pushes, mixed with random ones
            int diagonal = random.nextInt(sx + sz);
            int dy = random.nextInt(sy);
            for (int op = 0; op < ops; op++) {
                int level = random.nextInt(LEVELS);
                if (random.nextInt(10) < 7 || expected[level].isEmpty()) {
                    int x, y, z;
                    // A diagonal at one height clusters hashes into few bins, which is what forces
                    // hand-overs.
                    if (near && random.nextInt(3) == 0) {
                        // clustered push: a diagonal at a fixed height
                        x = x0 + random.nextInt(sx);
                        z = z0 + Math.floorMod(diagonal - (x - x0), sz);
                        y = y0 + dy;
                    } else {
                        x = x0 + random.nextInt(sx);
                        y = y0 + random.nextInt(sy);
                        z = z0 + random.nextInt(sz);
                    }
                    expected[level].add(new BlockPos(x, y, z));
                    sets.add(level, x, y, z);
                } else {
                    Iterator<BlockPos> it = expected[level].iterator();
                    BlockPos want = it.next();
                    it.remove();
                    sets.poll(level);
                    if (want.getX() != sets.x || want.getY() != sets.y
                        || want.getZ() != sets.z) {
                        return "run " + run + " op " + op + " set " + level
                            + ": expected " + want + ", got "
                            + sets.x + "," + sets.y + "," + sets.z;
                    }
                }
                // Emptiness is compared after every operation, so a stale size or bit is caught
                // early.
                if (expected[level].isEmpty() != sets.isEmpty(level)) {
                    return "run " + run + " op " + op + " set " + level
                        + ": emptiness differs";
                }
            }
            if (handedOver != null) handedOver[0] += sets.handedOver();
            for (int level = 0; level < LEVELS; level++) {
                Iterator<BlockPos> it = expected[level].iterator();
                while (it.hasNext()) {
                    BlockPos want = it.next();
                    it.remove();
                    sets.poll(level);
                    if (want.getX() != sets.x || want.getY() != sets.y
                        || want.getZ() != sets.z) {
                        return "run " + run + " drain set " + level
                            + ": expected " + want + ", got "
                            + sets.x + "," + sets.y + "," + sets.z;
                    }
                }
                // After draining, every level must report empty on both sides.
                if (!sets.isEmpty(level)) return "run " + run + " drain set " + level + ": not empty";
            }
        }
        return null;
    }

    /** Levels currently answering through the BlockPos set. */
    int handedOver() {
        int n = 0;
        for (HashSet<BlockPos> s : real) if (s != null) n++;
        return n;
    }
}
