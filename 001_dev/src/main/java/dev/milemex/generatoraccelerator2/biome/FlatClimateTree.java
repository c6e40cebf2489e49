package dev.milemex.generatoraccelerator2.biome;

import dev.milemex.generatoraccelerator2.Ga2Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.biome.Climate;

/**
 * A vanilla {@link Climate.RTree} flattened so that searches walk primitive arrays instead of the
 * record tree: one 12-long chunk per node (min/max for six coordinates), nodes in breadth-first
 * order. A leaf is simply a node with no children.
 *
 * <p>The traversal stack is per thread.
 */
public final class FlatClimateTree {

    /** Result of {@link #fittestColumns}: the ultimate and penultimate node ids and their distances. */
    public static final class Fittest {
        public final int[] ids = new int[2];
        public final long[] distance = new long[2];
    }

    @FunctionalInterface
    public interface LeafIndexer {
        void index(Climate.RTree.Leaf<?> leaf, int id);
    }

    /** Coordinate bound within which the squared-distance sums cannot overflow. */
    private static final long SMALL = 1L << 29;

    private static boolean within(long v) {
        return v >= -SMALL && v <= SMALL;
    }

    private static final ThreadLocal<int[]> STACK = ThreadLocal.withInitial(() -> new int[64]);

    public volatile Object compatData;
    public volatile Object compatFields;

    private final long[] bounds;    // 6 min/max pairs per node
    private final long[] offsetTerm; // squared distance of the offset parameter from 0, per node
    private final int[] first;
    private final int[] count;
    private final Climate.RTree.Leaf<?>[] leaves;
    private final int depth;
    private final boolean small;

    private FlatClimateTree(long[] bounds, long[] offsetTerm, int[] first, int[] count, Climate.RTree.Leaf<?>[] leaves, int depth, boolean small) {
        this.small = small;
        this.bounds = bounds;
        this.offsetTerm = offsetTerm;
        this.first = first;
        this.count = count;
        this.leaves = leaves;
        this.depth = depth;

        // Registered weakly, so the set does not keep a tree alive.
        ALL.add(this);
    }

    /** Flattens {@code tree}. Invokes {@code indexer.index(leaf, id)} for every leaf so a caller can index by value. */
    public static FlatClimateTree build(Climate.RTree<?> tree, LeafIndexer indexer) {
        List<Climate.RTree.Node<?>> order = new ArrayList<>();
        List<int[]> children = new ArrayList<>();

        order.add(tree.root);
        // Breadth-first: each subtree's children are appended together, so a node's children have
        // consecutive ids, always after their parent's.
        for (int head = 0; head < order.size(); head++) {
            Climate.RTree.Node<?> node = order.get(head);
            if (node instanceof Climate.RTree.SubTree<?> subTree) {
                int start = order.size();
                for (Climate.RTree.Node<?> child : subTree.children) order.add(child);

                children.add(new int[]{start, subTree.children.length});
            } else {
                children.add(new int[]{0, 0});
            }
        }

        int nodes = order.size();
        long[] bounds = new long[nodes * 12];
        long[] offsetTerm = new long[nodes];
        int[] first = new int[nodes];
        int[] count = new int[nodes];
        Climate.RTree.Leaf<?>[] leaves = new Climate.RTree.Leaf[nodes];

        boolean small = true;

        for (int id = 0; id < nodes; id++) {
            Climate.RTree.Node<?> node = order.get(id);
            Climate.Parameter[] space = node.parameterSpace;
            for (int d = 0; d < 6; d++) {
                bounds[id * 12 + 2 * d] = space[d].min();
                bounds[id * 12 + 2 * d + 1] = space[d].max();
            }
            // The offset coordinate is measured against a query of 0, so its squared term is fixed
            // per node and stored once; e.g. a range [3, 7] gives 3 * 3 = 9.
            long t = distance(space[6].min(), space[6].max(), 0L);
            offsetTerm[id] = t * t;

            // All seven planes, offset included, must lie within SMALL for the tree to count as
            // small; one outside bound turns off early cut-offs and the group table.
            for (int d = 0; d < 7; d++) small &= within(space[d].min()) && within(space[d].max());

            first[id] = children.get(id)[0];
            count[id] = children.get(id)[1];

            if (node instanceof Climate.RTree.Leaf<?> leaf) {
                // A leaf with children would be searched as a subtree and never returned as a
                // result.
                if (count[id] != 0) throw new IllegalStateException("leaf with children");

                leaves[id] = leaf;
                indexer.index(leaf, id);
            } else if (count[id] == 0) {
                // Any node type other than Leaf or SubTree is rejected so that every childless
                // node has a leaf entry.
                throw new IllegalStateException("unknown climate tree node " + node.getClass());
            }
        }

        return new FlatClimateTree(bounds, offsetTerm, first, count, leaves, depthOf(first, count, 0), small);
    }

    /**
     * Recursion depth equals tree depth; a single leaf has depth 1.
     */
    private static int depthOf(int[] first, int[] count, int node) {
        int d = 0;
        for (int c = first[node]; c < first[node] + count[node]; c++) {
            d = Math.max(d, depthOf(first, count, c));
        }
        return d + 1;
    }

    /** Distance from {@code q} to the interval {@code [min, max]}. */
    private static long distance(long min, long max, long q) {
        long minDist = q - max;
        long maxDist = min - q;
        // Zero inside the interval; otherwise the gap to the nearer end, e.g. q = 10 against [2,
        // 5] gives 5 and q = 0 gives 2.
        return minDist > 0 ? minDist : Math.max(maxDist, 0L);
    }

    public long distanceTo(int id, long q0, long q1, long q2, long q3, long q4, long q5) {
        return nodeDistance(id, q0, q1, q2, q3, q4, q5);
    }

