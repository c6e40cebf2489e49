/*
 * Rewrites a density-function node graph so that every block-coordinate read uses the given
 * integer expressions x, y and z, returning interned nodes through ctx. at() walks the graph
 * through node(), which memoizes by identity and keeps each original node's min/max through
 * bounded. rewrite rebuilds structural nodes around rewritten children and turns y gradients,
 * noises and shifts into explicit calls on the substituted coordinates. Nodes whose answer depends
 * on chunk state, caches or call history throw Declined, which aborts the whole rewrite.
 */
package dev.milemex.generatoraccelerator2.dfc.ir;

import dev.milemex.generatoraccelerator2.api.DensityFunctionLowering;
import dev.milemex.generatoraccelerator2.dfc.analysis.CoordDeps;
import dev.milemex.generatoraccelerator2.platform.Names;

import java.util.ArrayList;
import java.util.List;

public final class CoordSubstitution {
    private static final String MTH = "net/minecraft/util/Mth";
    /**
     * Descriptor of Mth.clampedMap: five doubles in, one double out.
     */
    private static final String CLAMPED_MAP = "(DDDDD)D";

    private final DensityFunctionLowering.Context ctx;
    private final INode x, y, z;
    private final Node xd, yd, zd;
    /**
     * Keyed by identity, so a subgraph shared by several parents is rewritten once and stays
     * shared in the result.
     */
    private final java.util.Map<Node, Node> memo = new java.util.IdentityHashMap<>();
    /**
     * Consulted only to ask whether a cache_2d child depends on nothing beyond x and z.
     */
    private final CoordDeps deps = new CoordDeps(false);

    /**
     * The double forms of x, y and z are interned once here and reused by every gradient, noise
     * and shift rewrite.
     */
    private CoordSubstitution(DensityFunctionLowering.Context ctx, INode x, INode y, INode z) {
        this.ctx = ctx;
        this.x = x;
        this.y = y;
        this.z = z;
        this.xd = ctx.intern(new Node.IntToDouble(x));
        this.yd = ctx.intern(new Node.IntToDouble(y));
        this.zd = ctx.intern(new Node.IntToDouble(z));
    }

    /**
     * Built with suppression and stack trace disabled, so throwing it costs little; the message
     * names the node kind that blocked substitution.
     */
    public static final class Declined extends Exception {
        Declined(String reason) { super(reason, null, false, false); }
    }

    /**
     * Entry point; each call uses a fresh memo, so results are not reused across calls.
     */
    public static Node at(Node n, INode x, INode y, INode z, DensityFunctionLowering.Context ctx) throws Declined {
        return new CoordSubstitution(ctx, x, y, z).node(n);
    }

    /**
     * A node is stored in the memo only after its whole subtree rewrites without Declined.
     */
    private Node node(Node n) throws Declined {
        Node done = memo.get(n);
        if (done != null) return done;
        Node r = bounded(rewrite(n), n);
        memo.put(n, r);
        return r;
    }

    /**
     * When the rewritten node reports different bounds, it is wrapped in a MulOrAdd with mul set
     * and argument 1.0 that carries the original min and max.
     */
    private Node bounded(Node r, Node original) {
        if (same(r.min(), original.min()) && same(r.max(), original.max())) return r;
        return ctx.intern(new Node.MulOrAdd(true, r, 1.0, original.min(), original.max()));
    }

    /**
     * Compares raw bits, so 0.0 and -0.0 count as different.
     */
    private static boolean same(double a, double b) {
        return Double.doubleToRawLongBits(a) == Double.doubleToRawLongBits(b);
    }

