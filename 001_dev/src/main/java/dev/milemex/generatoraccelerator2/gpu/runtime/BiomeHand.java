package dev.milemex.generatoraccelerator2.gpu.runtime;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Hands the GPU's per-quart biome search results to the CPU R-tree searches
 * during one chunk's biome fill.
 *
 * <p>A fill installs a thread-local hand. {@link #point} supplies the GPU
 * target point for an in-chunk quart queried with the bound sampler and
 * remembers that quart; {@link #nearest} and {@link #fittest} then answer a
 * search only when its query equals that point and the GPU recorded a leaf
 * in the queried tree. Otherwise they return null and the normal search runs.
 */
public final class BiomeHand {
    /**
     * On unless the property is exactly "false".
     */
    public static final boolean ENABLED = !"false".equals(
            System.getProperty("generatoraccelerator2.gpu.handBiomes"));

    /** Fills run with a hand installed. */
    public static final LongAdder CHUNKS = new LongAdder();

    /** Target points handed out. */
    public static final LongAdder POINTS = new LongAdder();

    /** Nearest searches answered from the GPU. */
    public static final LongAdder NEAREST = new LongAdder();

    /** Fittest searches answered from the GPU. */
    public static final LongAdder FITTEST = new LongAdder();

    /**
     * Each thread fills at most one chunk at a time here; nested fills save and restore the outer
     * hand.
     */
    private static final ThreadLocal<BiomeHand> CURRENT = new ThreadLocal<>();
    /** Count of fills in flight across all threads; lets lookups skip the thread-local when zero. */
    private static final AtomicInteger ACTIVE = new AtomicInteger();

    private final GpuWorldgen wg;
    private final GpuWorldgen.BiomeResult r;
    private final ChunkAccess chunk;
    private final int qx0, qz0, qy0, qyn;
    private Climate.Sampler sampler;
    /** Lazily materialised target points, keyed by quart index. */
    private final Climate.TargetPoint[] points;
    /** Quart index of the last point handed out, or -1. */
    private int last = -1;

    /**
     * Reused on every fittest answer; callers must read it before the next call on this thread.
     */
    private final Climate.RTree.Leaf<?>[] pair = new Climate.RTree.Leaf[2];
    private int handedPoints, handedNearest, handedFittest;

    /**
     * Installs the hand on the current thread while {@code body} runs,
     * restores the previous one afterwards and adds its counters to the totals.
     */
    public static <T> T fill(GpuWorldgen wg, ChunkAccess chunk, GpuWorldgen.BiomeResult r, Supplier<T> body) {
        BiomeHand h = new BiomeHand(wg, r, chunk);
        BiomeHand b = CURRENT.get();
        // ACTIVE is raised before CURRENT is set, so current() cannot skip a hand that is already
        // installed.
        ACTIVE.incrementAndGet();
        CURRENT.set(h);
        try {
            return body.get();
        } finally {
            // The previous hand is restored even if the body throws, so nesting unwinds in order.
            CURRENT.set(b);
            ACTIVE.decrementAndGet();
            CHUNKS.increment();
            POINTS.add(h.handedPoints);
            NEAREST.add(h.handedNearest);
            FITTEST.add(h.handedFittest);
        }
    }

    private BiomeHand(GpuWorldgen wg, GpuWorldgen.BiomeResult r, ChunkAccess chunk) {
        this.wg = wg;
        this.r = r;
        this.chunk = chunk;
        this.qx0 = chunk.getPos().x() * 4;
        this.qz0 = chunk.getPos().z() * 4;
        this.qy0 = wg.minY >> 2;
        this.qyn = wg.height >> 2;
        // 16 quarts per quart layer, one for each column of the 4x4 chunk column.
        this.points = new Climate.TargetPoint[16 * qyn];
    }

    @Nullable
    private static BiomeHand current() {
        // One atomic read on the hot path; thread-locals are only touched
        // while a fill is in flight somewhere in the process.
        return ACTIVE.get() == 0 ? null : CURRENT.get();
    }

    /** Whether the current thread is inside a fill. */
    public static boolean inFill() {
        return current() != null;
    }

    /** Binds the hand to the chunk's sampler (first bind wins). */
    public static void bind(ChunkAccess chunk, Climate.Sampler sampler) {
        BiomeHand h = current();
        // Only the first sampler for this very chunk binds; other chunks' fills on this thread are
        // ignored.
        if (h != null && h.chunk == chunk && h.sampler == null) h.sampler = sampler;
    }

    /**
     * Returns the GPU target point for an in-chunk quart queried with the
     * bound sampler and remembers it in {@link #last}; null for any other
     * sampler, a quart outside the chunk, or a quart without a GPU target.
     */
    @Nullable
    public static Climate.TargetPoint point(Climate.Sampler sampler, int x, int y, int z) {
        BiomeHand h = current();
        if (h == null || h.sampler != sampler) return null;
        int dx = x - h.qx0, dz = z - h.qz0, dy = y - h.qy0;
        // Quarts outside the 4x4 column or the GPU's vertical range get no point.
        if (dx < 0 || dx >= 4 || dz < 0 || dz >= 4 || dy < 0 || dy >= h.qyn) return null;
        int i = dy * 16 + dx * 4 + dz;
        Climate.TargetPoint p = h.points[i];
        if (p == null) {
            p = h.wg.target(h.r, i);
            if (p == null) return null; // no GPU target for this quart
            h.points[i] = p;
        }
        // The last quart is remembered only when a point is returned, so later searches match
        // against it.
        h.last = i;
        h.handedPoints++;
        return p;
    }

    private int quartOf(long q0, long q1, long q2, long q3, long q4, long q5) {
        // Before any point is handed out, no search can be answered.
        if (last < 0) return -1;
        Climate.TargetPoint p = points[last];
        // Compared by value: the query only carries the six parameters.
        return p.temperature() == q0 && p.humidity() == q1 && p.continentalness() == q2
                && p.erosion() == q3 && p.depth() == q4 && p.weirdness() == q5 ? last : -1;
    }

    /** The GPU leaf index in slot {@code k} of {@code quart} if it belongs to {@code tree}, else -1. */
    private int node(int quart, int k, Climate.RTree<?> tree) {
        // r.hand() holds 4 ints per quart: a leaf and its partner in slots 0/1, then a second pair
        // in slots 2/3.
        int u = r.hand()[quart * 4 + k];
        // A leaf is used only if it comes from the very tree being searched.
        return u >= 0 && wg.biomeTree(wg.treeOf(u)) == tree ? u : -1;
    }

    /**
     * Answers a nearest-leaf search on {@code tree} from the GPU when the query
     * is the last handed point; null means the normal search must run.
     */
    @Nullable
    public static <T> Climate.RTree.Leaf<T> nearest(Climate.RTree<T> tree,
            long q0, long q1, long q2, long q3, long q4, long q5) {
        BiomeHand h = current();
        if (h == null) return null;
        int i = h.quartOf(q0, q1, q2, q3, q4, q5);
        if (i < 0) return null;
        int u = h.node(i, 0, tree);
        if (u < 0) u = h.node(i, 2, tree);
        if (u < 0) return null;
        h.handedNearest++;
        return (Climate.RTree.Leaf<T>) h.wg.leaf(u);
    }

    /**
     * Answers a fittest search on {@code tree} from the GPU as a
     * {@code {best, secondBest}} pair (the array is reused between calls);
     * null means the normal search must run.
     */
    @Nullable
    public static Climate.RTree.Leaf<?>[] fittest(Climate.RTree<?> tree, Climate.TargetPoint target) {
        BiomeHand h = current();
        if (h == null) return null;
        int i = h.quartOf(target.temperature(), target.humidity(), target.continentalness(),
                target.erosion(), target.depth(), target.weirdness());
        if (i < 0) return null;
        // Slot 0 first, then slot 2.
        int k = 0;
        int u = h.node(i, 0, tree);
        if (u < 0) { k = 2; u = h.node(i, 2, tree); }
        if (u < 0) return null;
        int p = h.r.hand()[i * 4 + k + 1];
        // -1 and anything below -2 mean no usable answer; -2 means a best leaf with no second.
        if (p == -1 || p < -2) return null;
        // -2: no second-best leaf.
        h.pair[0] = h.wg.leaf(u);
        h.pair[1] = p >= 0 ? h.wg.leaf(p) : null;
        h.handedFittest++;
        return h.pair;
    }
}