    /** Squared distance from the query to the node's box, offset term included. */
    private long nodeDistance(int id, long q0, long q1, long q2, long q3, long q4, long q5) {
        long[] b = bounds;
        int o = id * 12;
        long s = offsetTerm[id];
        long i0 = distance(b[o], b[o + 1], q0);
        s += i0 * i0;
        long i1 = distance(b[o + 2], b[o + 3], q1);
        s += i1 * i1;
        long i2 = distance(b[o + 4], b[o + 5], q2);
        s += i2 * i2;
        long i3 = distance(b[o + 6], b[o + 7], q3);
        s += i3 * i3;
        long i4 = distance(b[o + 8], b[o + 9], q4);
        s += i4 * i4;
        long i5 = distance(b[o + 10], b[o + 11], q5);
        s += i5 * i5;
        return s;
    }

    /**
     * {@link #nodeDistance}, but may stop early and return a partial sum once that sum is already
     * {@code >= stopAt}; a result below {@code stopAt} is always the full distance.
     */
    private long nodeDistanceBelow(int id, long q0, long q1, long q2, long q3, long q4, long q5, long stopAt) {
        long[] b = bounds;
        int o = id * 12;
        long s = offsetTerm[id];
        long q2D = distance(b[o + 4], b[o + 5], q2);
        s += q2D * q2D;
        long q3D = distance(b[o + 6], b[o + 7], q3);
        s += q3D * q3D;
        // Planes 2 and 3 are summed first so the early checks can cut off sooner; every term is
        // non-negative, so a partial sum at or above stopAt stays there.
        if (s >= stopAt) return s;

        long q0D = distance(b[o], b[o + 1], q0);
        s += q0D * q0D;
        long q1D = distance(b[o + 2], b[o + 3], q1);
        s += q1D * q1D;
        if (s >= stopAt) return s;

        long q4D = distance(b[o + 8], b[o + 9], q4);
        s += q4D * q4D;
        long q5D = distance(b[o + 10], b[o + 11], q5);
        s += q5D * q5D;
        return s;
    }

    /**
     * {@code true} when no other leaf lies at the same distance from the query as leaf {@code id}.
     */
    public boolean alone(long q0, long q1, long q2, long q3, long q4, long q5, int id) {
        return alone(q0, q1, q2, q3, q4, q5, id, false, null, Integer.MIN_VALUE);
    }

    /**
     * {@link #alone}; with {@code byValue}, an equally distant leaf holding the same value (by identity)
     * does not count.
     */
    public boolean alone(long q0, long q1, long q2, long q3, long q4, long q5, int id, boolean byValue) {
        return alone(q0, q1, q2, q3, q4, q5, id, byValue, null, Integer.MIN_VALUE);
    }

    /**
     * {@link #alone}, where an equally distant leaf whose key equals that of leaf {@code id} or
     * {@code key} does not count.
     */
    public boolean secondAlone(long q0, long q1, long q2, long q3, long q4, long q5, int id, int[] keys, int key) {
        return alone(q0, q1, q2, q3, q4, q5, id, false, keys, key);
    }

    private boolean alone(long q0, long q1, long q2, long q3, long q4, long q5, int id, boolean byValue, int[] keys, int key) {
        // A negative id has no leaf to compare with and counts as alone.
        if (id < 0) return true;
        // a root without children is the only leaf, so nothing can tie with it
        if (this.count[0] == 0) return true;

        Object value = byValue ? this.leaves[id].value : null;
        int ownKey = keys == null ? Integer.MIN_VALUE : keys[id];
        long closestDistance = nodeDistance(id, q0, q1, q2, q3, q4, q5);

        int[] first = this.first;
        int[] count = this.count;
        // A fresh stack here, not the per-thread one, so this can be called while a search on the
        // same thread holds that stack.
        int[] stack = new int[(depth + 1) * 2];
        int sp = 0;

        stack[0] = 0;
        stack[1] = first[0];
        while (sp >= 0) {
            int ptr = sp * 2;
            int node = stack[ptr];
            int idx = stack[ptr + 1];
            if (idx == first[node] + count[node]) {
                sp--;
                continue;
            }
            stack[ptr + 1] = idx + 1;

            long distance = nodeDistance(idx, q0, q1, q2, q3, q4, q5);
            // Less-or-equal, not less: subtrees at exactly the leaf's distance may hold a tying
            // leaf and must be opened.
            if (distance <= closestDistance) {
                if (count[idx] == 0) {
                    // another leaf at exactly the same distance, not excused by value or key
                    if (idx != id
                            && distance == closestDistance
                            && (!byValue || this.leaves[idx].value != value)
                            && (keys == null || keys[idx] != ownKey && keys[idx] != key)) {
                        return false;
                    }
                } else {
                    sp++;
                    stack[sp * 2] = idx;
                    stack[sp * 2 + 1] = first[idx];
                }
            }
        }

        return true;
    }

