package dev.milemex.generatoraccelerator2.dfc.analysis;

import dev.milemex.generatoraccelerator2.dfc.ir.INode;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import dev.milemex.generatoraccelerator2.platform.Names;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Which density coordinates a node's value reads. In chunk mode a {@code CACHE_2D} is XZ-keyed when its child's value is
 * XZ-only or constant, and a {@code FLAT_CACHE} is XZ-keyed regardless; other markers there read XYZ. Outside chunk mode a
 * marker reads whatever its child reads.
 *
 * <p>{@link #firstReadingY} additionally says which node first breaks chunk support — a noise with {@code y_scale},
 * {@code y_clamped_gradient}, {@code shift}/{@code weird_scaled_sampler} (3-D), blended noise, {@code beardifier}, or an
 * uncompiled node.
 */
public final class CoordDeps {
    /**
     * Each value is a two-bit set, Y = 1 and XZ = 2, so the dependency of any combination is the
     * bitwise OR of its parts.
     */
    public enum Dep {
        CONST(0), Y(1), XZ(2), XYZ(3);

        final int bits;

        Dep(int b) {
            bits = b;
        }

        /**
         * Union of coordinate reads, for example Y (1) joined with XZ (2) gives 3, which is XYZ;
         * joining with CONST leaves the other side unchanged.
         */
        public Dep join(Dep o) {
            return of(bits | o.bits);
        }

        public boolean isXzOrConst() {
            return this == CONST || this == XZ;
        }

        /**
         * Only the values 0 to 3 can come from join, so the default branch covers exactly 3.
         */
        static Dep of(int bits) {
            return switch (bits) {
                case 0 -> CONST;
                case 1 -> Y;
                case 2 -> XZ;
                default -> XYZ;
            };
        }
    }

    /**
     * Results are memoized per node identity, so a node shared across the DAG is analysed once and
     * each chunk-mode setting needs its own instance.
     */
    private final Map<Node, Dep> deps = new IdentityHashMap<>();
    private final boolean chunkMode;

    public CoordDeps(boolean chunkMode) {
        this.chunkMode = chunkMode;
    }

    /**
     * Recursion through compute fills the cache bottom-up; a cyclic graph would recurse without
     * end, since nothing is stored until the child returns.
     */
    public Dep of(Node n) {
        Dep d = deps.get(n);
        if (d == null) {
            d = compute(n);
            deps.put(n, d);
        }
        return d;
    }

    private Dep compute(Node n) {
        return switch (n) {
            case Node.Const c -> Dep.CONST;
            case Node.Ap2 a -> of(a.a()).join(of(a.b()));
            case Node.MulOrAdd m -> of(m.input());
            case Node.Mapped m -> of(m.input());
            case Node.Clamp c -> of(c.input());
            case Node.RangeChoice r -> of(r.input()).join(of(r.inRange())).join(of(r.outRange()));
            case Node.YGradient y -> Dep.Y;
            // A zero y_scale means the sample never depends on Y, so the noise counts as XZ-only.
            case Node.Noise no -> no.yScale() == 0 ? Dep.XZ : Dep.XYZ;
            case Node.ShiftedNoise s ->
                    (s.yScale() == 0 ? Dep.XZ : Dep.XYZ).join(of(s.shiftX())).join(of(s.shiftY())).join(of(s.shiftZ()));
            case Node.ShiftA s -> Dep.XZ;
            case Node.ShiftB s -> Dep.XZ;
            case Node.Shift s -> Dep.XYZ;
            case Node.Weird w -> Dep.XYZ;
            case Node.Spline s -> spline(s.spline());
            case Node.Blended b -> Dep.XYZ;
            case Node.BlendDensity b -> Dep.XYZ;
            case Node.BlendAlpha a -> Dep.XZ;
            case Node.BlendOffset o -> Dep.XZ;
            case Node.Beardifier b -> Dep.XYZ;
            case Node.EndIslands e -> Dep.XZ;
            case Node.Marker m -> marker(m);
            case Node.Unsupported u -> Dep.XYZ;
            case Node.Select s -> cond(s.cond()).join(of(s.whenJump())).join(of(s.whenFall()));
            case Node.StaticCall c -> args(c.args());
            case Node.NoiseAt na -> of(na.x()).join(of(na.y())).join(of(na.z()));
            case Node.IntToDouble i -> ofInt(i.value());
            case Node.RoundFloat r -> of(r.value());
        };
    }

    private Dep cond(Node.Cond c) {
        return c.kind() == Node.CmpKind.ICMP ? ofInt(c.intA()).join(ofInt(c.intB())) : of(c.a()).join(of(c.b()));
    }

    private Dep args(List<Object> args) {
        Dep d = Dep.CONST;
        for (Object a : args)
            d = d.join(a instanceof Node n ? of(n) : ofInt((INode) a));
        return d;
    }

    public Dep ofInt(INode n) {
        return switch (n) {
            case INode.IntConst c -> Dep.CONST;
            // Axis 1 is Y; every other axis index counts as XZ.
            case INode.IntCoord c -> c.axis() == 1 ? Dep.Y : Dep.XZ;
            case INode.IntBin b -> ofInt(b.a()).join(ofInt(b.b()));
            case INode.IntNeg g -> ofInt(g.a());
            case INode.DoubleToInt d -> of(d.value());
            case INode.IntStaticCall c -> args(c.args());
            case INode.SelectInt s -> cond(s.cond()).join(ofInt(s.whenJump())).join(ofInt(s.whenFall()));
        };
    }

    private Dep marker(Node.Marker m) {
        if (!chunkMode)
            return of(m.child());
        return switch (m.type()) {
            case CACHE_ONCE -> of(m.child());
            case FLAT_CACHE -> Dep.XZ;
            // A 2-D cache only stays XZ-keyed when its child never reads Y; otherwise it is
            // treated as reading all three coordinates.
            case CACHE_2D -> of(m.child()).isXzOrConst() ? of(m.child()) : Dep.XYZ;
            // Interpolation and per-cell caches vary inside a cell, so in chunk mode they always
            // read XYZ whatever their child reads.
            case INTERPOLATED, CACHE_ALL_IN_CELL -> Dep.XYZ;
        };
    }

    private Dep spline(Node.SplineSpec s) {
        if (s instanceof Node.SplineConst)
            return Dep.CONST;
        // Any spec that is not SplineConst is assumed to be SplineMulti, and the cast fails for
        // any other kind.
        var m = (Node.SplineMulti) s;
        Dep d = of(m.coordinate());
        for (Node.SplineSpec v : m.values())
            d = d.join(spline(v));
        return d;
    }

    // ----- first Y-reader -------------------------------------

    /**
     * A description of the first node that makes {@code root}'s tree Y-dependent (depth-first, first child first), or {@code null}
     * if the tree reads only XZ or nothing. Mirrors {@link #compute}'s Y bits: noise/shifted_noise with {@code y_scale}, the 3-D
     * {@code shift} / {@code weird_scaled_sampler}, {@code y_clamped_gradient}, blended noise, {@code beardifier}, and uncompiled
     * nodes.
     */
    public String firstReadingY(Node root) {
        return firstReadingY(root, new IdentityHashMap<>());
    }

    private String firstReadingY(Node n, Map<Node, Boolean> seen) {
        // The seen check comes after the XZ test, so XZ-only subtrees are never recorded, and a
        // node reached a second time returns null because its first visit already reported its
        // culprit.
        if (of(n).isXzOrConst() || seen.put(n, Boolean.TRUE) != null)
            return null; // no Y, or already explored (DAG)
        String own = switch (n) {
            case Node.Noise no -> no.yScale() != 0 ? "noise with y_scale " + no.yScale() : null;
            case Node.ShiftedNoise s -> s.yScale() != 0 ? "shifted_noise with y_scale " + s.yScale() : null;
            case Node.YGradient y -> "y_clamped_gradient";
            case Node.Shift s -> "shift (3D)";
            case Node.Weird w -> "weird_scaled_sampler (3D)";
            case Node.Blended b -> "old_blended_noise";
            case Node.BlendDensity b -> "blend_density";
            case Node.Beardifier b -> "beardifier";
            case Node.Unsupported u -> "an uncompiled " + u.vanilla().getClass().getName();
            // These marker types are chunk-mode Y readers on their own, matching marker(); the
            // other three depend on their child.
            case Node.Marker m when chunkMode && m.type() != Node.MarkerType.CACHE_ONCE && m.type() != Node.MarkerType.FLAT_CACHE
                    && m.type() != Node.MarkerType.CACHE_2D ->
                m.type().name().toLowerCase(Locale.ROOT) + " inside";
            default -> null;
        };
        if (own != null)
            return own;
        for (Node c : RefCount.children(n)) {
            String r = firstReadingY(c, seen);
            if (r != null)
                return r;
        }
        // Reached when no own cause and no child explains the Y bit, for example an int Y
        // coordinate inside a static call.
        return "a coordinate read (" + Names.mojangSimpleName(n.getClass()) + ")";
    }
}
