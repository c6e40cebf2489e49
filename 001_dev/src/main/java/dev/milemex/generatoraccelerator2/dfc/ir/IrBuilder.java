package dev.milemex.generatoraccelerator2.dfc.ir;

import dev.milemex.generatoraccelerator2.api.DensityFunctionLowering;
import dev.milemex.generatoraccelerator2.dfc.DfcConfig;
import dev.milemex.generatoraccelerator2.dfc.lift.BytecodeLifter;
import dev.milemex.generatoraccelerator2.dfc.lift.LiftException;
import dev.milemex.generatoraccelerator2.dfc.lift.LiftValidator;
import dev.milemex.generatoraccelerator2.dfc.pipeline.CoverageReport;
import dev.milemex.generatoraccelerator2.dfc.program.Interpreter;
import dev.milemex.generatoraccelerator2.dfc.runtime.TopSurfaceWalk;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.util.CubicSpline;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * The lowering context of the DFC pipeline. Given a root {@link DensityFunction}, produces a
 * {@link Node} tree:
 *
 * <ul>
 *   <li>lowering one node at a time, so any node it does not model becomes an explicit
 *       {@link Node.Unsupported} leaf carrying the original vanilla function;</li>
 *   <li>routing every {@code NoiseHolder} through {@link #noiseSpec}, which captures the bound
 *       {@code NormalNoise};</li>
 *   <li><b>interning</b> structurally-identical subtrees (keyed by value equality), so the result
 *       is a deduplicated DAG; and</li>
 *   <li>recording every lowered, lifted or unmodelled subtree into the {@link CoverageReport}.</li>
 * </ul>
 */
public final class IrBuilder implements DensityFunctionLowering.Context {

    // Identity-keyed memo of already-lowered function instances.
    private final Map<DensityFunction, Node> memo = new IdentityHashMap<>();
    /**
     * Value-keyed, so record equals/hashCode decide sharing: two subtrees with equal fields become
     * one node. Arrays in SplineMulti compare by reference, so those nodes only merge when they
     * hold the same arrays.
     */
    private final Map<Node, Node> interner = new HashMap<>();
    /**
     * Distinct bound samplers mapped to dense indices. Identity-keyed, so the same sampler reused
     * by several functions collapses to one; {@link #noiseSpec} populates it.
     */
    private final List<NoiseSpec> specs = new ArrayList<>();
    /**
     * Identity keys mean two equal but separate NormalNoise instances get two indices; only the
     * same instance shares one.
     */
    private final Map<NormalNoise, Integer> specIndex = new IdentityHashMap<>();
    /** Blended-noise params ({@link BlendedNoise}), sampled by {@link Node.Blended} leaves. */
    private final List<BlendedSpec> blended = new ArrayList<>();
    private final Map<BlendedNoise, Integer> blendedIndex = new IdentityHashMap<>();
    private final CoverageReport report;
    /** Path from the root to the node currently being lowered, for {@link CoverageReport} diagnostics. */
    private final Deque<String> path = new ArrayDeque<>();
    private String root = "?";
    /** A registered {@link DensityFunctionLowering}'s self-reported rejection of the subtree under
     *  analysis; set via {@link #decline} and read by {@code lowerNew} for the coverage record. */
    private String declined;

    public IrBuilder(CoverageReport report) {
        this.report = report;
    }

    /** Distinct bound samplers, in index order — the {@link NoiseSpec} for index {@code i}
     *  is {@code specs().get(i)}. */
    public List<NoiseSpec> specs() {
        return specs;
    }

    /** Distinct blended-noise params — the {@link BlendedSpec} for index {@code i}
     *  is {@code blendedSpecs().get(i)}. */
    public List<BlendedSpec> blendedSpecs() {
        return blended;
    }

    /** Number of distinct interned nodes. */
    public int internedNodeCount() {
        return interner.size();
    }

    /**
     * Lower one root function. {@code rootName} is used only in coverage diagnostics; the
     * per-node {@code path} from the root is tracked automatically.
     */
    public Node build(String rootName, DensityFunction fn) {
        // Reset per root; a memoised node reused under a later root keeps the coverage path from
        // its first lowering.
        this.root = rootName;
        path.clear();
        return lower(fn);
    }

    /** Lower a subtree, memoising identical instances and interning the resulting node. */
    @Override
    public Node lower(DensityFunction fn) {
        // Identity memo first, so a function instance reached twice is lowered once and lowerNew
        // runs at most once per instance; the interner then merges distinct instances that lower
        // to equal nodes.
        Node cached = memo.get(fn);
        if (cached != null) {
            return cached;
        }
        Node node = intern(lowerNew(fn));
        memo.put(fn, node);
        return node;
    }

    /** A registered {@link DensityFunctionLowering}'s self-reported rejection of the subtree under
     *  analysis, recorded by {@code lowerNew} as the coverage reason rather than a generic message. */
    @Override
    public void decline(String reason) {
        declined = reason;
    }

    /**
     * Intern a node. Returns the canonical (first-seen) instance for a structurally-equal node, so
     * identical subtrees collapse to one node.
     */
    @Override
    public <N extends Node> N intern(N node) {
        // The first node inserted for an equal key stays canonical; later equal nodes are dropped
        // and the stored one is returned.
        Node existing = interner.putIfAbsent(node, node);
        return (N) (existing == null ? node : existing);
    }

    /** Compact index for the {@link NormalNoise} bound to a {@code DensityFunction.NoiseHolder};
     *  the {@link NoiseSpec} is retrievable at {@link #specs()}. Distinct samplers are deduplicated
     *  by identity. Throws if the holder is unbound. */
    @Override
    public int noiseSpec(DensityFunction.NoiseHolder holder) {
        NormalNoise noise = holder.noise();
        if (noise == null) {
            throw new IllegalArgumentException("unbound NoiseHolder " + holder.noiseData());
        }
        Integer idx = specIndex.get(noise);
        if (idx == null) {
            // Indices are dense and assigned in first-seen order, so index i always equals
            // position i in specs.
            idx = specs.size();
            specs.add(NoiseSpec.of(noise));
            specIndex.put(noise, idx);
        }
        return idx;
    }

    /** Index of a blended-noise instance in {@link #blended}, deduplicated by identity. */
    private int blendedSpec(BlendedNoise noise) {
        Integer idx = blendedIndex.get(noise);
        if (idx == null) {
            idx = blended.size();
            blended.add(BlendedSpec.of(noise));
            blendedIndex.put(noise, idx);
        }
        return idx;
    }

    /** Lower a child under a labelled path segment, for diagnostics. */
    private Node child(String edge, DensityFunction fn) {
        path.push(edge);
        try {
            return lower(fn);
        } finally {
            path.pop();
        }
    }

    /** Lower one non-memoised node. Known container/leaf types recurse with a readable edge label;
     *  everything unmodelled becomes {@link Node.Unsupported} and is recorded. */
    private Node lowerNew(DensityFunction fn) {
        // Bounds are read before dispatch because several branches and the Unsupported fallback
        // copy them into the node.
        double min = fn.minValue();
        double max = fn.maxValue();

        // A holder adds no node of its own, so the result is the lowered target under a "holder"
        // edge.
        if (fn instanceof DensityFunctions.HolderHolder h) {
            return child("holder", h.function().value());
        }
        if (fn instanceof DensityFunctions.MarkerOrMarked m) {
            Node.MarkerType kind = switch (m.type()) {
                case Interpolated -> Node.MarkerType.INTERPOLATED;
                case FlatCache -> Node.MarkerType.FLAT_CACHE;
                case Cache2D -> Node.MarkerType.CACHE_2D;
                case CacheOnce -> Node.MarkerType.CACHE_ONCE;
                case CacheAllInCell -> Node.MarkerType.CACHE_ALL_IN_CELL;
            };
            return new Node.Marker(kind, child(m.type().getSerializedName(), m.wrapped()), fn, min, max);
        }
        if (fn instanceof DensityFunctions.Constant c) {
            return new Node.Const(c.value());
        }
        if (fn instanceof DensityFunctions.Ap2 ap) {
            Node.Ap2Type op = switch (ap.type()) {
                case ADD -> Node.Ap2Type.ADD;
                case MUL -> Node.Ap2Type.MUL;
                case MIN -> Node.Ap2Type.MIN;
                case MAX -> Node.Ap2Type.MAX;
            };
            return new Node.Ap2(op, child("argument1", ap.argument1()), child("argument2", ap.argument2()), min, max);
        }
        if (fn instanceof DensityFunctions.MulOrAdd ma) {
            boolean mul = ma.specificType() == DensityFunctions.MulOrAdd.Type.MUL;
            return new Node.MulOrAdd(mul, child("input", ma.input()), ma.argument(), min, max);
        }
        if (fn instanceof DensityFunctions.Mapped mp) {
            Node.MappedType op = switch (mp.type()) {
                case ABS -> Node.MappedType.ABS;
                case SQUARE -> Node.MappedType.SQUARE;
                case CUBE -> Node.MappedType.CUBE;
                case HALF_NEGATIVE -> Node.MappedType.HALF_NEGATIVE;
                case QUARTER_NEGATIVE -> Node.MappedType.QUARTER_NEGATIVE;
                case INVERT -> Node.MappedType.INVERT;
                case SQUEEZE -> Node.MappedType.SQUEEZE;
            };
            return new Node.Mapped(op, child(mp.type().getSerializedName(), mp.input()), min, max);
        }
        if (fn instanceof DensityFunctions.Clamp cl) {
            // Clamp takes its bounds from the clamp limits, not from min/max read above.
            return new Node.Clamp(child("clamp", cl.input()), cl.minValue(), cl.maxValue());
        }
        if (fn instanceof DensityFunctions.RangeChoice rc) {
            return new Node.RangeChoice(child("input", rc.input()),
                    rc.minInclusive(), rc.maxExclusive(),
                    child("when_in_range", rc.whenInRange()), child("when_out_of_range", rc.whenOutOfRange()),
                    min, max);
        }
        if (fn instanceof DensityFunctions.YClampedGradient g) {
            return new Node.YGradient(g.fromY(), g.toY(), g.fromValue(), g.toValue());
        }

        // Leaf samplers. An unbound NoiseHolder (noise() == null) is lowered to Const(0).
        if (fn instanceof DensityFunctions.Noise n) {
            // An unbound holder lowers to Const(0.0) here before noiseSpec is reached, because
            // noiseSpec throws on an unbound holder.
            if (n.noise().noise() == null) {
                return new Node.Const(0.0);
            }
            return new Node.Noise(noiseSpec(n.noise()), n.xzScale(), n.yScale(), max);
        }
        if (fn instanceof DensityFunctions.ShiftedNoise sn) {
            if (sn.noise().noise() == null) {
                return new Node.Const(0.0);
            }
            // The shift sub-functions are full density functions — lower them.
            Node sx = child("shift_x", sn.shiftX());
            Node sy = child("shift_y", sn.shiftY());
            Node sz = child("shift_z", sn.shiftZ());
            return new Node.ShiftedNoise(sx, sy, sz, sn.xzScale(), sn.yScale(), noiseSpec(sn.noise()), max);
        }
        if (fn instanceof DensityFunctions.ShiftA a) {
            return a.offsetNoise().noise() == null ? new Node.Const(0.0) : new Node.ShiftA(noiseSpec(a.offsetNoise()), max);
        }
        if (fn instanceof DensityFunctions.ShiftB b) {
            return b.offsetNoise().noise() == null ? new Node.Const(0.0) : new Node.ShiftB(noiseSpec(b.offsetNoise()), max);
        }
        if (fn instanceof DensityFunctions.Shift sh) {
            return sh.offsetNoise().noise() == null ? new Node.Const(0.0) : new Node.Shift(noiseSpec(sh.offsetNoise()), max);
        }
        if (fn instanceof DensityFunctions.WeirdScaledSampler w) {
            Node input = child("input", w.input());
            boolean type1 = w.rarityValueMapper() == DensityFunctions.WeirdScaledSampler.RarityValueMapper.TYPE1;
            // Unbound noise: lower as a no-noise leaf (spec -1), keeping the input subtree.
            if (w.noise().noise() == null) {
                return new Node.Weird(input, -1, type1, max);
            }
            return new Node.Weird(input, noiseSpec(w.noise()), type1, max);
        }

        if (fn instanceof DensityFunctions.Spline s) {
            return new Node.Spline(spline(s.spline()), min, max);
        }
        if (fn instanceof DensityFunctions.BlendDensity d) {
            return new Node.BlendDensity(child("blend_density", d.input()));
        }
        if (fn instanceof DensityFunctions.BlendAlpha) {
            return new Node.BlendAlpha();
        }
        if (fn instanceof DensityFunctions.BlendOffset) {
            return new Node.BlendOffset();
        }
        if (fn instanceof DensityFunctions.BeardifierOrMarker) {
            // Structure-dependent — kept as the vanilla function with its bounds.
            return new Node.Beardifier(fn, min, max);
        }
        if (fn instanceof DensityFunctions.EndIslandDensityFunction) {
            return new Node.EndIslands(new EndIslandsSpec((DensityFunctions.EndIslandDensityFunction) fn));
        }
        if (fn instanceof BlendedNoise b) {
            return new Node.Blended(blendedSpec(b), max);
        }

        // FindTopSurface uses the built-in walk lowering; any other type looks up a registered
        // lowering by its class. A declined or rejected lowering falls through to the bytecode
        // lifter below rather than throwing.
        DensityFunctionLowering lowering = fn instanceof DensityFunctions.FindTopSurface
                ? TopSurfaceWalk.LOWERING
                : DensityFunctionLowering.find(fn.getClass());
        String reason;
        if (lowering != null) {
            // Save and clear the outer decline slot, so a nested lower() inside this lowering
            // cannot leak its reason up here or take the outer one.
            String outer = declined;
            declined = null;
            Node lowered;
            String why;
            try {
                lowered = lowering.lower(fn, this);
            } finally {
                // Read the reason and restore the outer value in finally, so the saved state comes
                // back even when the lowering throws.
                why = declined;
                declined = outer;
            }
            if (lowered != null) {
                // A registered lowering is only accepted after validation against an interpreter
                // over the current spec lists, which may already hold specs this lowering just
                // added.
                String err = LiftValidator.validate(fn, lowered, new Interpreter(specs, blended));
                if (err == null) {
                    report.lowered(fn, root, currentPath());
                    return lowered;
                }
                reason = "registered lowering rejected: " + err;
            } else {
                reason = "registered lowering declined" + (why != null ? " (" + why + ")" : "");
            }
        } else {
            reason = "no lowering registered";
        }

        // Bytecode-lifting fallback: lift fn's own compiled code via BytecodeLifter. The result is
        // checked by LiftValidator before it is accepted; a rejection or LiftException falls
        // through to the Unsupported tier with the failure appended to the reason.
        if (DfcConfig.bytecodeLifting()) {
            try {
                // Any RuntimeException from the lifter is caught below, so a crash here leaves an
                // Unsupported leaf instead of stopping the build.
                Node lifted = BytecodeLifter.lift(fn, this);
                String err = LiftValidator.validate(fn, lifted, new Interpreter(specs, blended));
                if (err == null) {
                    report.lifted(fn, root, currentPath());
                    return lifted;
                }
                reason = reason + "; bytecode lift rejected: " + err;
            } catch (LiftException e) {
                reason = reason + "; bytecode lifter: " + e.getMessage();
            } catch (RuntimeException e) {
                reason = reason + "; bytecode lifter crashed: " + e;
            }
        } else {
            reason = reason + "; bytecode lifting disabled";
        }

        // Anything not modelled is recorded with its reason and kept as the vanilla function.
        report.unsupported(fn, root, currentPath(), reason);
        return new Node.Unsupported(fn, reason, min, max);
    }

    /** Snapshot the current lowering path (root -> ... -> node) as a {@code /}-joined string. */
    private String currentPath() {
        // An empty path means the node being lowered is the root itself.
        if (path.isEmpty()) {
            return "/";
        }
        StringBuilder sb = new StringBuilder();
        // The deque is pushed at the head, so descending order runs from the root down; an edge
        // stack of [b, a] prints "/a/b".
        Iterator<String> it = path.descendingIterator();
        while (it.hasNext()) {
            sb.append('/').append(it.next());
        }
        return sb.toString();
    }

    private Node.SplineSpec spline(CubicSpline<DensityFunctions.Spline.Point, DensityFunctions.Spline.Coordinate> s) {
        // Anything that is not Constant is cast to Multipoint; another CubicSpline subtype would
        // throw ClassCastException.
        if (s instanceof CubicSpline.Constant<DensityFunctions.Spline.Point, DensityFunctions.Spline.Coordinate> c) {
            return new Node.SplineConst(c.value());
        }
        CubicSpline.Multipoint<DensityFunctions.Spline.Point, DensityFunctions.Spline.Coordinate> m =
                (CubicSpline.Multipoint<DensityFunctions.Spline.Point, DensityFunctions.Spline.Coordinate>) s;
        // The coordinate function is lowered through the builder like any other child.
        Node coordinate = child("spline", m.coordinate().function().value());
        List<Node.SplineSpec> values = new ArrayList<>(m.values().size());
        for (CubicSpline<DensityFunctions.Spline.Point, DensityFunctions.Spline.Coordinate> v : m.values()) {
            values.add(spline(v));
        }
        return new Node.SplineMulti(coordinate, m.locations(), values, m.derivatives());
    }
}