    public int search(long q0, long q1, long q2, long q3, long q4, long q5, int last) {
        // a root without children is itself the only leaf
        if (this.count[0] == 0) return 0;

        int best = last;
        // Starting from the previous answer's distance lets the walk prune nearly everything when
        // the hint is still nearest.
        long bestDistance = last < 0 ? Long.MAX_VALUE : nodeDistance(last, q0, q1, q2, q3, q4, q5);

        int[] stack = STACK.get();
        // The stack needs two ints per level: the node and its next-child cursor; depth + 1 levels
        // cover root to deepest leaf.
        if (stack.length < (depth + 1) * 2) {
            stack = new int[(depth + 1) * 2];
            STACK.set(stack);
        }

        int[] first = this.first;
        int[] count = this.count;

        // Cutting a sum short is only used when both the tree and the query are within SMALL, so
        // the partial sums compared never overflow.
        boolean bounded = this.small && within(q0) && within(q1) && within(q2) && within(q3) && within(q4) && within(q5);

        int sp = 0;
        stack[0] = 0;
        stack[1] = first[0];

        while (sp >= 0) {
            int ptr = sp * 2;
            int node = stack[ptr];

            int idx = stack[ptr + 1];
            if (idx == first[node] + count[node]) {
                sp--;
                continue;
            }
            stack[ptr + 1] = idx + 1;

            long distance = bounded
                    ? nodeDistanceBelow(idx, q0, q1, q2, q3, q4, q5, bestDistance)
                    : nodeDistance(idx, q0, q1, q2, q3, q4, q5);
            // a cut-short distance is already >= bestDistance, so it is pruned either way
            if (bestDistance > distance) {
                if (count[idx] == 0) {
                    bestDistance = distance;
                    best = idx;
                } else {
                    sp++;
                    stack[sp * 2] = idx;
                    stack[sp * 2 + 1] = first[idx];
                }
            }
        }

        return best;
    }
    /**
     * Finds the nearest leaf and the nearest leaf with a different key, starting from {@code ultimate}
     * and {@code penultimate}. Descends only into nodes closer than the current penultimate distance.
     * A leaf that beats the ultimate distance pushes the old ultimate down to penultimate only if their
     * keys differ.
     */
    public void searchFittest(long q0, long q1, long q2, long q3, long q4, long q5, int[] keys, int ultimate, int penultimate, int[] ids, long[] distance) {
        // One past the last node id; used as an index into keys when there is no ultimate yet, so
        // keys must have at least nodes() + 1 entries.
        final int none = this.first.length;

        int u = ultimate;
        int p = penultimate;

        long du = u < 0 ? Long.MAX_VALUE : nodeDistance(u, q0, q1, q2, q3, q4, q5);
        long dp = p < 0 ? Long.MAX_VALUE : nodeDistance(p, q0, q1, q2, q3, q4, q5);

        // After the swap the ultimate is never farther than the penultimate, which the loop's
        // comparisons rely on.
        if (du > dp) {
            int t = u; u = p; p = t;
            long td = du; du = dp; dp = td;
        }

        int[] stack = STACK.get();
        if (stack.length < (depth + 1) * 2) {
            stack = new int[(depth + 1) * 2];
            STACK.set(stack);
        }

        int[] first = this.first;
        int[] count = this.count;
        boolean bounded = this.small && within(q0) && within(q1) && within(q2) && within(q3) && within(q4) && within(q5);

        int sp = 0;
        stack[0] = 0;
        stack[1] = first[0];

        while (sp >= 0) {
            int ptr = sp * 2;
            int node = stack[ptr];

            int idx = stack[ptr + 1];
            if (idx == first[node] + count[node]) {
                sp--;
                continue;
            }
            stack[ptr + 1] = idx + 1;

            long d = bounded
                    ? nodeDistanceBelow(idx, q0, q1, q2, q3, q4, q5, dp)
                    : nodeDistance(idx, q0, q1, q2, q3, q4, q5);
            // Pruning uses the penultimate distance, since a node closer than that may still hold
            // a new penultimate even when it cannot beat the ultimate.
            if (dp > d) {
                if (count[idx] == 0) {
                    boolean otherBiome = keys[idx] != keys[u < 0 ? none : u];
                    if (du > d) {
                        // The old ultimate becomes penultimate only for a different key; for the
                        // same key the old penultimate stays, keeping the two keys distinct.
                        if (otherBiome) { p = u; dp = du; }
                        u = idx; du = d;
                    } else if (otherBiome) { p = idx; dp = d; }
                } else {
                    sp++;
                    stack[sp * 2] = idx;
                    stack[sp * 2 + 1] = first[idx];
                }
            }
        }

        // node ids are returned so that the caller can map them to biomes, together with their distances
        ids[0] = u;
        ids[1] = p;

        distance[0] = du;
        distance[1] = dp;
    }

    private static final class ColumnParts {
        /** Slots used while a fill is running. */
        static final int SLOTS = 16;
        /** Slots used outside a fill, so those queries do not evict the fill's slots. */
        static final int OUTSIDE_SLOTS = 2;

        /** {@code SLOTS} slots of the five query coordinates other than depth that name a column. */
        final long[] keys = new long[SLOTS * 5];
        final FlatClimateTree[] trees = new FlatClimateTree[SLOTS];
        /** The stamp a slot's cached parts carry; a part with a different stamp is stale. */
        final int[] slotStamp = new int[SLOTS];
        /** node distance excluding the depth term; lazily allocated per slot */
        long[][] parts = new long[SLOTS][];
        int[][] stamps = new int[SLOTS][];
        int victim;
        /** The outside slots are refilled round-robin of their own. */
        int outsideVictim;
        /** Bumped once per slot load. */
        int stampCounter;

        /** @param inFill whether the query comes from inside a fill */
        int slot(FlatClimateTree tree, long q0, long q1, long q2, long q3, long q5, boolean inFill) {
            for (int s = 0; s < SLOTS; s++) {
                int k = s * 5;
                if (this.trees[s] == tree && this.keys[k] == q0 && this.keys[k + 1] == q1 && this.keys[k + 2] == q2
                        && this.keys[k + 3] == q3 && this.keys[k + 4] == q5) return s;
            }

            int s;
            if (inFill) {
                s = this.victim;
                // SLOTS is a power of two, so the mask is the same as taking the remainder; 15 + 1
                // masks to 0.
                this.victim = (s + 1) & (SLOTS - 1);
            } else {
                s = this.outsideVictim;
                // Queries from outside a fill only ever use slots 0 and 1, leaving the other fill
                // slots in place.
                this.outsideVictim = (s + 1) % OUTSIDE_SLOTS;
            }

            int k = s * 5;
            this.keys[k] = q0;
            this.keys[k + 1] = q1;
            this.keys[k + 2] = q2;
            this.keys[k + 3] = q3;
            this.keys[k + 4] = q5;
            this.trees[s] = tree;

            int nodes = tree.first.length;
            // Arrays are kept when long enough; a reused array may hold stamps from another tree,
            // but only the current stamp is trusted.
            if (this.parts[s] == null || this.parts[s].length < nodes) {
                this.parts[s] = new long[nodes];
                this.stamps[s] = new int[nodes];
            }

            // on wrap-around every old stamp could collide with a new one, so clear them all
            if (++this.stampCounter == 0) {
                for (int i = 0; i < SLOTS; i++) if (this.stamps[i] != null) Arrays.fill(this.stamps[i], 0);
                this.stampCounter = 1;
            }
            this.slotStamp[s] = this.stampCounter;

            return s;
        }
    }