    /**
     * Keeps each node's recorded bounds where the record has them; bounded handles the rest.
     */
    private Node rewrite(Node n) throws Declined {
        return switch (n) {
            case Node.Const c -> c;
            case Node.Ap2 a -> ctx.intern(new Node.Ap2(a.type(), node(a.a()), node(a.b()), a.min(), a.max()));
            case Node.MulOrAdd m -> ctx.intern(new Node.MulOrAdd(m.mul(), node(m.input()), m.argument(), m.min(), m.max()));
            case Node.Mapped m -> ctx.intern(new Node.Mapped(m.type(), node(m.input()), m.min(), m.max()));
            case Node.Clamp c -> ctx.intern(new Node.Clamp(node(c.input()), c.lo(), c.hi()));
            case Node.RangeChoice r -> ctx.intern(new Node.RangeChoice(node(r.input()), r.minInclusive(), r.maxExclusive(), node(r.inRange()), node(r.outRange()), r.min(), r.max()));
            case Node.YGradient g -> {
                // Equal endpoints are refused before building the clampedMap call, whose mapping
                // divides by their difference.
                if (g.fromY() == g.toY()) throw new Declined("y_clamped_gradient with from_y == to_y");
                yield ctx.intern(new Node.StaticCall(Names.runtimeClass(MTH), Names.runtimeMethod(MTH, "clampedMap", CLAMPED_MAP),
                        Names.runtimeDesc(CLAMPED_MAP), List.of(yd, constant(g.fromY()), constant(g.toY()), constant(g.fromValue()), constant(g.toValue()))));
            }
            // A plain noise samples at x*xzScale, y*yScale and z*xzScale.
            case Node.Noise noise -> ctx.intern(new Node.NoiseAt(noise.spec(), scaled(xd, noise.xzScale()), flatY(noise.yScale()), scaled(zd, noise.xzScale()), noise.max()));
            // A shifted noise samples at coordinate*scale plus the rewritten shift on each axis.
            case Node.ShiftedNoise s -> ctx.intern(new Node.NoiseAt(s.spec(), shifted(xd, s.xzScale(), node(s.shiftX())), shifted(yd, s.yScale(), node(s.shiftY())), shifted(zd, s.xzScale(), node(s.shiftZ())), s.max()));
            // shift_a reads (x, 0, z) and shift_b reads (z, x, 0), both quarter-scaled by offset.
            case Node.ShiftA s -> offset(s.spec(), s.max(), xd, null, zd);
            case Node.ShiftB s -> offset(s.spec(), s.max(), zd, xd, null);
            case Node.Shift s -> offset(s.spec(), s.max(), xd, yd, zd);
            case Node.Spline s -> ctx.intern(new Node.Spline(spline(s.spline()), s.min(), s.max()));
            case Node.Marker m -> marker(m);
            case Node.Select s -> ctx.intern(new Node.Select(cond(s.cond()), node(s.whenJump()), node(s.whenFall())));
            case Node.StaticCall c -> ctx.intern(new Node.StaticCall(c.owner(), c.name(), c.desc(), args(c.args())));
            case Node.NoiseAt na -> ctx.intern(new Node.NoiseAt(na.spec(), node(na.x()), node(na.y()), node(na.z()), na.max()));
            case Node.IntToDouble i -> ctx.intern(new Node.IntToDouble(integer(i.value())));
            case Node.RoundFloat r -> ctx.intern(new Node.RoundFloat(node(r.value())));

            // These look at where the call asked, so there is nothing honest to put in their place.
            case Node.Weird w -> throw new Declined("weird_scaled_sampler");
            case Node.Blended b -> throw new Declined("old_blended_noise");
            case Node.BlendDensity b -> throw new Declined("blend_density (reads the chunk's blending)");
            case Node.BlendAlpha a -> throw new Declined("blend_alpha (reads the chunk's blending)");
            case Node.BlendOffset o -> throw new Declined("blend_offset (reads the chunk's blending)");
            case Node.Beardifier b -> throw new Declined("beardifier (reads the chunk's structures)");
            case Node.EndIslands e -> throw new Declined("end_islands");
            case Node.Unsupported u -> throw new Declined("an uncompiled " + u.vanilla().getClass().getName());
        };
    }

    /**
     * Interpolation and per-point caches add no value of their own, so only their child is kept.
     */
    private Node marker(Node.Marker m) throws Declined {
        return switch (m.type()) {
            // The point's own value, computed where it now sits.
            case INTERPOLATED, CACHE_ONCE, CACHE_ALL_IN_CELL -> node(m.child());

            case CACHE_2D -> {
                // The wrapper answers for the X/Z an earlier call saw, not the one asked.
                if (deps.of(m.child()).isXzOrConst()) {
                    yield node(m.child());
                }

                throw new Declined("cache_2d over a function of y (the wrapper's last value depends on order)");
            }

            case FLAT_CACHE -> throw new Declined("flat_cache (inside the chunk's grid, the wrapper returns the chunk's stored value)");
        };
    }

