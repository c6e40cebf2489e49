package dev.milemex.generatoraccelerator2.dfc.analysis;

import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import dev.milemex.generatoraccelerator2.dfc.ir.NoiseSpec;
import dev.milemex.generatoraccelerator2.dfc.program.Interpreter;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.LongAdder;

import javax.annotation.Nullable;

/**
 * Interval analysis over the base density function of one interpolator cell: it bounds the root
 * over the cell's volume and classifies the cell as {@link #SKY} (root never above zero),
 * {@link #SOLID} (root always above zero) or {@link #MIXED}.
 *
 * <p>Corner mode bounds each interpolated marker by the min/max of its 8 corner values. When that
 * leaves the cell mixed and the tree contains noise, tight mode retries with interval bounds on the
 * noises over the cell's extent.
 *
 * <p>Tight mode can be disabled with {@code -Dgeneratoraccelerator2.dfc.noiseBounds=false}.
 */
public final class CellBounds {

    /**
     * Classification codes returned by classify and classifyIntervals; MIXED is also the answer
     * whenever the root cannot be bounded.
     */
    public static final int MIXED = 0;
    public static final int SKY = 1;
    public static final int SOLID = 2;

    /**
     * Read once at class load and not final, so code in the same process can still switch tight
     * mode off or on.
     */
    public static boolean TIGHT = !"false".equals(System.getProperty("generatoraccelerator2.dfc.noiseBounds"));

    // tight pass statistics: tries, tries that resolved the cell, and tries skipped by the gate
    public static final LongAdder TIGHT_TRIED = new LongAdder();
    public static final LongAdder TIGHT_WON = new LongAdder();
    public static final LongAdder TIGHT_PAUSED = new LongAdder();

    /**
     * Adaptive tight gate. Over each window of {@link #WINDOW} tries, tight mode is switched off when
     * fewer than one in 50 tries resolved the cell; while off, it is re-enabled after {@link #PAUSE}
     * skipped cells.
     */
    static final class Gate {
        /**
         * A window of 4096 tries switches the gate off when fewer than 82 of them won, since 81 *
         * 50 = 4050 < 4096 while 82 * 50 = 4100 is not.
         */
        private static final int WINDOW = 4096, PAUSE = 32768;
        /**
         * Plain ints shared by every instance made by fresh(); concurrent callers can lose counts,
         * which only shifts when the gate flips.
         */
        private int tried, won, paused;
        private volatile boolean off;

        boolean allows() {
            if (!off) return true;
            // The window counters are cleared on re-enable so the first window after a pause
            // starts from zero.
            if (++paused >= PAUSE) { paused = 0; tried = 0; won = 0; off = false; return true; }
            TIGHT_PAUSED.increment();
            return false;
        }

        void record(boolean win) {
            tried++; if (win) won++;
            if (tried >= WINDOW) {
                // Multiplying the wins avoids a division; the window is cleared whether or not the
                // gate switched off.
                if (won * 50 < tried) off = true;
                tried = 0; won = 0;
            }
        }
    }

    private final Node root;
    private final Map<Node.Marker, Integer> lerpIndex;
    private final NoiseSpec[] specs;
    private final boolean hasNoise;
    private final Gate gate;
    /**
     * Single instance kept as scratch state, so one CellBounds must not classify two cells at
     * once; use fresh() per thread.
     */
    private NoiseBounds noise; // lazily created only if tight mode is entered
    private double[] corners;
    private int x0, x1, y0, y1, z0, z1;
    private boolean blenderEmpty;
    private boolean tight;
    private double lo, hi;
    /**
     * Bounds of the root from the most recent {@link #pass()}; NaN when the pass could not bound the
     * root.
     */
    public double lastLo, lastHi;
    // per-interpolator-root bounds, set only by classifyIntervals
    private double[] rootLo, rootHi;
    // scaled axis span written by scaled()
    private double ilo, ihi;

    private CellBounds(Node root, Map<Node.Marker, Integer> lerpIndex, NoiseSpec[] specs, boolean hasNoise, Gate gate) {
        this.root = root;
        this.lerpIndex = lerpIndex;
        this.specs = specs;
        this.hasNoise = hasNoise;
        this.gate = gate;
    }