    /** {@code nodeDistance} without the depth term. */
    private long partWithoutDepth(int id, long q0, long q1, long q2, long q3, long q5) {
        long[] b = this.bounds;
        int o = id * 12;
        long s = this.offsetTerm[id];
        long i0 = distance(b[o],     b[o + 1], q0); s += i0 * i0;
        long i1 = distance(b[o + 2], b[o + 3], q1); s += i1 * i1;
        long i2 = distance(b[o + 4], b[o + 5], q2); s += i2 * i2;
        long i3 = distance(b[o + 6], b[o + 7], q3); s += i3 * i3;
        long i5 = distance(b[o + 10], b[o + 11], q5); s += i5 * i5;
        return s;
    }

    /** {@code -Dgeneratoraccelerator2.climateColumns=false} turns this off. */
    public static final boolean COLUMNS =
            !"false".equals(System.getProperty("generatoraccelerator2.climateColumns"));

    /** The group table; {@code -Dgeneratoraccelerator2.climateGroups=false} turns it off. */
    public static final boolean GROUPS =
            !"false".equals(System.getProperty("generatoraccelerator2.climateGroups"));
    private static final Object NO_GROUPS = new Object();
    private static final int MIN_GROUP_NODES = 128;

    /** Queries the group table answered, and those it fell back to the column walk for. */
    public static final LongAdder GROUP_ANSWERED = new LongAdder();
    public static final LongAdder GROUP_WALKED = new LongAdder();
    /** Group-table fills. */
    public static final LongAdder GROUP_FILLS = new LongAdder();
    /** Walks taken because the tree has no group table. */
    public static final LongAdder WALK_NO_GROUPS = new LongAdder();
    /** Walks taken because the query was out of range or its hint could not be used. */
    public static final LongAdder WALK_OUT_OF_RANGE = new LongAdder();
    /** Walks taken because no answer was cached and no fill was running. */
    public static final LongAdder WALK_OUTSIDE = new LongAdder();

    /** How often the group table was switched off for too little reuse. */
    public static final LongAdder COLUMNS_OFF = new LongAdder();
    /** Nodes the group-table fills visit, total; {@code /GROUP_FILLS} is the prune quality. */
    public static final LongAdder FILL_NODES = new LongAdder();

    /** Group-table fills of this tree. */
    public int statFills;
    /** Answers served from this tree's group-table fills. */
    public int statAnswers;
    /** Fills since the last reuse check. */
    private int windowFills;
    /** Answers credited since the last reuse check. */
    private int windowAnswers;
    /** {@link System#nanoTime()} until which the group table is off; 0 when it is on. */
    private volatile long offUntil;
    private static final int WINDOW = 4096;
    private static final int MIN_REUSE = 4;
    private static final long OFF_NANOS = 2_000_000_000L;

    private boolean off() {
        long until = this.offUntil;
        if (until == 0L) return false;
        // Subtraction, not comparison, so the check stays correct when nanoTime wraps.
        if (System.nanoTime() - until < 0L) return true;
        // Past the deadline the table is switched back on.
        this.offUntil = 0L;
        return false;
    }

    /** Lazily built {@link Groups}, or {@link #NO_GROUPS}. */
    private volatile Object groups;

    private static final class Groups {
        final int count;
        /** Each group's depth range. */
        final long[] lo, hi;
        /** Group id 0..count-1 for a leaf, -1 otherwise. */
        final int[] leafGroup;
        /** For every node: which groups have a leaf inside it. 64 bits is the group cap. */
        final long[] mask;

        Groups(int count, long[] lo, long[] hi, int[] leafGroup, long[] mask) {
            this.count = count;
            this.lo = lo;
            this.hi = hi;
            this.leafGroup = leafGroup;
            this.mask = mask;
        }
    }

    /** Every tree ever flattened, weakly, for {@link #all()}. */
    private static final Set<FlatClimateTree> ALL = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /** Every tree that is still referenced elsewhere. */
    public static List<FlatClimateTree> all() {
        synchronized (ALL) {
            return new ArrayList<>(ALL);
        }
    }

    /** Depth ranges in the group table, or -1 when the tree has none. For the statistics. */
    public int groupCount() {
        Groups g = groups();
        return g == null ? -1 : g.count;
    }

    /** Salts the per-thread group-answer cache hash per tree. */
    private final int salt = System.identityHashCode(this);

    /** The group table, built on first use; {@code null} when the tree has none. */
    private Groups groups() {
        Object g = this.groups;
        // Two threads may both build on first use; either result is equivalent, and the volatile
        // write makes it visible.
        if (g == null) this.groups = g = buildGroups();
        return g instanceof Groups g2 ? g2 : null;
    }

    private Object buildGroups() {
        // a table is not worth it where the walk is cheap
        int nodes = this.first.length;
        // Trees under MIN_GROUP_NODES nodes always go to the walk.
        if (nodes < MIN_GROUP_NODES) return NO_GROUPS;
        if (small && count[0] != 0) {
            // leaves are grouped by their exact depth range
            long[] lo = new long[64];
            long[] hi = new long[64];
            int groupCount = 0;
            int[] leafGroup = new int[nodes];
            long[] mask = new long[nodes];

            for (int node = 0; node < nodes; node++) {
                leafGroup[node] = -1;
                if (count[node] == 0) {
                    long dlo = bounds[node * 12 + 8];
                    long dhi = bounds[node * 12 + 9];
                    int g = 0;
                    while (g < groupCount && (lo[g] != dlo || hi[g] != dhi)) g++;
                    if (g == groupCount) {
                        // A mask has 64 bits, so a 65th distinct depth range turns the table off
                        // for this tree.
                        if (groupCount == 64) {
                            Ga2Log.get("Biomes").info("climate tree ({} nodes): >64 depth ranges -> tree walk", nodes);
                            return NO_GROUPS;
                        }
                        lo[groupCount] = dlo;
                        hi[groupCount] = dhi;
                        groupCount++;
                    }
                    leafGroup[node] = g;
                }
            }

            // children follow their parent in flatten order, so a reverse sweep is a post-order
            for (int node = nodes - 1; node >= 0; node--) {
                if (count[node] == 0) {
                    mask[node] = 1L << leafGroup[node];
                } else {
                    long bits = 0;
                    for (int c = first[node]; c < first[node] + count[node]; c++) bits |= mask[c];
                    mask[node] = bits;
                }
            }
            return new Groups(groupCount, Arrays.copyOf(lo, groupCount), Arrays.copyOf(hi, groupCount), leafGroup, mask);
        }
        if (!small) Ga2Log.get("Biomes").info("climate tree ({} nodes): bounds exceed {} -> tree walk",
                nodes, SMALL);
        return NO_GROUPS;
    }