    /**
     * Rebuilds nested splines with their coordinates rewritten; locations and derivatives are
     * reused as they are.
     */
    private Node.SplineSpec spline(Node.SplineSpec s) throws Declined {
        if (s instanceof Node.SplineConst c) return c;
        Node.SplineMulti m = (Node.SplineMulti) s;
        List<Node.SplineSpec> values = new ArrayList<>(m.values().size());
        for (Node.SplineSpec v : m.values()) values.add(spline(v));
        return new Node.SplineMulti(node(m.coordinate()), m.locations(), values, m.derivatives());
    }

    /**
     * Null operands stay null, so a condition keeps its shape.
     */
    private Node.Cond cond(Node.Cond c) throws Declined {
        return new Node.Cond(c.kind(), c.op(),
                c.a() == null ? null : node(c.a()),
                c.b() == null ? null : node(c.b()),
                c.intA() == null ? null : integer(c.intA()),
                c.intB() == null ? null : integer(c.intB()));
    }

    /**
     * Rewrites Node and INode arguments; any other argument is kept as is.
     */
    private List<Object> args(List<Object> args) throws Declined {
        List<Object> out = new ArrayList<>(args.size());
        for (Object a : args) out.add(a instanceof Node n ? node(n) : a instanceof INode i ? integer(i) : a);
        return out;
    }

    /**
     * Integer nodes are rebuilt without interning; only coordinate reads change.
     */
    private INode integer(INode n) throws Declined {
        return switch (n) {
            case INode.IntConst c -> c;
            // Axis 0 maps to x, 1 to y, and any other axis to z.
            case INode.IntCoord c -> c.axis() == 0 ? x : c.axis() == 1 ? y : z;
            case INode.IntBin b -> new INode.IntBin(b.op(), integer(b.a()), integer(b.b()));
            case INode.IntNeg g -> new INode.IntNeg(integer(g.a()));
            case INode.DoubleToInt d -> new INode.DoubleToInt(node(d.value()));
            case INode.IntStaticCall c -> new INode.IntStaticCall(c.owner(), c.name(), c.desc(), args(c.args()));
            case INode.SelectInt s -> new INode.SelectInt(cond(s.cond()), integer(s.whenJump()), integer(s.whenFall()));
        };
    }

    private Node constant(double v) { return ctx.intern(new Node.Const(v)); }

    /**
     * Builds coordinate*scale as a StaticCall with owner "$op" and name dmul.
     */
    private Node scaled(Node coordinate, double scale) {
        return ctx.intern(new Node.StaticCall("$op", "dmul", "(DD)D", List.of(coordinate, constant(scale))));
    }

    // A zero y scale samples the noise at y = 0.
    private Node flatY(double yScale) {
        return yScale == 0.0 ? constant(0.0) : scaled(yd, yScale);
    }

    // 0 * x + s equals s unless s is -0.0, so such a constant shift stands in for the sum.
    private Node shifted(Node coordinate, double scale, Node shift) {
        if (scale == 0.0 && shift instanceof Node.Const c
                && Double.doubleToRawLongBits(c.value()) != Double.doubleToRawLongBits(-0.0)) {
            return shift;
        }

        return ctx.intern(new Node.StaticCall("$op", "dadd", "(DD)D", List.of(scaled(coordinate, scale), shift)));
    }

    /**
     * Samples the noise at each given coordinate times 0.25, using 0 for a null axis, then
     * multiplies by 4. The sampled node's max is therefore max/4, so the product's max is max
     * again.
     */
    private Node offset(int spec, double max, Node a, Node b, Node c) {
        Node pa = a == null ? constant(0.0) : scaled(a, 0.25);
        Node pb = b == null ? constant(0.0) : scaled(b, 0.25);
        Node pc = c == null ? constant(0.0) : scaled(c, 0.25);
        Node value = ctx.intern(new Node.NoiseAt(spec, pa, pb, pc, max / 4.0));
        return ctx.intern(new Node.StaticCall("$op", "dmul", "(DD)D", List.of(value, constant(4.0))));
    }
}