    /** null iff the tree contains a node or marker scope the analysis cannot bound */
    @Nullable
    public static CellBounds of(Node root, Map<Node.Marker, Integer> lerpIndex, NoiseSpec[] specs) {
        // A separate seen map per walk, because covered and hasNoise each stop at nodes they have
        // already visited.
        if (!covered(root, lerpIndex, new IdentityHashMap<>())) return null;
        return new CellBounds(root, lerpIndex, specs, hasNoise(root, new IdentityHashMap<>()), new Gate());
    }

    /** The name of a node {@link #covered} rejects, or null iff every node is covered */
    @Nullable
    public static String uncovered(Node root, Map<Node.Marker, Integer> lerpIndex) {
        return firstUncovered(root, lerpIndex, new IdentityHashMap<>());
    }

    /** Deepest-first so the label names the rejected node itself rather than every ancestor up to the root */
    @Nullable
    private static String firstUncovered(Node n, Map<Node.Marker, Integer> lerpIndex, Map<Node, Boolean> seen) {
        // A shared node is examined once; on a second visit it yields null even if it is
        // uncovered, since the first visit already reported it.
        if (seen.put(n, Boolean.TRUE) != null) return null;
        // Re-checks the subtree from scratch at each level, so this is quadratic in depth but only
        // used for diagnostics.
        if (!covered(n, lerpIndex, new IdentityHashMap<>())) {
            List<Node> children = switch (n) {
                case Node.Ap2 a -> List.of(a.a(), a.b());
                case Node.MulOrAdd m -> List.of(m.input());
                case Node.Mapped m -> List.of(m.input());
                case Node.Clamp c -> List.of(c.input());
                case Node.RangeChoice r -> List.of(r.input(), r.inRange(), r.outRange());
                case Node.ShiftedNoise s -> List.of(s.shiftX(), s.shiftY(), s.shiftZ());
                case Node.Weird w -> List.of(w.input());
                case Node.BlendDensity b -> List.of(b.input());
                case Node.Marker m -> (m.type() == Node.MarkerType.INTERPOLATED
                        || m.type() == Node.MarkerType.CACHE_ONCE || m.type() == Node.MarkerType.CACHE_2D)
                        ? List.of(m.child()) : List.of();
                default -> List.of();
            };
            for (Node c : children) {
                String deeper = firstUncovered(c, lerpIndex, seen);
                if (deeper != null) return deeper;
            }
            // When no child is uncovered the fault lies in this node itself; markers are labelled
            // by type since every marker shares one class.
            return n instanceof Node.Marker m ? "Marker." + m.type() : n.getClass().getSimpleName();
        }
        return null;
    }

    /**
     * A new instance over the same tree with its own scratch state; the adaptive gate is shared.
     */
    public CellBounds fresh() {
        return new CellBounds(root, lerpIndex, specs, hasNoise, gate);
    }

    /** True iff the base density tree contains at least one real noise field tight mode can bound */
    public boolean hasNoise() {
        return hasNoise;
    }

    private static boolean covered(Node n, Map<Node.Marker, Integer> lerpIndex, Map<Node, Boolean> seen) {
        // Already-visited nodes count as covered, which also ends recursion on shared subtrees.
        if (seen.put(n, Boolean.TRUE) != null) return true;
        return switch (n) {
            case Node.Const c -> true;
            case Node.Ap2 a -> covered(a.a(), lerpIndex, seen) && covered(a.b(), lerpIndex, seen);
            case Node.MulOrAdd m -> covered(m.input(), lerpIndex, seen);
            case Node.Mapped m -> covered(m.input(), lerpIndex, seen);
            case Node.Clamp c -> covered(c.input(), lerpIndex, seen);
            case Node.RangeChoice r -> covered(r.input(), lerpIndex, seen) && covered(r.inRange(), lerpIndex, seen)
                    && covered(r.outRange(), lerpIndex, seen);
            case Node.YGradient y -> true;
            case Node.Spline x -> true;
            case Node.EndIslands x -> true;
            case Node.Noise x -> true;
            case Node.ShiftedNoise s -> covered(s.shiftX(), lerpIndex, seen)
                    && covered(s.shiftY(), lerpIndex, seen) && covered(s.shiftZ(), lerpIndex, seen);
            case Node.ShiftA x -> true;
            case Node.ShiftB x -> true;
            case Node.Shift x -> true;
            case Node.Weird w -> covered(w.input(), lerpIndex, seen);
            case Node.Blended x -> true;
            case Node.BlendDensity b -> covered(b.input(), lerpIndex, seen);
            case Node.BlendAlpha x -> true;
            case Node.BlendOffset x -> true;
            case Node.Beardifier x -> true;
            case Node.Marker m -> switch (m.type()) {
                // An interpolated marker is only boundable when it has a corner slot in lerpIndex;
                // its child is never entered.
                case INTERPOLATED -> lerpIndex.containsKey(m);
                case CACHE_ONCE, CACHE_2D -> covered(m.child(), lerpIndex, seen);
                // These cache kinds are never bounded, so any tree containing one makes of()
                // return null.
                case FLAT_CACHE, CACHE_ALL_IN_CELL -> false;
            };
            default -> false;
        };
    }