    /**
     * Per group, the nearest leaf (ignoring depth) for one column of query coordinates, whether it
     * ties, and the nearest leaf with another key.
     */
    private static final class GroupAnswers {
        FlatClimateTree tree;
        long q0;
        long q1;
        long q2;
        long q3;
        long q5;
        long[] a1 = new long[4];
        int[] id1 = new int[4];
        boolean[] tie1 = new boolean[4];
        /** The keys {@link #a2} was computed for, or {@code null}. */
        int[] otherKeys;
        int answers;
        long[] a2 = new long[4];
        int[] id2 = new int[4];
        boolean[] tie2 = new boolean[4];

        void ensure(int n) {
            if (this.a1.length < n) {
                this.a1 = new long[n];
                this.id1 = new int[n];
                this.tie1 = new boolean[n];
                this.a2 = new long[n];
                this.id2 = new int[n];
                this.tie2 = new boolean[n];
            }
        }
    }

    /** Per-thread set-associative cache of {@link GroupAnswers} plus walk scratch. */
    private static final class GroupCache {
        static final int SETS = 64;
        static final int WAYS = 4;
        final GroupAnswers[] slots = new GroupAnswers[SETS * WAYS];
        final int[] used = new int[SETS * WAYS];
        int clock;
        int[] stack = new int[256];
        final int[] seed1 = new int[64];
        final int[] seed2 = new int[64];
        FlatClimateTree seed2Tree;
        int[] seed2Keys;
        final FlatClimateTree[] recentTree = new FlatClimateTree[4];
        final GroupAnswers[] recent = new GroupAnswers[4];
        int recentNext;
        int answered;
        int walked;

        GroupAnswers recent(FlatClimateTree tree) {
            for (int i = 0; i < 4; i++) {
                if (this.recentTree[i] == tree) {
                    GroupAnswers r = this.recent[i];
                    return r != null && r.tree == tree ? r : null;
                }
            }
            return null;
        }

        void remember(FlatClimateTree tree, GroupAnswers a) {
            for (int i = 0; i < 4; i++) {
                if (this.recentTree[i] == tree) {
                    this.recent[i] = a;
                    return;
                }
            }
            this.recentTree[this.recentNext] = tree;
            this.recent[this.recentNext] = a;
            this.recentNext = (this.recentNext + 1) & 3;
        }

        int[] stack(int size) {
            if (this.stack.length < size) this.stack = new int[Math.max(size, this.stack.length * 2)];
            return this.stack;
        }

        int[] walkStack = new int[64];
        final ColumnParts parts = new ColumnParts();
        final Fittest fittest = new Fittest();
        int inFill;
        int generation;

        void forget() {
            Arrays.fill(this.slots, null);
            Arrays.fill(this.used, 0);
            this.clock = 0;
            this.seed2Tree = null;
            this.seed2Keys = null;
            Arrays.fill(this.recentTree, null);
            Arrays.fill(this.recent, null);
            this.recentNext = 0;
            Arrays.fill(this.parts.trees, null);
        }

        int[] walkStack(int size) {
            if (this.walkStack.length < size) this.walkStack = new int[size];
            return this.walkStack;
        }

        void count(boolean answer) {
            if (answer) {
                // Counts are batched per thread to keep contention off the shared adders;
                // flushGroupCounts adds any remainder.
                if (++this.answered == 4096) {
                    GROUP_ANSWERED.add(this.answered);
                    this.answered = 0;
                }
            } else if (++this.walked == 256) {
                GROUP_WALKED.add(this.walked);
                this.walked = 0;
            }
        }
    }

    private static final ThreadLocal<GroupCache> GROUP_CACHE = ThreadLocal.withInitial(GroupCache::new);
    private static volatile int generation;

    private static GroupCache groupCache() {
        GroupCache c = GROUP_CACHE.get();
        int g = generation;
        if (c.generation != g) {
            c.forget();
            c.generation = g;
        }
        return c;
    }

    /** Drops every thread's cached answers the next time that thread queries. */
    public static void forgetWorlds() {
        // Each thread compares its own copy of generation on its next query and clears its caches
        // when it differs.
        generation++;
    }

    public static void enterFill() {
        groupCache().inFill++;
    }

    public static void exitFill() {
        groupCache().inFill--;
    }

    static void flushGroupCounts() {
        GroupCache c = groupCache();
        GROUP_ANSWERED.add(c.answered);
        GROUP_WALKED.add(c.walked);
        c.answered = 0;
        c.walked = 0;
    }

    /** Whether {@code part} could still improve any group in {@code mask}. */
    private static boolean useful(long mask, long part, long[] bound) {
        for (; mask != 0L; mask &= mask - 1L) {
            // A group is still open while part is at or below its current bound; the depth term
            // only adds, so a larger part can never reach that group's minimum.
            if (part <= bound[Long.numberOfTrailingZeros(mask)]) return true;
        }
        return false;
    }