    /**
     * True iff the tree contains at least one real noise field. Gates tight mode: a purely analytic
     * shape has nothing for tight mode to narrow.
     */
    private static boolean hasNoise(Node n, Map<Node, Boolean> seen) {
        // A node seen before returns false; an earlier visit already contributed its result to the
        // OR.
        if (seen.put(n, Boolean.TRUE) != null) return false;
        return switch (n) {
            case Node.Noise x -> true;
            case Node.ShiftedNoise x -> true;
            case Node.ShiftA x -> true;
            case Node.ShiftB x -> true;
            case Node.Shift x -> true;
            case Node.Ap2 a -> hasNoise(a.a(), seen) || hasNoise(a.b(), seen);
            case Node.MulOrAdd m -> hasNoise(m.input(), seen);
            case Node.Mapped m -> hasNoise(m.input(), seen);
            case Node.Clamp c -> hasNoise(c.input(), seen);
            case Node.RangeChoice r -> hasNoise(r.input(), seen) || hasNoise(r.inRange(), seen) || hasNoise(r.outRange(), seen);
            case Node.Weird w -> hasNoise(w.input(), seen);
            case Node.BlendDensity b -> hasNoise(b.input(), seen);
            // Interpolated markers are excluded: their bounds come from corners, so noise below
            // them cannot be narrowed.
            case Node.Marker m -> (m.type() == Node.MarkerType.CACHE_ONCE || m.type() == Node.MarkerType.CACHE_2D)
                    && hasNoise(m.child(), seen);
            default -> false;
        };
    }

    /**
     * Classifies the cell [x0, x0+w) × [y0, y0+h) × [z0, z0+w); {@code corners} holds 8 consecutive
     * corner values per interpolated root.
     */
    public int classify(double[] corners, int x0, int y0, int z0, int w, int h, boolean blenderEmpty) {
        this.corners = corners;
        // Inclusive upper corners: a cell of width 4 at x0 = 8 spans x1 = 11.
        this.x0 = x0; this.x1 = x0 + w - 1;
        this.y0 = y0; this.y1 = y0 + h - 1;
        this.z0 = z0; this.z1 = z0 + w - 1;
        this.blenderEmpty = blenderEmpty;
        tight = false;
        // Corner mode first; the costlier tight pass runs only when this leaves the cell mixed.
        int cls = pass();
        if (cls == MIXED && TIGHT && hasNoise && gate.allows()) {
            tight = true;
            if (noise == null) noise = new NoiseBounds();
            // Reuses the same scratch state; lastLo/lastHi now reflect the tight pass.
            cls = pass(); // retry with interval bounds on the noises
            TIGHT_TRIED.increment();
            boolean won = cls != MIXED;
            if (won) TIGHT_WON.increment();
            gate.record(won);
        }
        return cls;
    }