    private GroupAnswers groupAnswers(GroupCache cache, Groups g, long q0, long q1, long q2, long q3, long q5) {
        // Depth is left out of the key: one answer serves every depth in a column, since depth is
        // added per group afterwards.
        long h = q0 * -7046029254386353131L + q1 * -4417276706812531889L + q2 * 1609587929392839161L
                + q3 * -2960836687051489901L + q5 * -49064778989728563L + salt;
        h = (h ^ h >>> 33) * -49064778989728563L;
        h = (h ^ h >>> 33) * -4265267296055464877L;
        h ^= h >>> 33;
        int set = ((int) h & (GroupCache.SETS - 1)) * GroupCache.WAYS;
        GroupAnswers[] slots = cache.slots;
        int now = ++cache.clock;
        int s = set;
        for (int w = set; w < set + GroupCache.WAYS; w++) {
            GroupAnswers a = slots[w];
            if (a == null) {
                s = w;
                break;
            }
            if (a.tree == this && a.q0 == q0 && a.q1 == q1 && a.q2 == q2 && a.q3 == q3 && a.q5 == q5) {
                cache.used[w] = now;
                return a;
            }
            // least recently used way
            if (now - cache.used[w] > now - cache.used[s]) s = w;
        }
        // only fills may build new answers
        if (cache.inFill <= 0) return null;

        GroupAnswers a = slots[s];
        if (a == null) slots[s] = a = new GroupAnswers();
        cache.used[s] = now;
        GROUP_FILLS.increment();
        // An evicted answer's reuse count is credited to its tree before the slot is reused.
        if (a.tree != null) {
            a.tree.statAnswers += a.answers;
            a.tree.windowAnswers += a.answers;
        }
        a.answers = 0;
        this.statFills++;
        // switch the table off for a while when fills are not reused enough
        if (++this.windowFills >= WINDOW) {
            // Fewer than MIN_REUSE answers per fill over WINDOW fills turns the table off for
            // OFF_NANOS, two seconds.
            if (this.windowAnswers < MIN_REUSE * this.windowFills) {
                this.offUntil = System.nanoTime() + OFF_NANOS;
                COLUMNS_OFF.increment();
            }
            this.windowFills = 0;
            this.windowAnswers = 0;
        }

        int n = g.count;
        // seed the bounds from the previous column's answers
        GroupAnswers prev = cache.recent(this);
        int[] seed = cache.seed1;
        for (int i = 0; i < n; i++) seed[i] = prev != null ? prev.id1[i] : -1;
        if (prev != null && prev.otherKeys != null) {
            System.arraycopy(prev.id2, 0, cache.seed2, 0, n);
            cache.seed2Tree = this;
            cache.seed2Keys = prev.otherKeys;
        }

        a.tree = this;
        a.q0 = q0;
        a.q1 = q1;
        a.q2 = q2;
        a.q3 = q3;
        a.q5 = q5;
        a.otherKeys = null;
        a.ensure(n);
        long[] a1 = a.a1;
        int[] id1 = a.id1;
        boolean[] tie1 = a.tie1;
        for (int i = 0; i < n; i++) {
            int l = seed[i];
            // A seed from another tree or stale cache must be a leaf of this group; anything else
            // is discarded so a1 holds only real distances.
            if (l >= this.first.length || l >= 0 && (this.count[l] != 0 || g.leafGroup[l] != i)) l = -1;
            a1[i] = l >= 0 ? partWithoutDepth(l, q0, q1, q2, q3, q5) : Long.MAX_VALUE;
            id1[i] = l;
            tie1[i] = false;
        }

        int[] first = this.first;
        int[] count = this.count;
        long[] mask = g.mask;
        int[] leafGroup = g.leafGroup;
        int[] stack = cache.stack(depth * 8 + 8);
        int sp = 0;
        int visited = 0;
        stack[sp++] = 0;
        while (sp > 0) {
            int node = stack[--sp];
            visited++;
            int end = first[node] + count[node];
            for (int c = first[node]; c < end; c++) {
                long p = partWithoutDepth(c, q0, q1, q2, q3, q5);
                if (!useful(mask[c], p, a1)) continue;
                if (count[c] == 0) {
                    int gi = leafGroup[c];
                    // A strict win resets the tie flag; an equal distance from another leaf marks
                    // the group as tied, which rules out a unique answer.
                    if (p < a1[gi]) {
                        a1[gi] = p;
                        id1[gi] = c;
                        tie1[gi] = false;
                    } else if (c != id1[gi]) {
                        tie1[gi] = true;
                    }
                } else {
                    if (sp == stack.length) stack = cache.stack(sp * 2);
                    stack[sp++] = c;
                }
            }
        }
        FILL_NODES.add(visited);
        cache.remember(this, a);
        return a;
    }

    /** Fills the per-group nearest leaf whose key differs from that group's nearest leaf. */
    private void otherMinima(GroupCache cache, Groups g, GroupAnswers a, int[] keys) {
        int n = g.count;
        long need = 0L;
        for (int i = 0; i < n; i++) {
            a.a2[i] = Long.MAX_VALUE;
            a.id2[i] = -1;
            a.tie2[i] = false;
            // Only groups with a unique nearest leaf need a nearest leaf with another key; tied
            // groups are handled as shared in groupFittest.
            if (a.id1[i] >= 0 && !a.tie1[i]) need |= 1L << i;
        }
        a.otherKeys = keys;
        if (need == 0L) return;

        long[] a2 = a.a2;
        int[] id2 = a.id2;
        boolean[] tie2 = a.tie2;
        long q0 = a.q0;
        long q1 = a.q1;
        long q2 = a.q2;
        long q3 = a.q3;
        long q5 = a.q5;
        if (cache.seed2Tree == this && cache.seed2Keys == keys) {
            for (long m = need; m != 0L; m &= m - 1L) {
                int i = Long.numberOfTrailingZeros(m);
                int l = cache.seed2[i];
                if (l >= 0 && l < this.first.length && this.count[l] == 0 && g.leafGroup[l] == i
                        && keys[l] != keys[a.id1[i]]) {
                    a2[i] = partWithoutDepth(l, q0, q1, q2, q3, q5);
                    id2[i] = l;
                }
            }
        }

        int[] first = this.first;
        int[] count = this.count;
        long[] mask = g.mask;
        int[] leafGroup = g.leafGroup;
        int[] stack = cache.stack(depth * 8 + 8);
        int sp = 0;
        int visited = 0;
        stack[sp++] = 0;
        while (sp > 0) {
            int node = stack[--sp];
            visited++;
            int end = first[node] + count[node];
            for (int c = first[node]; c < end; c++) {
                // Subtrees with no leaf in any needed group are skipped before their distance is
                // computed.
                long m = mask[c] & need;
                if (m == 0L) continue;
                long p = partWithoutDepth(c, q0, q1, q2, q3, q5);
                if (!useful(m, p, a2)) continue;
                if (count[c] == 0) {
                    int gi = leafGroup[c];
                    if (keys[c] != keys[a.id1[gi]]) {
                        if (p < a2[gi]) {
                            a2[gi] = p;
                            id2[gi] = c;
                            tie2[gi] = false;
                        } else if (c != id2[gi]) {
                            tie2[gi] = true;
                        }
                    }
                } else {
                    if (sp == stack.length) stack = cache.stack(sp * 2);
                    stack[sp++] = c;
                }
            }
        }
        FILL_NODES.add(visited);
    }