    /**
     * Classifies a cell using caller-supplied bounds for each interpolated root instead of corner
     * values. Blending is treated as empty and tight mode is not used.
     */
    public int classifyIntervals(double[] rootLo, double[] rootHi, int x0, int y0, int z0, int w, int y1) {
        this.x0 = x0; this.x1 = x0 + w - 1;
        // Unlike classify, the last argument is the inclusive top y, not a height.
        this.y0 = y0; this.y1 = y1;
        this.z0 = z0; this.z1 = z0 + w - 1;
        blenderEmpty = true;
        tight = false;
        this.rootLo = rootLo;
        this.rootHi = rootHi;
        // The root arrays are cleared afterwards so later classify calls fall back to corner
        // values.
        try {
            return pass();
        } finally {
            this.rootLo = null;
            this.rootHi = null;
        }
    }

    /** The interpolated root indices the base density tree reads, sorted ascending */
    public int[] interpolatedRoots() {
        TreeSet<Integer> out = new TreeSet<>();
        collectRoots(root, out, new IdentityHashMap<>());
        return out.stream().mapToInt(Integer::intValue).toArray();
    }

    private void collectRoots(Node n, Set<Integer> out, Map<Node, Boolean> seen) {
        if (seen.put(n, Boolean.TRUE) != null) return;
        switch (n) {
            case Node.Ap2 a -> { collectRoots(a.a(), out, seen); collectRoots(a.b(), out, seen); }
            case Node.MulOrAdd m -> collectRoots(m.input(), out, seen);
            case Node.Mapped m -> collectRoots(m.input(), out, seen);
            case Node.Clamp c -> collectRoots(c.input(), out, seen);
            case Node.RangeChoice r -> {
                collectRoots(r.input(), out, seen); collectRoots(r.inRange(), out, seen); collectRoots(r.outRange(), out, seen);
            }
            case Node.BlendDensity b -> collectRoots(b.input(), out, seen);
            case Node.Marker m -> {
                Integer r = m.type() == Node.MarkerType.INTERPOLATED ? lerpIndex.get(m) : null;
                if (r != null) out.add(r);
                else if (!(m.type() == Node.MarkerType.CACHE_2D && m.child() instanceof Node.Const)) collectRoots(m.child(), out, seen);
            }
            default -> { }
        }
    }

    private int pass() {
        // a root that cannot be bounded leaves the cell mixed and clears the last bounds
        if (!eval(root)) {
            // NaN marks the bounds as unusable so callers cannot read stale values from an earlier
            // cell.
            lastLo = Double.NaN; lastHi = Double.NaN;
            return MIXED;
        }
        lastLo = lo; lastHi = hi;
        // Zero itself counts as sky: only a strictly positive root is solid.
        if (hi <= 0.0) return SKY;
        if (lo > 0.0) return SOLID;
        return MIXED;
    }

    // ---------- interval evaluation ----------

    private boolean eval(Node n) {
        switch (n) {
            case Node.Const c -> set(c.value(), c.value());
            case Node.Ap2 a -> {
                if (!eval(a.a())) return false;
                // Saved before evaluating b, because every eval overwrites lo and hi.
                double alo = lo, ahi = hi;
                if (!eval(a.b())) return false;
                switch (a.type()) {
                    case ADD -> set(alo + lo, ahi + hi);
                    case MUL -> mul(alo, ahi, lo, hi);
                    // MIN and MAX are monotone in both operands, so combining matching ends is
                    // exact.
                    case MIN -> set(Math.min(alo, lo), Math.min(ahi, hi));
                    case MAX -> set(Math.max(alo, lo), Math.max(ahi, hi));
                }
            }
            case Node.MulOrAdd m -> {
                if (!eval(m.input())) return false;
                if (m.mul()) mul(lo, hi, m.argument(), m.argument());
                else set(lo + m.argument(), hi + m.argument());
            }
            case Node.Mapped m -> {
                if (!eval(m.input())) return false;
                mapped(m.type());
            }
            case Node.Clamp c -> {
                if (!eval(c.input())) return false;
                set(Interpreter.clamp(lo, c.lo(), c.hi()), Interpreter.clamp(hi, c.lo(), c.hi()));
            }
            case Node.RangeChoice r -> {
                if (!eval(r.input())) return false;
                double ilo = lo, ihi = hi;
                // Mirrors the point test minInclusive <= v < maxExclusive; when both arms are
                // possible the union of their bounds is taken.
                boolean canIn = ihi >= r.minInclusive() && ilo < r.maxExclusive();
                boolean canOut = ilo < r.minInclusive() || ihi >= r.maxExclusive();
                if (canIn && !canOut) return eval(r.inRange());
                if (canOut && !canIn) return eval(r.outRange());
                if (!eval(r.inRange())) return false;
                double inLo = lo, inHi = hi;
                if (!eval(r.outRange())) return false;
                set(Math.min(inLo, lo), Math.max(inHi, hi));
            }
            case Node.YGradient y -> {
                // The gradient is monotone in y, so the two y ends bound it; the order is fixed
                // afterwards since the map may decrease.
                double a = Interpreter.clampedMap(y0, y.fromY(), y.toY(), y.fromValue(), y.toValue());
                double b = Interpreter.clampedMap(y1, y.fromY(), y.toY(), y.fromValue(), y.toValue());
                set(Math.min(a, b), Math.max(a, b));
            }
            case Node.Noise x -> {
                // scaled() fills ilo/ihi just before each pair of reads, so argument evaluation
                // order matters here.
                if (!tight || !noiseOver(x.spec(), scaled(x0, x1, x.xzScale()), this.ilo, this.ihi, scaled(y0, y1, x.yScale()),
                        this.ilo, this.ihi, scaled(z0, z1, x.xzScale()), this.ilo, this.ihi, 1.0)) {
                    set(-x.max(), x.max());
                }
            }
            case Node.ShiftedNoise x -> {
                if (!tight) {
                    set(-x.max(), x.max());
                    break;
                }
                if (!eval(x.shiftX())) return false;
                double sxl = lo, sxh = hi;
                if (!eval(x.shiftY())) return false;
                double syl = lo, syh = hi;
                if (!eval(x.shiftZ())) return false;
                double szl = lo, szh = hi;
                // noise-space interval: the scaled cell extent widened by the shift range
                scaled(x0, x1, x.xzScale()); double xl = this.ilo + sxl, xh = this.ihi + sxh;
                scaled(y0, y1, x.yScale()); double yl = this.ilo + syl, yh = this.ihi + syh;
                scaled(z0, z1, x.xzScale()); double zl = this.ilo + szl, zh = this.ihi + szh;
                if (!noiseOver(x.spec(), 0, xl, xh, 0, yl, yh, 0, zl, zh, 1.0)) set(-x.max(), x.max());
            }
            case Node.ShiftA x -> {
                // Shift noises sample at a quarter of the block position and scale the result by
                // 4; ShiftA reads (x, 0, z).
                if (!tight || !noiseOver(x.spec(), scaled(x0, x1, 0.25), this.ilo, this.ihi, 0, 0, 0, scaled(z0, z1, 0.25), this.ilo, this.ihi, 4.0)) {
                    set(-x.max(), x.max());
                }
            }
            case Node.ShiftB x -> {
                // ShiftB reads (z, x, 0), so the axes are passed swapped.
                if (!tight || !noiseOver(x.spec(), scaled(z0, z1, 0.25), this.ilo, this.ihi, scaled(x0, x1, 0.25), this.ilo, this.ihi, 0, 0, 0, 4.0)) {
                    set(-x.max(), x.max());
                }
            }
            case Node.Shift x -> {
                if (!tight || !noiseOver(x.spec(), scaled(x0, x1, 0.25), this.ilo, this.ihi, scaled(y0, y1, 0.25), this.ilo, this.ihi,
                        scaled(z0, z1, 0.25), this.ilo, this.ihi, 4.0)) {
                    set(-x.max(), x.max());
                }
            }
            case Node.Weird x -> set(x.min(), x.max());
            case Node.Blended x -> set(-x.max(), x.max());
            // The float bounds are widened by two float ulps each way so values rounded to float
            // stay inside.
            case Node.Spline x -> set((double) Math.nextDown(Math.nextDown((float) x.min())),
                    (double) Math.nextUp(Math.nextUp((float) x.max())));
            case Node.EndIslands x -> set(x.min(), x.max());
            // With blending active the output depends on data this analysis does not model, so the
            // cell stays unbounded.
            case Node.BlendDensity b -> { if (!blenderEmpty) return false; if (!eval(b.input())) return false; }
            case Node.BlendAlpha x -> { if (!blenderEmpty) return false; set(1.0, 1.0); }
            case Node.BlendOffset x -> { if (!blenderEmpty) return false; set(0.0, 0.0); }
            case Node.Beardifier x -> set(0.0, 0.0);
            case Node.Marker m -> {
                Integer r = m.type() == Node.MarkerType.INTERPOLATED ? lerpIndex.get(m) : null;
                if (r != null && rootLo != null) {
                    // bounds supplied by classifyIntervals
                    set(rootLo[r], rootHi[r]);
                } else if (r != null) {
                    // Each interpolated root owns 8 consecutive corner values; root 2 reads
                    // corners[16..23].
                    int b = r * 8;
                    double mn = corners[b], mx = mn;
                    for (int i = 1; i < 8; i++) { double v = corners[b + i]; mn = Math.min(mn, v); mx = Math.max(mx, v); }
                    set(mn, mx);
                } else if (m.type() == Node.MarkerType.CACHE_2D && m.child() instanceof Node.Const c)
                    set(c.value(), c.value());
                else if (!eval(m.child())) return false;
            }
            // Any node kind not listed cannot be bounded and leaves the whole root unbounded.
            default -> { return false; }
        }
        return true;
    }