    private static boolean within(long q0, long q1, long q2, long q3, long q4, long q5) {
        return within(q0) && within(q1) && within(q2) && within(q3) && within(q4) && within(q5);
    }

    /** The nearest leaf from the group table, or -1 when it cannot give a unique answer. */
    private int groupNearest(GroupCache cache, long q0, long q1, long q2, long q3, long q4, long q5) {
        if (off()) return -1;
        Groups g = GROUPS ? groups() : null;
        if (g == null) {
            WALK_NO_GROUPS.increment();
            return -1;
        }
        if (!within(q0, q1, q2, q3, q4, q5)) {
            WALK_OUT_OF_RANGE.increment();
            return -1;
        }
        GroupAnswers a = groupAnswers(cache, g, q0, q1, q2, q3, q5);
        if (a == null) {
            WALK_OUTSIDE.increment();
            return -1;
        }

        long best = Long.MAX_VALUE;
        int at = -1;
        boolean unique = false;
        for (int i = 0; i < g.count; i++) {
            if (a.id1[i] < 0) continue;
            long t = distance(g.lo[i], g.hi[i], q4);
            // Each group's depth range is fixed, so its depth term is added to the depth-free
            // minimum; the least total is the nearest leaf overall.
            long f = a.a1[i] + t * t;
            if (f < best) {
                best = f;
                at = i;
                unique = !a.tie1[i];
            } else if (f == best) {
                // Two groups reaching the same total, or a tied group winning, give no unique leaf
                // and the caller falls back to the walk.
                unique = false;
            }
        }
        cache.count(unique);
        a.answers++;
        return unique ? a.id1[at] : -1;
    }

    /** {@link #searchFittest} from the group table; {@code false} when it cannot give a unique answer. */
    private boolean groupFittest(GroupCache cache, long q0, long q1, long q2, long q3, long q4, long q5, int[] keys,
            int ultimate, int penultimate, int[] ids, long[] distance) {
        if (off()) return false;
        Groups g = GROUPS ? groups() : null;
        if (g == null) {
            WALK_NO_GROUPS.increment();
            return false;
        }
        // A hint pair sharing a key is a state the table cannot reproduce, so it walks instead.
        if (!within(q0, q1, q2, q3, q4, q5) || ultimate >= 0 && penultimate >= 0 && keys[ultimate] == keys[penultimate]) {
            WALK_OUT_OF_RANGE.increment();
            return false;
        }
        GroupAnswers a = groupAnswers(cache, g, q0, q1, q2, q3, q5);
        if (a == null) {
            WALK_OUTSIDE.increment();
            return false;
        }
        // Answers for other keys are computed per key array and kept until a different array is
        // asked for.
        if (a.otherKeys != keys) otherMinima(cache, g, a, keys);

        int n = g.count;
        long best = Long.MAX_VALUE;
        int at = -1;
        boolean unique = false;
        for (int i = 0; i < n; i++) {
            if (a.id1[i] < 0) continue;
            long t = distance(g.lo[i], g.hi[i], q4);
            long f = a.a1[i] + t * t;
            if (f < best) {
                best = f;
                at = i;
                unique = !a.tie1[i];
            } else if (f == best) {
                unique = false;
            }
        }
        if (!unique) {
            cache.count(false);
            return false;
        }

        int u = a.id1[at];
        int biome = keys[u];
        long best2 = Long.MAX_VALUE;
        int p = -1;
        boolean unique2 = true;
        for (int i = 0; i < n; i++) {
            if (a.id1[i] < 0) continue;
            long cand;
            int id;
            boolean shared;
            // A tied group has at least two leaves at this distance; one may differ in key from
            // the ultimate, so it counts as a candidate without a single id.
            if (a.tie1[i]) {
                cand = a.a1[i];
                id = -1;
                shared = true;
            } else if (keys[a.id1[i]] != biome) {
                cand = a.a1[i];
                id = a.id1[i];
                shared = false;
            } else {
                // The group's nearest leaf has the ultimate's key, so its nearest leaf with
                // another key is used instead; none means this group offers no candidate.
                if (a.id2[i] < 0) continue;
                cand = a.a2[i];
                id = a.id2[i];
                shared = a.tie2[i];
            }
            long t = distance(g.lo[i], g.hi[i], q4);
            long f = cand + t * t;
            if (f < best2) {
                best2 = f;
                p = id;
                unique2 = !shared;
            } else if (f == best2) {
                unique2 = false;
            }
        }
        cache.count(unique2);
        a.answers++;
        // Results are written only on a unique answer, so a fallback walk starts from the caller's
        // own hints.
        if (!unique2) return false;

        ids[0] = u;
        ids[1] = p;
        distance[0] = best;
        distance[1] = best2;
        return true;
    }

    public int searchColumns(long q0, long q1, long q2, long q3, long q4, long q5, int last) {
        if (this.count[0] == 0) return 0;
        GroupCache c = groupCache();
        int nearest = groupNearest(c, q0, q1, q2, q3, q4, q5);
        return nearest >= 0 ? nearest : walkColumns(c, q0, q1, q2, q3, q4, q5, last);
    }

    int walkColumns(long q0, long q1, long q2, long q3, long q4, long q5, int last) {
        return walkColumns(groupCache(), q0, q1, q2, q3, q4, q5, last);
    }

    /** {@link #search}, reusing the depth-free part of each node's distance across a column. */
    private int walkColumns(GroupCache c, long q0, long q1, long q2, long q3, long q4, long q5, int last) {
        if (this.count[0] == 0) return 0;

        int best = last;
        long bestDistance = last < 0 ? Long.MAX_VALUE : nodeDistance(last, q0, q1, q2, q3, q4, q5);
        int[] stack = c.walkStack((depth + 1) * 2);
        ColumnParts cache = c.parts;
        int slot = cache.slot(this, q0, q1, q2, q3, q5, c.inFill > 0);
        long[] parts = cache.parts[slot];
        int[] stamps = cache.stamps[slot];
        int stamp = cache.slotStamp[slot];
        long[] b = this.bounds;
        int[] first = this.first;
        int[] count = this.count;
        boolean bounded = this.small && within(q0) && within(q1) && within(q2) && within(q3) && within(q4) && within(q5);

        int sp = 0;
        stack[0] = 0;
        stack[1] = first[0];

        while (sp >= 0) {
            int ptr = sp * 2;
            int node = stack[ptr];

            int idx = stack[ptr + 1];
            if (idx == first[node] + count[node]) {
                sp--;
                // Visited children are skipped by moving the cursor first; a node pushed below is
                // then walked before this cursor is read again.
                continue;
            }
            stack[ptr + 1] = idx + 1;

            long part;
            // A stamp equal to the slot's current stamp marks a part computed for this column key;
            // any other value is from an earlier load of the slot and must be recomputed.
            if (stamps[idx] == stamp) {
                part = parts[idx];
            } else {
                part = partWithoutDepth(idx, q0, q1, q2, q3, q5);
                parts[idx] = part;
                stamps[idx] = stamp;
            }
            long distance;
            // A cached part already at or above the best distance cannot win once the non-negative
            // depth term is added, so that term is skipped; only with small bounds, where no sum
            // can overflow into a negative value.
            if (bounded && part >= bestDistance) {
                distance = part;
            } else {
                long t = distance(b[idx * 12 + 8], b[idx * 12 + 9], q4);
                distance = part + t * t;
            }
            if (bestDistance > distance) {
                if (count[idx] == 0) {
                    bestDistance = distance;
                    best = idx;
                } else {
                    sp++;
                    stack[sp * 2] = idx;
                    stack[sp * 2 + 1] = first[idx];
                }
            }
        }

        return best;
    }

    public void searchFittestColumns(long q0, long q1, long q2, long q3, long q4, long q5, int[] keys, int ultimate,
            int penultimate, int[] ids, long[] distance) {
        GroupCache c = groupCache();
        if (!groupFittest(c, q0, q1, q2, q3, q4, q5, keys, ultimate, penultimate, ids, distance)) {
            walkFittestColumns(c, q0, q1, q2, q3, q4, q5, keys, ultimate, penultimate, ids, distance);
        }
    }

    /** {@link #searchFittestColumns} into a per-thread {@link Fittest} that the next call overwrites. */
    public Fittest fittestColumns(long q0, long q1, long q2, long q3, long q4, long q5, int[] keys, int ultimate,
            int penultimate) {
        GroupCache c = groupCache();
        Fittest r = c.fittest;
        if (!groupFittest(c, q0, q1, q2, q3, q4, q5, keys, ultimate, penultimate, r.ids, r.distance)) {
            walkFittestColumns(c, q0, q1, q2, q3, q4, q5, keys, ultimate, penultimate, r.ids, r.distance);
        }
        return r;
    }

    void walkFittestColumns(long q0, long q1, long q2, long q3, long q4, long q5, int[] keys, int ultimate,
            int penultimate, int[] ids, long[] distance) {
        walkFittestColumns(groupCache(), q0, q1, q2, q3, q4, q5, keys, ultimate, penultimate, ids, distance);
    }

    /** {@link #searchFittest}, reusing the depth-free part of each node's distance across a column. */
    private void walkFittestColumns(GroupCache c, long q0, long q1, long q2, long q3, long q4, long q5, int[] keys,
            int ultimate, int penultimate, int[] ids, long[] distance) {
        final int none = this.first.length;

        int u = ultimate;
        int p = penultimate;

        long du = u < 0 ? Long.MAX_VALUE : nodeDistance(u, q0, q1, q2, q3, q4, q5);
        long dp = p < 0 ? Long.MAX_VALUE : nodeDistance(p, q0, q1, q2, q3, q4, q5);

        if (du > dp) {
            int t = u; u = p; p = t;
            long td = du; du = dp; dp = td;
        }

        int[] stack = c.walkStack((depth + 1) * 2);
        ColumnParts cache = c.parts;
        int slot = cache.slot(this, q0, q1, q2, q3, q5, c.inFill > 0);
        long[] parts = cache.parts[slot];
        int[] stamps = cache.stamps[slot];
        int stamp = cache.slotStamp[slot];
        long[] b = this.bounds;
        int[] first = this.first;
        int[] count = this.count;
        boolean bounded = this.small && within(q0) && within(q1) && within(q2) && within(q3) && within(q4) && within(q5);

        int sp = 0;
        stack[0] = 0;
        stack[1] = first[0];

        while (sp >= 0) {
            int ptr = sp * 2;
            int node = stack[ptr];

            int idx = stack[ptr + 1];
            if (idx == first[node] + count[node]) {
                sp--;
                continue;
            }
            stack[ptr + 1] = idx + 1;

            long part;
            if (stamps[idx] == stamp) {
                part = parts[idx];
            } else {
                part = partWithoutDepth(idx, q0, q1, q2, q3, q5);
                parts[idx] = part;
                stamps[idx] = stamp;
            }
            long d;
            if (bounded && part >= dp) {
                d = part;
            } else {
                long t = distance(b[idx * 12 + 8], b[idx * 12 + 9], q4);
                d = part + t * t;
            }
            if (dp > d) {
                if (count[idx] == 0) {
                    boolean otherBiome = keys[idx] != keys[u < 0 ? none : u];
                    if (du > d) {
                        if (otherBiome) { p = u; dp = du; }
                        u = idx; du = d;
                    } else if (otherBiome) { p = idx; dp = d; }
                } else {
                    sp++;
                    stack[sp * 2] = idx;
                    stack[sp * 2 + 1] = first[idx];
                }
            }
        }

        ids[0] = u;
        ids[1] = p;

        distance[0] = du;
        distance[1] = dp;
    }

    public int nodes() {
        return this.first.length;
    }

    public boolean hasSubtrees() {
        return this.count[0] != 0;
    }

    public Climate.RTree.Leaf<?> leaf(int id) {
        return this.leaves[id];
    }

}