    /** Writes the scaled span of [a0, a1] to ilo/ihi; the returned 0 only fills an unused argument. */
    private int scaled(int a0, int a1, double scale) {
        double p = a0 * scale;
        double q = a1 * scale;
        ilo = Math.min(p, q);
        ihi = Math.max(p, q);
        return 0;
    }

    /**
     * The int parameters only exist so scaled() can run inside the argument list; their values are
     * ignored.
     */
    private boolean noiseOver(int spec, int unusedX, double xl, double xh, int unusedY, double yl, double yh,
                              int unusedZ, double zl, double zh, double factor) {
        // A false result leaves lo/hi untouched so the caller can fall back to the amplitude
        // bounds.
        if (!noise.normal(specs[spec], xl, xh, yl, yh, zl, zh)) return false;
        set(noise.lo * factor, noise.hi * factor);
        return true;
    }

    private void set(double lo, double hi) {
        this.lo = lo;
        this.hi = hi;
    }

    private void mul(double alo, double ahi, double blo, double bhi) {
        // All four end products are needed because either interval may cross zero: [-2, 3] * [-1,
        // 4] gives -8 to 12.
        double p = alo * blo, q = alo * bhi, r = ahi * blo, s = ahi * bhi;
        set(Math.min(Math.min(p, q), Math.min(r, s)), Math.max(Math.max(p, q), Math.max(r, s)));
    }

    private void mapped(Node.MappedType type) {
        double a = lo, b = hi;
        switch (type) {
            case ABS -> {
                if (a >= 0) set(a, b);
                else if (b <= 0) set(-b, -a);
                else set(0, Math.max(-a, b));
            }
            case SQUARE -> {
                double p = a * a, q = b * b;
                set(a <= 0 && b >= 0 ? 0 : Math.min(p, q), Math.max(p, q));
            }
            case CUBE, HALF_NEGATIVE, QUARTER_NEGATIVE -> set(Interpreter.mapped(type, a), Interpreter.mapped(type, b));
            // When the input interval contains zero the reciprocal is unbounded on both sides.
            case INVERT -> set(a > 0 || b < 0 ? 1 / b : Double.NEGATIVE_INFINITY,
                    a > 0 || b < 0 ? 1 / a : Double.POSITIVE_INFINITY);
            case SQUEEZE -> {
                // monotone; the images are widened outward by a few ulps
                double p = Interpreter.mapped(type, a), q = Interpreter.mapped(type, b);
                set(widenDown(p), widenUp(q));
            }
            // Other mapped types leave lo and hi unchanged.
            default -> {
            }
        }
    }

    private static double widenDown(double v) {
        for (int i = 0; i < 4; i++) v = Math.nextDown(v);
        return v;
    }

    private static double widenUp(double v) {
        for (int i = 0; i < 4; i++) v = Math.nextUp(v);
        return v;
    }
}
