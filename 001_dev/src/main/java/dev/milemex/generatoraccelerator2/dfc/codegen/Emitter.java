/*
 * Turns a graph of density nodes into JVM bytecode through ASM, in one of three modes: point,
 * column or cell. plan must run first. It counts references, gives shared nodes scratch slots,
 * assigns column tables and column state kernels, picks the nodes to compute eagerly, and decides
 * which subtrees move into helper methods. The emit methods and emitHelpers then write code that
 * reads and writes one double[] scratch array, where NaN (or a stale epoch stamp) means a value is
 * not yet computed. Extern functions, runtime splines and state descriptors are collected while
 * code is emitted, and the caller reads them back through accessors so their indices match the
 * generated field reads.
 */
package dev.milemex.generatoraccelerator2.dfc.codegen;

import dev.milemex.generatoraccelerator2.dfc.analysis.CellCacheOnce;
import dev.milemex.generatoraccelerator2.dfc.analysis.CoordDeps;
import dev.milemex.generatoraccelerator2.dfc.analysis.RefCount;
import dev.milemex.generatoraccelerator2.dfc.ir.BlendedSpec;
import dev.milemex.generatoraccelerator2.dfc.ir.INode;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import dev.milemex.generatoraccelerator2.dfc.ir.NoiseSpec;
import dev.milemex.generatoraccelerator2.dfc.lift.StaticCalls;
import dev.milemex.generatoraccelerator2.platform.Names;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Lowers the node graph to bytecode. Each shared node gets a scratch slot and is
 * computed at most once per point. Subtrees whose estimated size exceeds the
 * method budget are moved into helper methods so no single method grows too large.
 */
public final class Emitter {

    // compaction levels: 0 default, up to MAX_COMPACT
    private static final int[] METHOD_BUDGETS = {5500, 2500, 1200};
    /**
     * Smallest child cost worth moving into a helper, indexed by the same compaction level as
     * METHOD_BUDGETS; a higher level gives smaller methods and more helpers.
     */
    private static final int[] SPLIT_MINS = {900, 300, 120};
    /**
     * Highest valid compaction level, 2 here; the constructor indexes both arrays with it, so a
     * larger value throws ArrayIndexOutOfBoundsException.
     */
    public static final int MAX_COMPACT = METHOD_BUDGETS.length - 1;
    private final int methodBudget;
    private final int splitMin;
    private static final String MOJ_FUNCTION_CONTEXT = "net/minecraft/world/level/levelgen/DensityFunction$FunctionContext";
    private static final String MOJ_DENSITY_FUNCTION = "net/minecraft/world/level/levelgen/DensityFunction";
    private static final String MOJ_BLENDER = "net/minecraft/world/level/levelgen/blending/Blender";
    /**
     * Each Mojang-named internal class name is passed through Names.runtimeClass, and the result
     * is what emitted owners and descriptors use.
     */
    private static final String FUNCTION_CONTEXT = Names.runtimeClass(MOJ_FUNCTION_CONTEXT);
    private static final String DENSITY_FUNCTION = Names.runtimeClass(MOJ_DENSITY_FUNCTION);
    private static final String BLENDER = Names.runtimeClass(MOJ_BLENDER);

    /**
     * Method names are looked up by Mojang owner and Mojang descriptor, while emitted instructions
     * pair the result with descriptors built from the runtime class names.
     */
    private static final String BLOCK_X = Names.runtimeMethod(MOJ_FUNCTION_CONTEXT, "blockX", "()I");
    private static final String BLOCK_Y = Names.runtimeMethod(MOJ_FUNCTION_CONTEXT, "blockY", "()I");
    private static final String BLOCK_Z = Names.runtimeMethod(MOJ_FUNCTION_CONTEXT, "blockZ", "()I");
    private static final String GET_BLENDER = Names.runtimeMethod(MOJ_FUNCTION_CONTEXT, "getBlender",
            "()L" + MOJ_BLENDER + ";");
    private static final String BLEND_DENSITY = Names.runtimeMethod(MOJ_BLENDER, "blendDensity",
            "(L" + MOJ_FUNCTION_CONTEXT + ";D)D");
    private static final String COMPUTE = Names.runtimeMethod(MOJ_DENSITY_FUNCTION, "compute",
            "(L" + MOJ_FUNCTION_CONTEXT + ";)D");
    /**
     * Project classes, referenced by their plain internal names without remapping.
     */
    private static final String NOISE_SPEC = "dev/milemex/generatoraccelerator2/dfc/ir/NoiseSpec";
    private static final String BLENDED_SPEC = "dev/milemex/generatoraccelerator2/dfc/ir/BlendedSpec";

    /**
     * Local-variable layout of the evaluate/helper signature:
     * 0 this, 1 ctx, 2 scratch, 3 bx, 4 by, 5 bz, then temps (or corners in cell mode).
     */
    public record Locals(int ctx, int scratch, int x, int y, int z,
                         int tmp, int tmp2, int next,
                         // cell mode extras (-1 when unused)
                         int corners, int dx, int dy, int dz, int beard) {
        /**
         * Layout for point and column code, where the cell-only extras are all -1.
         */
        public Locals(int ctx, int scratch, int x, int y, int z, int tmp, int tmp2, int next) {
            this(ctx, scratch, x, y, z, tmp, tmp2, next, -1, -1, -1, -1, -1);
        }
    }

    /**
     * The mode changes how markers, constant-operand arithmetic, blend nodes and the beardifier
     * are lowered, and which planning passes run.
     */
    public enum Mode { POINT, COLUMN, CELL }

    /** Marker node -> trilerp component index. */
    private java.util.Map<Node.Marker, Integer> lerpIndex = new java.util.IdentityHashMap<>();
    /**
     * Markers missing from this map are lowered to their vanilla call in cell mode.
     */
    public void setLerpIndex(java.util.Map<Node.Marker, Integer> lerpIndex) { this.lerpIndex = lerpIndex; }

    /** First slot of the cell row accumulators: component i starts at cellRowBase + 2*i. */
    private int cellRowBase = -1;

    /**
     * Left negative, INTERPOLATED markers use the eight-corner lerp3 path instead of the row
     * accumulators.
     */
    public void setCellRowBase(int base) { this.cellRowBase = base; }

    /** Entries per column cache: one slot per (x & 15, z & 15). */
    public static final int COLUMN_CACHE_SIZE = 256;

    /**
     * Counts only the CACHE_2D marker tables, not the column-value tables.
     */
    public int columnCacheCount() { return columnCaches.size(); }

    /**
     * Per-column tables: CACHE_2D markers, and column-invariant computables
     * cached by value on first read.
     */
    private final java.util.Map<Node.Marker, Integer> columnCaches = new java.util.IdentityHashMap<>();
    /**
     * Column-value node to table index; indices continue after the marker tables, so both maps
     * share one numbering.
     */
    private final java.util.Map<Node, Integer> columnValues = new java.util.IdentityHashMap<>();
    /** First slot of the column tables: table t starts at columnCacheBase + 2 + t*256. */
    private int columnCacheBase = -1;

    /** Nodes reached by the cell-mode column-cache walk; only these get cell helpers. */
    private java.util.Map<Node, Boolean> walked = java.util.Map.of();

    /**
     * Cache every column-invariant computable, not only CACHE_2D markers. Disabled by
     * -Dgeneratoraccelerator2.dfc.columnValues=false.
     */
    public static boolean COLUMN_VALUES =
        !"false".equals(System.getProperty("generatoraccelerator2.dfc.columnValues"));
    /**
     * Number of column-value tables; columnTableCount adds the marker tables to give the total the
     * caller must size.
     */
    public int columnValueCount() { return columnValues.size(); }
    public int columnTableCount() { return columnCaches.size() + columnValues.size(); }

    /**
     * Must be set to a value of zero or more before emission: column values throw without it, and
     * marker tables silently fall back to their vanilla call.
     */
    public void setColumnCacheBase(int base) { this.columnCacheBase = base; }

    /** First spline hint slot: spline h -> splineHintBase + h. */
    private int splineHintBase = -1;
    /**
     * Incremented in toRuntime for each hintable multipoint spline, so it is only final after
     * emission.
     */
    private int splineHints;

    /**
     * Left negative, no spline gets a hint slot.
     */
    public void setSplineHintBase(int base) { this.splineHintBase = base; }
    public int splineHintCount() { return splineHints; }

    private final ClassWriter cw;
    private final String className;
    private final List<NoiseSpec> specs;
    private final List<BlendedSpec> blended;
    private final Mode mode;

    /** Shared slots are validated against CellProgram's per-slot epoch stamps instead of NaN. */
    public boolean stampedSlots;
    /**
     * Coordinate dependency analysis; isXzOrConst marks nodes that do not vary with y.
     */
    private final CoordDeps deps;

    /**
     * Extern functions in first-use order; the identity map below makes repeated emission of one
     * instance share a single index.
     */
    private final List<DensityFunction> externs = new ArrayList<>();
    private final java.util.Map<DensityFunction, Integer> externIndex = new java.util.IdentityHashMap<>();
    private final List<SplineRt> splines = new ArrayList<>();
    /**
     * Scratch slot of each slotted node; spline coordinates are always in here after plan.
     */
    private final Map<Node, Integer> slot = new IdentityHashMap<>();
    /**
     * Estimated method size of each node after its splits, filled by planSplits in post-order.
     */
    private final Map<Node, Integer> size = new IdentityHashMap<>();
    /**
     * Helper method name per node, "h0", "h1" and so on in planning order.
     */
    private final Map<Node, String> helper = new IdentityHashMap<>();
    private final Map<Node, Integer> splineIndex = new IdentityHashMap<>();
    /**
     * Markers lowered to their vanilla call with caching semantics, each listed once.
     */
    private final List<Node.Marker> statefulMarkers = new ArrayList<>();
    /** Column state kernels for noise and blended nodes in column mode. */
    private final List<StateDesc> states = new ArrayList<>();
    /**
     * Node to index in states; the same index selects the runtime state object through loadState.
     */
    private final java.util.Map<Node, Integer> stateIndex = new java.util.IdentityHashMap<>();
    /**
     * Slotted nodes that are always evaluated; emit reads them straight from scratch.
     */
    private final java.util.Map<Node, Boolean> eager = new java.util.IdentityHashMap<>();
    private final List<Node> eagerHoisted = new ArrayList<>();
    private final List<Node> eagerPerPoint = new ArrayList<>();
    /**
     * Next free scratch slot; both allocSlot and state descriptors take slots from it.
     */
    private int slotCount;
    /**
     * In column mode, slots below this bound belong to the hoisted phase; in other modes it stays
     * 0.
     */
    private int hoistEnd;
    private int helperCount;

    /**
     * Copies the descriptors in index order, matching the indices stored in stateIndex.
     */
    public StateDesc[] stateDescriptors() { return states.toArray(new StateDesc[0]); }

    /**
     * Uses compaction level 0, the largest method budget.
     */
    public Emitter(ClassWriter cw, String className, List<NoiseSpec> specs, List<BlendedSpec> blended, Mode mode, CoordDeps deps) {
        this(cw, className, specs, blended, mode, deps, 0);
    }

    /**
     * compact selects the method budget and split minimum and must lie between 0 and MAX_COMPACT.
     */
    public Emitter(ClassWriter cw, String className, List<NoiseSpec> specs, List<BlendedSpec> blended, Mode mode, CoordDeps deps, int compact) {
        this.methodBudget = METHOD_BUDGETS[compact];
        this.splitMin = SPLIT_MINS[compact];
        this.cw = cw;
        this.className = className;
        this.specs = specs;
        this.blended = blended;
        this.mode = mode;
        this.deps = deps;
    }

    /**
     * Scratch slots allocated so far, including state slots; the scratch array must be at least
     * this long.
     */
    public int slotCount() { return slotCount; }

    public int hoistEnd() { return hoistEnd; }

    public List<Node.Marker> statefulMarkers() { return statefulMarkers; }

    public List<DensityFunction> externs() { return externs; }

    public List<SplineRt> splines() { return splines; }

    /**
     * Null for nodes that have no slot.
     */
    public Integer slotOf(Node n) { return slot.get(n); }

    /** Plans slots and splits; must run before emission. */
    public void plan(List<Node> roots) {
        // Reference counts and post-order come from one RefCount pass over all roots, so a node
        // shared across roots counts as shared.
        RefCount rc = RefCount.of(roots);
        // Cell mode collects the column tables before any slot is allocated, because costs and
        // eagerness depend on them.
        if (mode == Mode.CELL) {
            java.util.Map<Node, Boolean> seen = new java.util.IdentityHashMap<>();
            for (Node r : roots) collectColumnCaches(r, seen);
            // Kept so emitHelpers can tell which helper bodies are needed in cell mode.
            walked = seen;
            // column-invariant computables share the table family; the marker caches
            // are collected first so their table indices come first
            if (COLUMN_VALUES) {
                // A separate seen map, since the marker walk above has already marked every node
                // it reached.
                java.util.Map<Node, Boolean> perBlock = new java.util.IdentityHashMap<>();
                for (Node r : roots) collectColumnValues(r, perBlock);
            }
        }
        // Column-mode slots are allocated first, so every hoisted slot and state slot gets a
        // number below hoistEnd.
        if (mode == Mode.COLUMN) {
            // column mode: xz-only nodes that are shared or expensive get hoisted
            // slots, and column kernel candidates get a state slot
            for (Node n : rc.postOrder()) {
                // Constants are always emitted inline and never need a slot.
                if (n instanceof Node.Const) continue;
                boolean shared = rc.count(n) > 1;
                // An xz-only node keeps its value for the whole column, so shared or costly ones
                // are given a hoisted slot.
                if (deps.of(n).isXzOrConst() && (shared || expensive(n))) allocSlot(n);
                // A state slot comes straight from slotCount and is not entered in the slot map;
                // it only records whether the kernel was prepared.
                if (columnKernelCandidate(n)) {
                    boolean blendedKind = n instanceof Node.Blended;
                    // The default branch cannot be reached, because columnKernelCandidate is true
                    // only for these four kinds.
                    int spec = switch (n) {
                        case Node.Noise x -> x.spec();
                        case Node.ShiftedNoise x -> x.spec();
                        case Node.NoiseAt x -> x.spec();
                        case Node.Blended x -> x.spec();
                        default -> throw new IllegalStateException();
                    };
                    stateIndex.put(n, states.size());
                    states.add(new StateDesc(blendedKind, spec, slotCount++));
                }
            }
            hoistEnd = slotCount;
        }
        // Runs in every mode; allocSlot reuses an existing slot, so a node hoisted above keeps its
        // low number.
        for (Node n : rc.postOrder()) {
            boolean shared = rc.count(n) > 1 && !(n instanceof Node.Const);
            if (shared) allocSlot(n);
            // spline coordinates must have a stable slot, the spline evaluator
            // reads it directly
            if (n instanceof Node.Spline s) reserveSplineCoords(s.spline());
        }

        // decide which slotted nodes are always evaluated and can be computed eagerly
        java.util.Map<Node, Boolean> unconditional = new java.util.IdentityHashMap<>();
        // Each root starts with an empty visiting set, while the out map is shared so nodes
        // already marked are not walked again.
        for (Node r : roots) markUnconditional(r, unconditional, new java.util.IdentityHashMap<>());
        // Post-order makes eager lists dependency-ordered: a child is listed before any parent
        // that reads it.
        for (Node n : rc.postOrder()) {
            if (slot.containsKey(n) && unconditional.containsKey(n) && !(n instanceof Node.Const)) {
                eager.put(n, Boolean.TRUE);
                // column mode: hoisted slots are computed in the hoisted phase,
                // the rest once per point
                if (mode == Mode.COLUMN && slot.get(n) < hoistEnd) eagerHoisted.add(n); else eagerPerPoint.add(n);
            }
        }
        // Post-order is required, since childCost reads the size that planSplits has already
        // stored for each child.
        for (Node n : rc.postOrder()) planSplits(n);
    }

    /** cell mode: markers worth a per-column cache, assigned table indices. */
    private void collectColumnCaches(Node n, java.util.Map<Node, Boolean> seen) {
        // put returns the previous value, so non-null means the node was visited before.
        if (seen.put(n, Boolean.TRUE) != null) return;
        if (n instanceof Node.Marker m) {
            switch (m.type()) {
                // A CACHE_ONCE marker is transparent here, so its child is walked.
                case CACHE_ONCE:
                    collectColumnCaches(m.child(), seen);
                    break;
                case CACHE_2D:
                    // The child needs a column table only when it is not a constant, does not vary
                    // with y, and does not reach a CACHE_ONCE marker.
                    if (!(m.child() instanceof Node.Const) && deps.of(m.child()).isXzOrConst() && !CellCacheOnce.reachesCacheOnce(m.child())) {
                        // The table index is the current count, so tables are numbered 0, 1, 2 in
                        // walk order.
                        columnCaches.putIfAbsent(m, columnCaches.size());
                        collectColumnCaches(m.child(), seen);
                    }
                    break;
                // INTERPOLATED, CACHE_ALL_IN_CELL and FLAT_CACHE stop the walk, so nodes below
                // them are not walked and get no cell helper.
                default: break;
            }
            return;
        }
        // Non-marker nodes pass the walk on to every child.
        for (Node c : RefCount.children(n)) collectColumnCaches(c, seen);
    }

    /**
     * cell mode: column-invariant computables evaluated at most once per column and
     * cached by value. They share the column table family with the marker caches:
     * table t holds entry columnCacheBase + 2 + t*256 + ((bx&15) << 4 | (bz&15)).
     */
    private void collectColumnValues(Node n, java.util.Map<Node, Boolean> seen) {
        if (seen.put(n, Boolean.TRUE) != null) return;
        // a candidate is cached as a whole, its subtree is not walked further
        if (columnValueCandidate(n)) {
            columnValues.put(n, columnCaches.size() + columnValues.size());
            return;
        }
        if (n instanceof Node.Marker m) {
            // Only CACHE_ONCE markers are looked through; other markers end the search on their
            // branch.
            if (m.type() == Node.MarkerType.CACHE_ONCE) collectColumnValues(m.child(), seen);
            return;
        }
        for (Node c : RefCount.children(n)) collectColumnValues(c, seen);
    }

    /** An xz-only, non-constant node that is worth caching and safe to cache per column. */
    private boolean columnValueCandidate(Node n) {
        // Constants and anything that varies with y are never candidates.
        if (n instanceof Node.Const || !deps.of(n).isXzOrConst()) return false;
        // a CACHE_2D marker already has its own column table
        if (n instanceof Node.Marker m && m.type() == Node.MarkerType.CACHE_2D) return false;
        // A candidate must both contain costly work and be made only of kinds known to give the
        // same value for the whole column.
        return columnWorth(n) && columnSafe(n);
    }

    private final java.util.Map<Node, Boolean> columnWorthMemo = new java.util.IdentityHashMap<>();

    /**
     * True when the subtree contains a noise, spline, end islands, flat cache or non-arithmetic
     * static call; memoised because shared subtrees are reached many times.
     */
    private boolean columnWorth(Node n) {
        Boolean m = columnWorthMemo.get(n);
        if (m != null) return m;
        boolean r = switch (n) {
            case Node.Noise x -> true;
            case Node.ShiftedNoise x -> true;
            case Node.ShiftA x -> true;
            case Node.ShiftB x -> true;
            case Node.NoiseAt x -> true;
            case Node.EndIslands x -> true;
            case Node.Spline x -> true;
            // "$op" calls stand for plain double arithmetic, which is too cheap to be worth a
            // table on its own.
            case Node.StaticCall c when !c.owner().equals("$op") -> true;
            case Node.Marker mk -> switch (mk.type()) {
                case CACHE_ONCE -> columnWorth(mk.child());
                // These markers take their value from interpolation, cell caches or their own
                // column table, so caching them again gains nothing.
                case CACHE_ALL_IN_CELL, INTERPOLATED, CACHE_2D -> false;
                case FLAT_CACHE -> true;
            };
            // Any other kind is worth caching if at least one child is.
            default -> { boolean any = false; for (Node c : RefCount.children(n)) if (columnWorth(c)) { any = true; break; } yield any; }
        };
        columnWorthMemo.put(n, r);
        return r;
    }

    private final java.util.Map<Node, Boolean> columnSafeMemo = new java.util.IdentityHashMap<>();

    /**
     * A whitelist: kinds not listed, such as Shift, Weird, YGradient or the blend and beardifier
     * nodes, give false, as does any node with an unsafe child.
     */
    private boolean columnSafe(Node n) {
        Boolean m = columnSafeMemo.get(n);
        if (m != null) return m;
        boolean r = switch (n) {
            case Node.Const x -> true;
            case Node.Ap2 x -> childrenSafe(n);
            case Node.MulOrAdd x -> childrenSafe(n);
            case Node.Mapped x -> childrenSafe(n);
            case Node.Clamp x -> childrenSafe(n);
            case Node.RangeChoice x -> childrenSafe(n);
            case Node.Noise x -> true;
            case Node.ShiftedNoise x -> childrenSafe(n);
            case Node.ShiftA x -> true;
            case Node.ShiftB x -> true;
            case Node.Spline x -> childrenSafe(n);
            case Node.EndIslands x -> true;
            case Node.Select x -> childrenSafe(n);
            case Node.StaticCall x -> childrenSafe(n);
            case Node.NoiseAt x -> childrenSafe(n);
            case Node.IntToDouble x -> childrenSafe(n);
            case Node.RoundFloat x -> childrenSafe(n);
            case Node.Marker mk -> switch (mk.type()) {
                // Values from these markers are tied to a cell or an evaluation pass, so a column
                // table could hold the wrong value.
                case CACHE_ONCE, INTERPOLATED, CACHE_ALL_IN_CELL -> false;
                // only a constant child or a child that still has its own column table
                case CACHE_2D -> (mk.child() instanceof Node.Const) || columnCaches.containsKey(mk);
                case FLAT_CACHE -> true;
            };
            default -> false;
        };
        columnSafeMemo.put(n, r);
        return r;
    }

    /**
     * True only if every child passes columnSafe; true for a node with no children.
     */
    private boolean childrenSafe(Node n) {
        for (Node c : RefCount.children(n)) if (!columnSafe(c)) return false;
        return true;
    }

    /** Noises that vary along y but whose x/z inputs are column-invariant, and blended nodes. */
    private boolean columnKernelCandidate(Node n) {
        return switch (n) {
            // A plain noise reads the block coordinates directly, so a nonzero yScale alone makes
            // it vary along the column.
            case Node.Noise x -> x.yScale() != 0D;
            // The x and z shifts must not vary with y, while the whole node must, or a hoisted
            // slot would serve it instead.
            case Node.ShiftedNoise x -> deps.of(x.shiftX()).isXzOrConst() && deps.of(x.shiftZ()).isXzOrConst()
                    && !deps.of(n).isXzOrConst();
            case Node.NoiseAt x -> deps.of(x.x()).isXzOrConst() && deps.of(x.z()).isXzOrConst()
                    && !deps.of(n).isXzOrConst();
            // Every blended node uses a column state in column mode.
            case Node.Blended x -> true;
            default -> false;
        };
    }

    /**
     * Marks nodes that the emitted code evaluates whenever their root is evaluated, following only
     * operands that are never skipped; visiting guards against a cycle.
     */
    private void markUnconditional(Node n, java.util.Map<Node, Boolean> out, java.util.Map<Node, Boolean> visiting) {
        if (out.containsKey(n) || visiting.containsKey(n)) return;
        visiting.put(n, Boolean.TRUE);
        out.put(n, Boolean.TRUE);
        // a column-value node is served from its column table, its subtree is
        // only evaluated on a table miss
        if (columnValues.containsKey(n)) { visiting.remove(n); return; }
        switch (n) {
            case Node.Ap2 a -> {
                markUnconditional(a.a(), out, visiting);
                // ADD always evaluates both sides; MUL skips b when a is zero, and MIN and MAX may
                // skip b, so b stays unmarked.
                if (a.type() == Node.Ap2Type.ADD) {
                    markUnconditional(a.b(), out, visiting);
                } else if (mode != Mode.POINT && a.type() == Node.Ap2Type.MUL
                        && (a.a() instanceof Node.Const || a.b() instanceof Node.Const)) {
                    // with a constant operand emitAp2 always evaluates the other side
                    markUnconditional(a.b(), out, visiting);
                }
            }
            // Only the input is always evaluated; the in-range and out-of-range branches depend on
            // it.
            case Node.RangeChoice r -> markUnconditional(r.input(), out, visiting);
            // Branches are never marked; ICMP operands are int nodes emitted by emitInt and are
            // not walked here.
            case Node.Select s -> {
                // both operands of a double comparison are always evaluated
                if (s.cond().kind() != Node.CmpKind.ICMP) {
                    markUnconditional(s.cond().a(), out, visiting);
                    markUnconditional(s.cond().b(), out, visiting);
                }
            }
            case Node.Marker m -> {
                // markers that are not lowered to their child stay opaque
                boolean transparent = mode == Mode.POINT
                        || m.type() == Node.MarkerType.CACHE_ONCE
                        || (m.type() == Node.MarkerType.CACHE_2D && deps.of(m.child()).isXzOrConst() && mode == Mode.COLUMN);
                if (transparent) markUnconditional(m.child(), out, visiting);
            }
            // emitSpline always ensures every coordinate of the spline, so coordinates count as
            // evaluated.
            case Node.Spline s -> markSplineCoords(s.spline(), out, visiting);
            default -> {
                for (Node c : RefCount.children(n)) markUnconditional(c, out, visiting);
            }
        }
        visiting.remove(n);
    }

    /**
     * Constant spline values have no coordinate; multipoint splines add their coordinate and
     * recurse into their values.
     */
    private void markSplineCoords(Node.SplineSpec s, java.util.Map<Node, Boolean> out, java.util.Map<Node, Boolean> visiting) {
        if (s instanceof Node.SplineMulti m) {
            markUnconditional(m.coordinate(), out, visiting);
            for (Node.SplineSpec v : m.values()) markSplineCoords(v, out, visiting);
        }
    }

    /** Computes the eager nodes of the given phase into their scratch slots. */
    public void emitPrologue(MethodVisitor mv, Locals l, boolean hoistedPhase) {
        // The list is in post-order, so each eager node finds its eager children already stored;
        // in column mode the hoisted phase must run before the per-point phase, whose nodes can
        // read hoisted slots.
        for (Node n : hoistedPhase ? eagerHoisted : eagerPerPoint) {
            // emitCompute is used rather than emit, which would only read the slot this step is
            // about to fill.
            emitCompute(mv, l, n);
            mv.visitVarInsn(Opcodes.DSTORE, l.tmp());
            mv.visitVarInsn(Opcodes.ALOAD, l.scratch());
            pushInt(mv, slot.get(n));
            mv.visitVarInsn(Opcodes.DLOAD, l.tmp());
            mv.visitInsn(Opcodes.DASTORE);
        }
    }

    /**
     * Computes a node's value while ignoring its own slot; shared-slot code calls it to fill that
     * slot.
     */
    private void emitCompute(MethodVisitor mv, Locals l, Node n) {
        // a column-value node computes through its column table
        if (columnValues.containsKey(n)) { emitColumnValue(mv, l, n); return; }
        String h = helper.get(n);
        if (h != null) emitHelperCall(mv, l, h); else emitInline(mv, l, n);
    }

    private final java.util.Map<Node, Boolean> expensiveMemo = new java.util.IdentityHashMap<>();

    /**
     * Noise, spline, blend, beardifier, extern and similar kinds count as expensive, and so does
     * any node with an expensive child; memoised per node.
     */
    private boolean expensive(Node n) {
        Boolean m = expensiveMemo.get(n);
        if (m != null) return m;
        boolean e = switch (n) {
            case Node.Noise x -> true;
            case Node.ShiftedNoise x -> true;
            case Node.ShiftA x -> true;
            case Node.ShiftB x -> true;
            case Node.Shift x -> true;
            case Node.Weird x -> true;
            case Node.Spline x -> true;
            case Node.Blended x -> true;
            case Node.BlendDensity x -> true;
            case Node.BlendAlpha x -> true;
            case Node.BlendOffset x -> true;
            case Node.Beardifier x -> true;
            case Node.EndIslands x -> true;
            case Node.Unsupported x -> true;
            case Node.NoiseAt x -> true;
            // Outside point mode a marker other than CACHE_ONCE is lowered to a call or table read
            // and counts as expensive by itself.
            case Node.Marker x -> (mode != Mode.POINT && x.type() != Node.MarkerType.CACHE_ONCE) || expensive(x.child());
            default -> { boolean b = false; for (Node c : RefCount.children(n)) b |= expensive(c); yield b; }
        };
        expensiveMemo.put(n, e);
        return e;
    }

    /**
     * Estimated cost a child adds to its parent: 12 for a helper call, 30 for a slot probe, or
     * otherwise its own planned size.
     */
    private int childCost(Node c) {
        if (helper.containsKey(c)) return 12;
        if (slot.containsKey(c)) return 30;
        return size.getOrDefault(c, 0);
    }

    /**
     * A node's own size plus its children's costs; a column-value node adds 40 for its table probe
     * and store.
     */
    private int total(Node n) {
        // a column-value node also emits its table probe and store
        int t = ownSize(n) + (columnValues.containsKey(n) ? 40 : 0);
        for (Node c : RefCount.children(n)) t += childCost(c);
        return t;
    }

    /**
     * When a node's estimate exceeds the budget, its costliest children move into helpers until it
     * fits. For example, with budget 5500, total 7000 and children costing 3000 and 2000, the
     * first split gives 7000 - (3000 - 12) = 4012, and the loop stops.
     */
    private void planSplits(Node n) {
        int t = total(n);
        if (t > methodBudget) {
            java.util.List<Node> kids = new java.util.ArrayList<>(RefCount.children(n));
            kids.sort((a, b) -> Integer.compare(childCost(b), childCost(a)));
            for (Node k : kids) {
                if (t <= methodBudget) break;
                int kc = childCost(k);
                // Children below splitMin save too little to be worth a helper; children that
                // already have one are skipped.
                if (kc < splitMin || helper.containsKey(k)) continue;
                helper.put(k, "h" + helperCount++);
                t -= kc - 12;
            }
        }
        // Stored after the splits, so a parent sees the reduced cost of this node.
        size.put(n, t);
        // big slotted nodes also get helpers
        if (slot.containsKey(n) && t >= splitMin && !helper.containsKey(n)) {
            helper.put(n, "h" + helperCount++);
        }
    }

    /** Allocates (or reuses) a scratch slot for the node. */
    public int allocSlot(Node n) {
        // Idempotent: a node keeps its first slot, and only new nodes take the next number.
        Integer s = slot.get(n);
        if (s == null) { s = slotCount++; slot.put(n, s); }
        return s;
    }

    /**
     * Gives every coordinate of a multipoint spline, nested values included, a scratch slot.
     */
    private void reserveSplineCoords(Node.SplineSpec s) {
        if (s instanceof Node.SplineMulti m) {
            allocSlot(m.coordinate());
            for (Node.SplineSpec v : m.values()) reserveSplineCoords(v);
        }
    }

    /**
     * Rough bytecode size of a node without its children; these estimates drive method splitting.
     */
    private int ownSize(Node n) {
        return switch (n) {
            case Node.Const c -> 3;
            // MIN, MAX and MUL cost more than ADD because they emit a compare and branch.
            case Node.Ap2 a -> a.type() == Node.Ap2Type.ADD ? 1 : 20;
            case Node.MulOrAdd m -> 4;
            case Node.Mapped m -> 4;
            case Node.Clamp c -> 10;
            case Node.RangeChoice r -> 30;
            case Node.YGradient y -> 24;
            case Node.Noise no -> 30;
            case Node.ShiftedNoise s -> 36;
            case Node.ShiftA s -> 24;
            case Node.ShiftB s -> 24;
            case Node.Shift s -> 28;
            case Node.Weird w -> 50;
            // Each distinct coordinate adds an ensure step, so a spline over three coordinates
            // costs 14 + 18 = 32.
            case Node.Spline s -> 14 + 6 * splineCoords(s.spline()).size();
            case Node.Blended b -> 14;
            case Node.BlendDensity b -> 12;
            case Node.BlendAlpha a -> 3;
            case Node.BlendOffset o -> 3;
            case Node.Beardifier b -> 12;
            case Node.EndIslands e -> 12;
            // column table probe: read, NaN check, recompute and store
            case Node.Marker m -> columnCaches.containsKey(m) ? 40 : 0;
            case Node.Unsupported u -> 12;
            case Node.Select s -> 20;
            // Each argument adds a push and possibly a float narrowing.
            case Node.StaticCall c -> 6 + 4 * c.args().size();
            case Node.NoiseAt na -> 14;
            case Node.IntToDouble i -> 6;
            case Node.RoundFloat r -> 2;
        };
    }

    /**
     * Forces a helper method for each root (except Const).
     */
    public void forceHelpers(List<Node> roots) {
        for (Node n : roots) {
            if (n instanceof Node.Const) continue;
            if (!helper.containsKey(n)) helper.put(n, "h" + helperCount++);
        }
    }

    /**
     * Emits all planned helper methods.
     */
    public void emitHelpers() {
        // IdentityHashMap order is unspecified, so helper methods appear in no fixed order; each
        // is called by name, so the order has no effect.
        for (java.util.Map.Entry<Node, String> e : helper.entrySet()) {
            boolean cell = mode == Mode.CELL;
            // cell mode: only nodes reached by the column-cache walk get a helper
            if (cell && !walked.containsKey(e.getKey())) continue;
            MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PRIVATE, e.getValue(),
                cell ? CELL_HELPER_DESC : HELPER_DESC, null, null);
            mv.visitCode();
            // Cell layout: 6 corners array, 7, 9 and 11 for dx, dy and dz (two slots each), 13
            // beard flag, then tmp 14, tmp2 16, next 18. The plain layout puts tmp at 6, tmp2 at 8
            // and next at 10.
            Locals l = cell
                ? new Locals(1, 2, 3, 4, 5, 14, 16, 18, 6, 7, 9, 11, 13)
                : new Locals(1, 2, 3, 4, 5, 6, 8, 10);
            // emitInline, not emit: emit would find this node's own helper and emit a call to
            // itself.
            emitInline(mv, l, e.getKey());
            mv.visitInsn(Opcodes.DRETURN);
            mv.visitMaxs(0, 0);
            mv.visitEnd();
        }
    }

    /**
     * Counts every planned helper, including any not written in cell mode.
     */
    public int helperCount() { return helper.size(); }

    // helper method descriptor: (ctx, scratch, x, y, z)D
    public static final String HELPER_DESC = "(L" + FUNCTION_CONTEXT + ";[DIII)D";
    /**
     * Adds the corners array, the dx, dy and dz doubles and the beard int flag that cell code
     * passes along.
     */
    public static final String CELL_HELPER_DESC = "(L" + FUNCTION_CONTEXT + ";[DIII[DDDDI)D";

    // ---- shared expression emission ------------------------------------

    /**
     * Loads block coords from ctx into the Locals x/y/z slots.
     */
    public static void loadCoords(MethodVisitor mv, Locals l) {
        // Each coordinate is fetched once through the FunctionContext interface and kept in an int
        // local for all later reads.
        mv.visitVarInsn(Opcodes.ALOAD, l.ctx());
        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, FUNCTION_CONTEXT, BLOCK_X, "()I", true);
        mv.visitVarInsn(Opcodes.ISTORE, l.x());
        mv.visitVarInsn(Opcodes.ALOAD, l.ctx());
        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, FUNCTION_CONTEXT, BLOCK_Y, "()I", true);
        mv.visitVarInsn(Opcodes.ISTORE, l.y());
        mv.visitVarInsn(Opcodes.ALOAD, l.ctx());
        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, FUNCTION_CONTEXT, BLOCK_Z, "()I", true);
        mv.visitVarInsn(Opcodes.ISTORE, l.z());
    }

    // reset only the slots the prologue does not write. Disable with
    // -Dgeneratoraccelerator2.lazyReset=false to reset the whole range.
    static final boolean LAZY_RESET = !"false".equals(System.getProperty("generatoraccelerator2.lazyReset"));
    private static final String NOISE_COLUMN = "dev/milemex/generatoraccelerator2/dfc/ir/NoiseSpec$Column";
    private static final String BLENDED_COLUMN = "dev/milemex/generatoraccelerator2/dfc/ir/BlendedSpec$Column";

    /**
     * NaN-resets the scratch slots [from, to) before the prologue of the given phase.
     * Slots that phase's prologue writes are skipped; short gaps are reset inline,
     * longer ones through Ops.resetRange.
     */
    public void emitResetBeforePrologue(MethodVisitor mv, Locals l, int from, int to, boolean hoistedPhase) {
        // With lazy reset disabled, or an empty range, the whole range is reset through emitReset.
        if (!LAZY_RESET || to <= from) { emitReset(mv, l, from, to); return; }
        // Marks slots that this phase's prologue overwrites anyway, so they need no NaN.
        boolean[] rebound = new boolean[to - from];
        for (Node n : (hoistedPhase ? eagerHoisted : eagerPerPoint)) {
            int s = slot.get(n);
            if (s >= from && s < to) rebound[s - from] = true;
        }
        int i = from;
        while (i < to) {
            // Rewritten slots are skipped; j then runs to the end of the gap of slots that do need
            // a reset.
            if (rebound[i - from]) { i++; continue; }
            int j = i;
            while (j < to && !rebound[j - from]) j++;
            // Gaps of up to four slots get direct NaN stores; for example a gap of 3 emits three
            // stores, while a gap of 10 becomes one resetRange call.
            if (j - i <= 4) {
                for (int s = i; s < j; s++) {
                    mv.visitVarInsn(Opcodes.ALOAD, l.scratch());
                    pushInt(mv, s);
                    mv.visitLdcInsn(Double.NaN);
                    mv.visitInsn(Opcodes.DASTORE);
                }
            } else emitReset(mv, l, i, j);
            i = j;
        }
    }

    /** NaN-resets scratch[from...to) (nothing is emitted for an empty range). */
    public static void emitReset(MethodVisitor mv, Locals l, int from, int to) {
        // An empty or inverted range emits nothing.
        if (to <= from) return;
        mv.visitVarInsn(Opcodes.ALOAD, l.scratch());
        pushInt(mv, from);
        pushInt(mv, to);
        // Ops.resetRange receives the scratch array and the bounds from and to.
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "dev/milemex/generatoraccelerator2/dfc/codegen/Ops", "resetRange", "([DII)V", false);
    }

    /**
     * Leaves the value double on the stack. Shared nodes use slot get/set.
     */
    public void emit(MethodVisitor mv, Locals l, Node n) {
        // Nodes are lowered in this order: slot read, column table, helper call, then inline code.
        Integer s = slot.get(n);
        // slotted eager nodes were already computed in the prologue, so every
        // use is just a scratch read
        if (s != null) {
            // This relies on the prologue for the matching phase having run before this code is
            // reached.
            if (eager.containsKey(n)) {
                mv.visitVarInsn(Opcodes.ALOAD, l.scratch());
                pushInt(mv, s);
                mv.visitInsn(Opcodes.DALOAD);
                return;
            }
            // A non-eager slotted node is computed on first use and stored for the later uses.
            emitSharedUse(mv, l, n, s);
            return;
        }
        // An unslotted column-value node is served from its table.
        if (columnValues.containsKey(n)) { emitColumnValue(mv, l, n); return; }
        String h = helper.get(n);
        if (h != null) emitHelperCall(mv, l, h);
        else emitInline(mv, l, n);
    }

    /**
     * Loads this and the caller's locals in the order of the helper descriptor, so a helper body
     * sees the same layout and scratch array.
     */
    private void emitHelperCall(MethodVisitor mv, Locals l, String name) {
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitVarInsn(Opcodes.ALOAD, l.ctx());
        mv.visitVarInsn(Opcodes.ALOAD, l.scratch());
        mv.visitVarInsn(Opcodes.ILOAD, l.x());
        mv.visitVarInsn(Opcodes.ILOAD, l.y());
        mv.visitVarInsn(Opcodes.ILOAD, l.z());
        if (mode == Mode.CELL) {
            mv.visitVarInsn(Opcodes.ALOAD, l.corners());
            mv.visitVarInsn(Opcodes.DLOAD, l.dx());
            mv.visitVarInsn(Opcodes.DLOAD, l.dy());
            mv.visitVarInsn(Opcodes.DLOAD, l.dz());
            mv.visitVarInsn(Opcodes.ILOAD, l.beard());
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, className, name, CELL_HELPER_DESC, false);
        } else {
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, className, name, HELPER_DESC, false);
        }
    }

    /**
     * Stack trace: load v; DUP2 twice gives v v v; DCMPL compares v with itself, giving 0 for any
     * ordinary value, which jumps to done and leaves v, and -1 for NaN, which falls through.
     */
    private void emitSharedUse(MethodVisitor mv, Locals l, Node n, int s) {
        if (stampedSlots) { emitStampedUse(mv, l, n, s); return; }
        Label done = new Label();
        // raw = scratch[s]; if (NaN) { raw = compute; scratch[s] = raw; } use raw
        mv.visitVarInsn(Opcodes.ALOAD, l.scratch());
        pushInt(mv, s);
        mv.visitInsn(Opcodes.DALOAD);
        mv.visitInsn(Opcodes.DUP2);
        mv.visitInsn(Opcodes.DUP2);
        mv.visitInsn(Opcodes.DCMPL);
        mv.visitJumpInsn(Opcodes.IFEQ, done);
        // Drops the NaN copy before computing the real value.
        mv.visitInsn(Opcodes.POP2);
        emitCompute(mv, l, n);
        // The value passes through tmp so it can be both stored and left on the stack.
        mv.visitVarInsn(Opcodes.DSTORE, l.tmp());
        mv.visitVarInsn(Opcodes.ALOAD, l.scratch());
        pushInt(mv, s);
        mv.visitVarInsn(Opcodes.DLOAD, l.tmp());
        mv.visitInsn(Opcodes.DASTORE);
        mv.visitVarInsn(Opcodes.DLOAD, l.tmp());
        mv.visitLabel(done);
    }

    /**
     * Shared slot whose value is valid when CellProgram.stamps[s] equals the current epoch.
     */
    private void emitStampedUse(MethodVisitor mv, Locals l, Node n, int s) {
        // Compares stamps[s] with epoch on the receiver; a slot counts only if it was written in
        // the current epoch, so changing epoch invalidates every slot at once without writing NaN.
        Label compute = new Label();
        Label done = new Label();
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitFieldInsn(Opcodes.GETFIELD, "dev/milemex/generatoraccelerator2/dfc/codegen/CellProgram", "stamps", "[I");
        pushInt(mv, s);
        mv.visitInsn(Opcodes.IALOAD);
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitFieldInsn(Opcodes.GETFIELD, "dev/milemex/generatoraccelerator2/dfc/codegen/CellProgram", "epoch", "I");
        mv.visitJumpInsn(Opcodes.IF_ICMPNE, compute);
        mv.visitVarInsn(Opcodes.ALOAD, l.scratch());
        pushInt(mv, s);
        mv.visitInsn(Opcodes.DALOAD);
        mv.visitJumpInsn(Opcodes.GOTO, done);
        mv.visitLabel(compute);
        emitCompute(mv, l, n);
        mv.visitVarInsn(Opcodes.DSTORE, l.tmp());
        mv.visitVarInsn(Opcodes.ALOAD, l.scratch());
        pushInt(mv, s);
        mv.visitVarInsn(Opcodes.DLOAD, l.tmp());
        mv.visitInsn(Opcodes.DASTORE);
        // Stamps the slot with the current epoch after storing the value.
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitFieldInsn(Opcodes.GETFIELD, "dev/milemex/generatoraccelerator2/dfc/codegen/CellProgram", "stamps", "[I");
        pushInt(mv, s);
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitFieldInsn(Opcodes.GETFIELD, "dev/milemex/generatoraccelerator2/dfc/codegen/CellProgram", "epoch", "I");
        mv.visitInsn(Opcodes.IASTORE);
        mv.visitVarInsn(Opcodes.DLOAD, l.tmp());
        mv.visitLabel(done);
    }

    /**
     * Emits node, pops its value, and leaves nothing on the stack (used to
     * warm shared slots).
     */
    public void emitEnsure(MethodVisitor mv, Locals l, Node n) {
        // Used where only the side effect of filling a slot matters, as for spline coordinates.
        emit(mv, l, n);
        mv.visitInsn(Opcodes.POP2);
    }

    private void emitInline(MethodVisitor mv, Locals l, Node n) {
        switch (n) {
            // Pushes the constant double.
            case Node.Const c -> mv.visitLdcInsn(c.value());
            case Node.Ap2 a -> emitAp2(mv, l, a);
            // One operand with a constant argument, multiplied or added.
            case Node.MulOrAdd m -> {
                emit(mv, l, m.input());
                mv.visitLdcInsn(m.argument());
                mv.visitInsn(m.mul() ? Opcodes.DMUL : Opcodes.DADD);
            }
            case Node.Mapped m -> {
                emit(mv, l, m.input());
                // Each mapping kind calls the Ops method of the same name.
                String name = switch (m.type()) {
                    case ABS -> "abs";
                    case SQUARE -> "square";
                    case CUBE -> "cube";
                    case HALF_NEGATIVE -> "halfNegative";
                    case QUARTER_NEGATIVE -> "quarterNegative";
                    case INVERT -> "invert";
                    case SQUEEZE -> "squeeze";
                };
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "dev/milemex/generatoraccelerator2/dfc/codegen/Ops", name, "(D)D", false);
            }
            // Ops.clamp receives the input, the low bound and the high bound in that order.
            case Node.Clamp c -> {
                emit(mv, l, c.input());
                mv.visitLdcInsn(c.lo());
                mv.visitLdcInsn(c.hi());
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "dev/milemex/generatoraccelerator2/dfc/codegen/Ops", "clamp", "(DDD)D", false);
            }
            case Node.RangeChoice r -> emitRangeChoice(mv, l, r);
            // Ops.clampedMap receives the block y as a double, the y range and the value range.
            case Node.YGradient y -> {
                mv.visitVarInsn(Opcodes.ILOAD, l.y());
                mv.visitInsn(Opcodes.I2D);
                mv.visitLdcInsn((double) y.fromY());
                mv.visitLdcInsn((double) y.toY());
                mv.visitLdcInsn(y.fromValue());
                mv.visitLdcInsn(y.toValue());
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "dev/milemex/generatoraccelerator2/dfc/codegen/Ops", "clampedMap", "(DDDDD)D", false);
            }
            // Without a column state this samples NoiseSpec.getValue at (x*xzScale, y*yScale,
            // z*xzScale); with one, the lambdas give x, z and y in the order emitColumnState takes
            // them.
            case Node.Noise no -> {
                Integer st = stateIndex.get(no);
                if (st == null) {
                    loadSpec(mv, no.spec());
                    coord(mv, l.x(), no.xzScale());
                    coord(mv, l.y(), no.yScale());
                    coord(mv, l.z(), no.xzScale());
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, NOISE_SPEC, "getValue", "(DDD)D", false);
                } else emitColumnState(mv, l, states.get(st), st,
                    () -> coord(mv, l.x(), no.xzScale()),
                    () -> coord(mv, l.z(), no.xzScale()),
                    () -> coord(mv, l.y(), no.yScale()));
            }
            // Each scaled coordinate has its shift added before sampling; in the state form only
            // the y term is computed per point.
            case Node.ShiftedNoise s -> {
                Integer st = stateIndex.get(s);
                if (st == null) {
                    loadSpec(mv, s.spec());
                    coord(mv, l.x(), s.xzScale());
                    emit(mv, l, s.shiftX());
                    mv.visitInsn(Opcodes.DADD);
                    coord(mv, l.y(), s.yScale());
                    emit(mv, l, s.shiftY());
                    mv.visitInsn(Opcodes.DADD);
                    coord(mv, l.z(), s.xzScale());
                    emit(mv, l, s.shiftZ());
                    mv.visitInsn(Opcodes.DADD);
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, NOISE_SPEC, "getValue", "(DDD)D", false);
                } else emitColumnState(mv, l, states.get(st), st,
                    () -> { coord(mv, l.x(), s.xzScale()); emit(mv, l, s.shiftX()); mv.visitInsn(Opcodes.DADD); },
                    () -> { coord(mv, l.z(), s.xzScale()); emit(mv, l, s.shiftZ()); mv.visitInsn(Opcodes.DADD); },
                    () -> { coord(mv, l.y(), s.yScale()); emit(mv, l, s.shiftY()); mv.visitInsn(Opcodes.DADD); });
            }
            // Samples at (x/4, 0, z/4) and multiplies the result by 4.
            case Node.ShiftA s -> {
                loadSpec(mv, s.spec());
                coord(mv, l.x(), 0.25);
                mv.visitLdcInsn(0.0);
                coord(mv, l.z(), 0.25);
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, NOISE_SPEC, "getValue", "(DDD)D", false);
                mv.visitLdcInsn(4.0);
                mv.visitInsn(Opcodes.DMUL);
            }
            // Samples at (z/4, x/4, 0) and multiplies the result by 4.
            case Node.ShiftB s -> {
                loadSpec(mv, s.spec());
                coord(mv, l.z(), 0.25);
                coord(mv, l.x(), 0.25);
                mv.visitLdcInsn(0.0);
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, NOISE_SPEC, "getValue", "(DDD)D", false);
                mv.visitLdcInsn(4.0);
                mv.visitInsn(Opcodes.DMUL);
            }
            // Samples at (x/4, y/4, z/4) and multiplies the result by 4.
            case Node.Shift s -> {
                loadSpec(mv, s.spec());
                coord(mv, l.x(), 0.25);
                coord(mv, l.y(), 0.25);
                coord(mv, l.z(), 0.25);
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, NOISE_SPEC, "getValue", "(DDD)D", false);
                mv.visitLdcInsn(4.0);
                mv.visitInsn(Opcodes.DMUL);
            }
            case Node.Weird w -> emitWeird(mv, l, w);
            case Node.Spline s -> emitSpline(mv, l, s);
            // Without a state this calls the BlendedSpec at index spec with the integer block
            // coordinates.
            case Node.Blended b -> {
                Integer st = stateIndex.get(b);
                if (st == null) {
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    mv.visitFieldInsn(Opcodes.GETFIELD, "dev/milemex/generatoraccelerator2/dfc/codegen/CompiledProgram", "blended",
                            "[L" + BLENDED_SPEC + ";");
                    pushInt(mv, b.spec());
                    mv.visitInsn(Opcodes.AALOAD);
                    mv.visitVarInsn(Opcodes.ILOAD, l.x());
                    mv.visitVarInsn(Opcodes.ILOAD, l.y());
                    mv.visitVarInsn(Opcodes.ILOAD, l.z());
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, BLENDED_SPEC, "compute", "(III)D", false);
                } else emitBlendedState(mv, l, states.get(st), st);
            }
            // Stack order blender, ctx, input matches ctx.getBlender().blendDensity(ctx, input).
            case Node.BlendDensity b -> {
                mv.visitVarInsn(Opcodes.ALOAD, l.ctx());
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, FUNCTION_CONTEXT, GET_BLENDER,
                        "()L" + BLENDER + ";", true);
                mv.visitVarInsn(Opcodes.ALOAD, l.ctx());
                emit(mv, l, b.input());
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, BLENDER, BLEND_DENSITY,
                        "(L" + FUNCTION_CONTEXT + ";D)D", false);
            }
            // Only column mode calls the vanilla singleton; the other modes use the constant 1.0,
            // and BlendOffset below uses 0.0.
            case Node.BlendAlpha a -> {
                if (mode == Mode.COLUMN) emitExtern(mv, l, DensityFunctions.BlendAlpha.INSTANCE);
                else mv.visitLdcInsn(1.0);
            }
            case Node.BlendOffset o -> {
                if (mode == Mode.COLUMN) emitExtern(mv, l, DensityFunctions.BlendOffset.INSTANCE);
                else mv.visitLdcInsn(0.0);
            }
            // In cell mode a zero beard flag gives 0.0 without calling the vanilla beardifier; any
            // other value makes the call.
            case Node.Beardifier b -> {
                if (mode == Mode.CELL) {
                    // skip the vanilla call and use 0 when the beard flag is zero
                    Label call = new Label();
                    Label end = new Label();
                    mv.visitVarInsn(Opcodes.ILOAD, l.beard());
                    mv.visitJumpInsn(Opcodes.IFNE, call);
                    mv.visitLdcInsn(0.0);
                    mv.visitJumpInsn(Opcodes.GOTO, end);
                    mv.visitLabel(call);
                    emitExtern(mv, l, b.vanilla());
                    mv.visitLabel(end);
                } else emitExtern(mv, l, b.vanilla());
            }
            // End islands and unsupported nodes always run their vanilla function through the
            // extern array.
            case Node.EndIslands e -> emitExtern(mv, l, e.vanilla());
            case Node.Marker m -> emitMarker(mv, l, m);
            case Node.Unsupported u -> emitExtern(mv, l, u.vanilla());
            // emitCond jumps to jump when the condition holds, so whenJump is the true branch and
            // whenFall the false one; only one branch runs.
            case Node.Select s -> {
                Label jump = new Label();
                Label end = new Label();
                emitCond(mv, l, s.cond(), jump);
                emit(mv, l, s.whenFall());
                mv.visitJumpInsn(Opcodes.GOTO, end);
                mv.visitLabel(jump);
                emit(mv, l, s.whenJump());
                mv.visitLabel(end);
            }
            // Static calls may mix double and int arguments.
            case Node.StaticCall c -> emitStaticCall(mv, l, c.owner(), c.name(), c.desc(), c.args());
            // Coordinates come from arbitrary nodes; in the state form only the y expression runs
            // per point.
            case Node.NoiseAt na -> {
                Integer st = stateIndex.get(na);
                if (st == null) {
                    loadSpec(mv, na.spec());
                    emit(mv, l, na.x());
                    emit(mv, l, na.y());
                    emit(mv, l, na.z());
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, NOISE_SPEC, "getValue", "(DDD)D", false);
                } else emitColumnState(mv, l, states.get(st), st,
                    () -> emit(mv, l, na.x()), () -> emit(mv, l, na.z()), () -> emit(mv, l, na.y()));
            }
            // Widens an int expression to double.
            case Node.IntToDouble i -> {
                emitInt(mv, l, i.value());
                mv.visitInsn(Opcodes.I2D);
            }
            // D2F then F2D drops the precision a float cannot hold.
            case Node.RoundFloat r -> {
                // round the value to float precision
                emit(mv, l, r.value());
                mv.visitInsn(Opcodes.D2F);
                mv.visitInsn(Opcodes.F2D);
            }
        }
    }

    /**
     * Emits the comparison, branching to target when it is true.
     */
    private void emitCond(MethodVisitor mv, Locals l, Node.Cond c, Label target) {
        // An integer comparison takes int operands from emitInt and branches with a single IF_ICMP
        // instruction.
        if (c.kind() == Node.CmpKind.ICMP) {
            emitInt(mv, l, c.intA());
            emitInt(mv, l, c.intB());
            int op = switch (c.op()) {
                case EQ -> Opcodes.IF_ICMPEQ;
                case NE -> Opcodes.IF_ICMPNE;
                case LT -> Opcodes.IF_ICMPLT;
                case GE -> Opcodes.IF_ICMPGE;
                case GT -> Opcodes.IF_ICMPGT;
                case LE -> Opcodes.IF_ICMPLE;
            };
            mv.visitJumpInsn(op, target);
            return;
        }
        emit(mv, l, c.a());
        emit(mv, l, c.b());
        // DCMPL gives -1 and DCMPG gives +1 when either value is NaN, so the kind fixes the branch
        // taken on NaN; with DCMPG, LT and LE are false for NaN.
        mv.visitInsn(c.kind() == Node.CmpKind.DCMPL ? Opcodes.DCMPL : Opcodes.DCMPG);
        int op = switch (c.op()) {
            case EQ -> Opcodes.IFEQ;
            case NE -> Opcodes.IFNE;
            case LT -> Opcodes.IFLT;
            case GE -> Opcodes.IFGE;
            case GT -> Opcodes.IFGT;
            case LE -> Opcodes.IFLE;
        };
        mv.visitJumpInsn(op, target);
    }

    private void emitStaticCall(MethodVisitor mv, Locals l, String owner, String name, String desc, List<Object> args) {
        // The two arguments are double nodes combined by one instruction.
        if (owner.equals("$op")) {
            emit(mv, l, (Node) args.get(0));
            emit(mv, l, (Node) args.get(1));
            // "$op" stands for a plain double arithmetic instruction
            mv.visitInsn(switch (name) {
                case "dadd" -> Opcodes.DADD;
                case "dsub" -> Opcodes.DSUB;
                case "dmul" -> Opcodes.DMUL;
                case "ddiv" -> Opcodes.DDIV;
                // Any name other than the four listed gives DREM.
                default -> Opcodes.DREM;
            });
            return;
        }
        // Double values bound for float parameters are narrowed with D2F; arguments that are not
        // Nodes are int nodes.
        char[] sorts = StaticCalls.argSorts(desc);
        for (int i = 0; i < args.size(); i++) {
            Object a = args.get(i);
            if (a instanceof Node n) {
                emit(mv, l, n);
                if (sorts[i] == 'F') mv.visitInsn(Opcodes.D2F);
            } else emitInt(mv, l, (INode) a);
        }
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, owner, name, desc, false);
    }

    /**
     * Leaves the value int on the stack.
     */
    private void emitInt(MethodVisitor mv, Locals l, INode n) {
        switch (n) {
            case INode.IntConst c -> pushInt(mv, c.value());
            // Axis 0 reads x, 1 reads y, and any other value reads z.
            case INode.IntCoord c -> mv.visitVarInsn(Opcodes.ILOAD, c.axis() == 0 ? l.x() : c.axis() == 1 ? l.y() : l.z());
            case INode.IntBin b -> {
                emitInt(mv, l, b.a());
                emitInt(mv, l, b.b());
                mv.visitInsn(switch (b.op()) {
                    case ADD -> Opcodes.IADD;
                    case SUB -> Opcodes.ISUB;
                    case MUL -> Opcodes.IMUL;
                    // IDIV and IREM throw ArithmeticException at run time when the divisor is
                    // zero.
                    case DIV -> Opcodes.IDIV;
                    case REM -> Opcodes.IREM;
                    case SHL -> Opcodes.ISHL;
                    case SHR -> Opcodes.ISHR;
                    case USHR -> Opcodes.IUSHR;
                    case AND -> Opcodes.IAND;
                    case OR -> Opcodes.IOR;
                    case XOR -> Opcodes.IXOR;
                });
            }
            case INode.IntNeg g -> {
                emitInt(mv, l, g.a());
                mv.visitInsn(Opcodes.INEG);
            }
            // D2I truncates toward zero, saturates at the int bounds and turns NaN into 0.
            case INode.DoubleToInt d -> {
                emit(mv, l, d.value());
                mv.visitInsn(Opcodes.D2I);
            }
            case INode.IntStaticCall c -> {
                char[] sorts = StaticCalls.argSorts(c.desc());
                for (int i = 0; i < c.args().size(); i++) {
                    Object a = c.args().get(i);
                    if (a instanceof Node nn) {
                        emit(mv, l, nn);
                        if (sorts[i] == 'F') mv.visitInsn(Opcodes.D2F);
                    } else emitInt(mv, l, (INode) a);
                }
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, c.owner(), c.name(), c.desc(), false);
            }
            // Same branching as the double Select, with int results.
            case INode.SelectInt s -> {
                Label jump = new Label();
                Label end = new Label();
                emitCond(mv, l, s.cond(), jump);
                emitInt(mv, l, s.whenFall());
                mv.visitJumpInsn(Opcodes.GOTO, end);
                mv.visitLabel(jump);
                emitInt(mv, l, s.whenJump());
                mv.visitLabel(end);
            }
        }
    }

    /**
     * In point mode every marker is transparent and only its child is emitted.
     */
    private void emitMarker(MethodVisitor mv, Locals l, Node.Marker m) {
        if (mode == Mode.POINT) {
            emit(mv, l, m.child());
            return;
        }
        if (mode == Mode.CELL) {
            emitCellMarker(mv, l, m);
            return;
        }
        // Column-mode lowering of the four kinds that are not transparent.
        switch (m.type()) {
            case CACHE_ONCE -> emit(mv, l, m.child());
            case CACHE_2D -> {
                // An xz-only child is emitted inline; plan has already given such subtrees hoisted
                // slots when they are shared or expensive.
                if (deps.of(m.child()).isXzOrConst()) {
                    emit(mv, l, m.child());
                } else {
                    // Markers that need their own caching state are recorded once for the caller
                    // and evaluated through their vanilla function.
                    if (!statefulMarkers.contains(m)) statefulMarkers.add(m);
                    emitExtern(mv, l, m.vanilla());
                }
            }
            case INTERPOLATED, CACHE_ALL_IN_CELL -> {
                if (!statefulMarkers.contains(m)) statefulMarkers.add(m);
                emitExtern(mv, l, m.vanilla());
            }
            // FLAT_CACHE calls its vanilla function but is not recorded as stateful.
            case FLAT_CACHE -> emitExtern(mv, l, m.vanilla());
        }
    }

    /**
     * Cell-mode marker lowering: INTERPOLATED reads its per-cell trilerp
     * component. CACHE_2D and CACHE_ALL_IN_CELL serve their per-column table once
     * one was assigned, else fall back to the <c>vanilla()</c> call.
     */
    private void emitCellMarker(MethodVisitor mv, Locals l, Node.Marker m) {
        switch (m.type()) {
            case CACHE_ONCE -> emit(mv, l, m.child());

            case CACHE_2D, CACHE_ALL_IN_CELL -> {
                // a constant CACHE_2D child needs no table
                if (m.type() == Node.MarkerType.CACHE_2D && m.child() instanceof Node.Const) {
                    emit(mv, l, m.child());
                    return;
                }
                Integer t = columnCaches.get(m);
                // The table is used only when the table base has been set; otherwise the marker
                // falls back to its vanilla call.
                if (t != null && columnCacheBase >= 0) {
                    emitColumnCached(mv, l, m, columnCacheBase + 2 + t * COLUMN_CACHE_SIZE);
                    return;
                }
                if (!statefulMarkers.contains(m)) statefulMarkers.add(m);
                emitExtern(mv, l, m.vanilla());
            }
            // Component r owns corners[r*8] to corners[r*8 + 7] and, with row accumulators, two
            // scratch slots at cellRowBase + 2*r.
            case INTERPOLATED -> {
                Integer r = lerpIndex.get(m);
                if (r == null) {
                    if (!statefulMarkers.contains(m)) statefulMarkers.add(m);
                    emitExtern(mv, l, m.vanilla());
                    return;
                }
                if (cellRowBase >= 0) {
                    // interpolate through the row accumulator slots
                    mv.visitVarInsn(Opcodes.ALOAD, l.scratch()); // scratch
                    pushInt(mv, cellRowBase + 2 * r); // rowBase
                    mv.visitVarInsn(Opcodes.ALOAD, l.corners()); // corners
                    pushInt(mv, r * 8);
                    mv.visitVarInsn(Opcodes.DLOAD, l.dx());
                    mv.visitVarInsn(Opcodes.DLOAD, l.dy());
                    mv.visitVarInsn(Opcodes.DLOAD, l.dz());
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "dev/milemex/generatoraccelerator2/dfc/codegen/Ops", "cellLerp",
                        "([DI[DIDDD)D", false);
                    return;
                }
                // Ops.lerp3 gets the three fractions followed by the eight corner values of this
                // component.
                mv.visitVarInsn(Opcodes.DLOAD, l.dx());
                mv.visitVarInsn(Opcodes.DLOAD, l.dy());
                mv.visitVarInsn(Opcodes.DLOAD, l.dz());
                for (int i = 0; i < 8; i++) {
                    mv.visitVarInsn(Opcodes.ALOAD, l.corners());
                    pushInt(mv, r * 8 + i);
                    mv.visitInsn(Opcodes.DALOAD);
                }
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "dev/milemex/generatoraccelerator2/dfc/codegen/Ops", "lerp3",
                    "(DDDDDDDDDDD)D", false);
            }

            // FLAT_CACHE always calls its vanilla function in cell mode.
            case FLAT_CACHE -> emitExtern(mv, l, m.vanilla());
        }
    }

    /** Column-cache read: ix = ((x & 15) << 4) | (z & 15); cache[base + ix]. */
    private void emitColumnCached(MethodVisitor mv, Locals l, Node.Marker m, int base) {
        // Same NaN probe as emitSharedUse, but the slot comes from the column position. For
        // example, x = -3 and z = 20 give (13 << 4) | 4 = 212, so the entry is base + 212.
        Label done = new Label();
        mv.visitVarInsn(Opcodes.ALOAD, l.scratch());
        emitColumnIndex(mv, l, base);
        mv.visitInsn(Opcodes.DALOAD);
        mv.visitInsn(Opcodes.DUP2);
        mv.visitInsn(Opcodes.DUP2);
        mv.visitInsn(Opcodes.DCMPL);
        mv.visitJumpInsn(Opcodes.IFEQ, done);
        mv.visitInsn(Opcodes.POP2);
        // The child goes through emit, so it can still use its own slot or helper.
        emit(mv, l, m.child());
        mv.visitVarInsn(Opcodes.DSTORE, l.tmp());
        mv.visitVarInsn(Opcodes.ALOAD, l.scratch());
        emitColumnIndex(mv, l, base);
        mv.visitVarInsn(Opcodes.DLOAD, l.tmp());
        mv.visitInsn(Opcodes.DASTORE);
        mv.visitVarInsn(Opcodes.DLOAD, l.tmp());
        mv.visitLabel(done);
    }

    private void emitColumnValue(MethodVisitor mv, Locals l, Node n) {
        // A table index exists but no base was set, so no valid address can be formed.
        if (columnCacheBase < 0) throw new DfcCompileException("column values planned without a column table base");
        // For example, base 100 and table 2 give 100 + 2 + 2*256 = 614, the start of that table's
        // 256 entries.
        int base = columnCacheBase + 2 + columnValues.get(n) * COLUMN_CACHE_SIZE;
        Label done = new Label();
        mv.visitVarInsn(Opcodes.ALOAD, l.scratch());
        emitColumnIndex(mv, l, base);
        mv.visitInsn(Opcodes.DALOAD);
        mv.visitInsn(Opcodes.DUP2);
        mv.visitInsn(Opcodes.DUP2);
        mv.visitInsn(Opcodes.DCMPL);
        mv.visitJumpInsn(Opcodes.IFEQ, done);
        mv.visitInsn(Opcodes.POP2);
        // Helper or inline code directly, because emit would route this node back to its table
        // probe.
        String h = helper.get(n);
        if (h != null) emitHelperCall(mv, l, h); else emitInline(mv, l, n);
        mv.visitVarInsn(Opcodes.DSTORE, l.tmp());
        mv.visitVarInsn(Opcodes.ALOAD, l.scratch());
        emitColumnIndex(mv, l, base);
        mv.visitVarInsn(Opcodes.DLOAD, l.tmp());
        mv.visitInsn(Opcodes.DASTORE);
        mv.visitVarInsn(Opcodes.DLOAD, l.tmp());
        mv.visitLabel(done);
    }

    /**
     * Computes base + (((x & 15) << 4) | (z & 15)), a value between base and base + 255.
     */
    private static void emitColumnIndex(MethodVisitor mv, Locals l, int base) {
        mv.visitVarInsn(Opcodes.ILOAD, l.x());
        pushInt(mv, 15);
        mv.visitInsn(Opcodes.IAND);
        mv.visitInsn(Opcodes.ICONST_4);
        mv.visitInsn(Opcodes.ISHL);
        mv.visitVarInsn(Opcodes.ILOAD, l.z());
        pushInt(mv, 15);
        mv.visitInsn(Opcodes.IAND);
        mv.visitInsn(Opcodes.IOR);
        pushInt(mv, base);
        mv.visitInsn(Opcodes.IADD);
    }

    /** Loads states[index] cast to the given type. */
    private void loadState(MethodVisitor mv, int index, String type) {
        // The states array is typed Object[], so each entry is cast to the kernel class before
        // use.
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitFieldInsn(Opcodes.GETFIELD, "dev/milemex/generatoraccelerator2/dfc/codegen/CompiledProgram", "states", "[Ljava/lang/Object;");
        pushInt(mv, index);
        mv.visitInsn(Opcodes.AALOAD);
        mv.visitTypeInsn(Opcodes.CHECKCAST, type);
    }

    /** Column noise state: prepare with x/z while its slot is NaN, then evaluate at y. */
    private void emitColumnState(MethodVisitor mv, Locals l, StateDesc d, int index, Runnable emitX, Runnable emitZ, Runnable emitY) {
        Label prepared = new Label();
        mv.visitVarInsn(Opcodes.ALOAD, l.scratch());
        pushInt(mv, d.slot());
        mv.visitInsn(Opcodes.DALOAD);
        mv.visitInsn(Opcodes.DUP2);
        mv.visitInsn(Opcodes.DCMPL);
        mv.visitJumpInsn(Opcodes.IFEQ, prepared);
        // once per column: prepare(x, z)
        loadState(mv, index, NOISE_COLUMN);
        emitX.run();
        emitZ.run();
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, NOISE_COLUMN, "prepare", "(DD)V", false);
        // mark the slot as prepared
        mv.visitVarInsn(Opcodes.ALOAD, l.scratch());
        pushInt(mv, d.slot());
        // Any non-NaN value would mark the slot; 0.0 is what the probe above sees.
        mv.visitInsn(Opcodes.DCONST_0);
        mv.visitInsn(Opcodes.DASTORE);
        mv.visitLabel(prepared);
        // The per-point value is read at the y coordinate from the prepared kernel.
        loadState(mv, index, NOISE_COLUMN);
        emitY.run();
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, NOISE_COLUMN, "value", "(D)D", false);
    }

    /**
     * Same prepare-once protocol as emitColumnState, with integer block x and z for prepare and
     * integer y for value.
     */
    private void emitBlendedState(MethodVisitor mv, Locals l, StateDesc d, int index) {
        Label prepared = new Label();
        mv.visitVarInsn(Opcodes.ALOAD, l.scratch());
        pushInt(mv, d.slot());
        mv.visitInsn(Opcodes.DALOAD);
        mv.visitInsn(Opcodes.DUP2);
        mv.visitInsn(Opcodes.DCMPL);
        mv.visitJumpInsn(Opcodes.IFEQ, prepared);
        loadState(mv, index, BLENDED_COLUMN);
        mv.visitVarInsn(Opcodes.ILOAD, l.x());
        mv.visitVarInsn(Opcodes.ILOAD, l.z());
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, BLENDED_COLUMN, "prepare", "(II)V", false);
        mv.visitVarInsn(Opcodes.ALOAD, l.scratch());
        pushInt(mv, d.slot());
        mv.visitInsn(Opcodes.DCONST_0);
        mv.visitInsn(Opcodes.DASTORE);
        mv.visitLabel(prepared);
        loadState(mv, index, BLENDED_COLUMN);
        mv.visitVarInsn(Opcodes.ILOAD, l.y());
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, BLENDED_COLUMN, "value", "(I)D", false);
    }

    /**
     * Outside point mode, a constant operand of ADD or MUL is folded into one instruction after
     * the other side is evaluated.
     */
    private void emitAp2(MethodVisitor mv, Locals l, Node.Ap2 a) {
        // outside point mode, a constant on one side of ADD/MUL: evaluate the
        // other side, then apply the constant directly
        if (mode != Mode.POINT && (a.type() == Node.Ap2Type.ADD || a.type() == Node.Ap2Type.MUL)) {
            // When both sides are constants, a is taken as the constant and b is evaluated.
            Node.Const c = a.a() instanceof Node.Const k ? k : a.b() instanceof Node.Const k2 ? k2 : null;
            if (c != null) {
                // The sides are compared by identity, so the side that is not c is evaluated.
                Node other = a.a() == c ? a.b() : a.a();
                if (a.type() == Node.Ap2Type.MUL) {
                    emit(mv, l, other);
                    mv.visitLdcInsn(c.value());
                    mv.visitInsn(Opcodes.DMUL);
                } else {
                    emit(mv, l, other);
                    mv.visitLdcInsn(c.value());
                    mv.visitInsn(Opcodes.DADD);
                }
                return;
            }
        }
        emit(mv, l, a.a());
        switch (a.type()) {
            case ADD -> {
                emit(mv, l, a.b());
                mv.visitInsn(Opcodes.DADD);
            }
            case MUL -> {
                // a == 0 ? 0 : a * b (skips b when a is zero)
                Label nonZero = new Label();
                Label end = new Label();
                mv.visitInsn(Opcodes.DUP2);
                mv.visitInsn(Opcodes.DCONST_0);
                mv.visitInsn(Opcodes.DCMPL);
                mv.visitJumpInsn(Opcodes.IFNE, nonZero);
                mv.visitInsn(Opcodes.POP2);
                mv.visitInsn(Opcodes.DCONST_0);
                mv.visitJumpInsn(Opcodes.GOTO, end);
                mv.visitLabel(nonZero);
                emit(mv, l, a.b());
                mv.visitInsn(Opcodes.DMUL);
                mv.visitLabel(end);
            }
            // min/max: skip b when a already lies beyond b's bound
            case MIN -> {
                Label keep = new Label();
                mv.visitInsn(Opcodes.DUP2);
                mv.visitLdcInsn(a.b().min());
                mv.visitInsn(Opcodes.DCMPG);
                mv.visitJumpInsn(Opcodes.IFLT, keep);
                emit(mv, l, a.b());
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Math", "min", "(DD)D", false);
                mv.visitLabel(keep);
            }
            // If a is above b's largest value, max(a, b) is a; DCMPL sends a NaN a on to Math.max.
            case MAX -> {
                Label keep = new Label();
                mv.visitInsn(Opcodes.DUP2);
                mv.visitLdcInsn(a.b().max());
                mv.visitInsn(Opcodes.DCMPL);
                mv.visitJumpInsn(Opcodes.IFGT, keep);
                emit(mv, l, a.b());
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Math", "max", "(DD)D", false);
                mv.visitLabel(keep);
            }
        }
    }

    /**
     * Input in [minInclusive, maxExclusive) selects inRange, anything else selects outRange; with
     * bounds 0 and 1, 0.5 is in range and 1.0 is not. Both compare kinds send NaN to out.
     */
    private void emitRangeChoice(MethodVisitor mv, Locals l, Node.RangeChoice r) {
        Label out = new Label();
        Label end = new Label();
        emit(mv, l, r.input());
        mv.visitInsn(Opcodes.DUP2);
        mv.visitLdcInsn(r.minInclusive());
        mv.visitInsn(Opcodes.DCMPL);
        mv.visitJumpInsn(Opcodes.IFLT, out); // input < min -> out
        mv.visitInsn(Opcodes.DUP2);
        mv.visitLdcInsn(r.maxExclusive());
        mv.visitInsn(Opcodes.DCMPG);
        mv.visitJumpInsn(Opcodes.IFGE, out); // input >= max -> out
        // Drops the remaining copy of the input before evaluating the chosen branch.
        mv.visitInsn(Opcodes.POP2);
        emit(mv, l, r.inRange());
        mv.visitJumpInsn(Opcodes.GOTO, end);
        mv.visitLabel(out);
        mv.visitInsn(Opcodes.POP2);
        emit(mv, l, r.outRange());
        mv.visitLabel(end);
    }

    /**
     * The rarity value is kept in tmp2 for the final multiply and for dividing each coordinate.
     */
    private void emitWeird(MethodVisitor mv, Locals l, Node.Weird w) {
        emit(mv, l, w.input());
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "dev/milemex/generatoraccelerator2/dfc/codegen/Ops",
                w.type1() ? "rarity3D" : "rarity2D", "(D)D", false);
        mv.visitVarInsn(Opcodes.DSTORE, l.tmp2());

        // With no noise spec, the result is the rarity times 0.0.
        if (w.spec() < 0) {
            mv.visitVarInsn(Opcodes.DLOAD, l.tmp2());
            mv.visitLdcInsn(0.0);
            mv.visitInsn(Opcodes.DMUL);
            return;
        }

        // The rarity is pushed before the noise call so the final DMUL gives rarity * |noise|; for
        // example rarity 2 at block (10, 4, -6) samples (5, 2, -3).
        mv.visitVarInsn(Opcodes.DLOAD, l.tmp2());
        loadSpec(mv, w.spec());
        // each block coordinate divided by the rarity value
        for (int c : new int[]{l.x(), l.y(), l.z()}) {
            mv.visitVarInsn(Opcodes.ILOAD, c);
            mv.visitInsn(Opcodes.I2D);
            mv.visitVarInsn(Opcodes.DLOAD, l.tmp2());
            mv.visitInsn(Opcodes.DDIV);
        }
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, NOISE_SPEC, "getValue", "(DDD)D", false);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Math", "abs", "(D)D", false);
        mv.visitInsn(Opcodes.DMUL);
    }

    /**
     * Each node registers its runtime spline once and reuses its index; SplineRt.apply reads the
     * coordinates from scratch and returns a float, which is widened.
     */
    private void emitSpline(MethodVisitor mv, Locals l, Node.Spline s) {
        Integer idx = splineIndex.get(s);
        if (idx == null) {
            idx = splines.size();
            splines.add(toRuntime(s.spline()));
            splineIndex.put(s, idx);
        }
        // Must come before apply, which reads the coordinate slots without computing them.
        ensureSplineCoords(mv, l, s.spline());
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitFieldInsn(Opcodes.GETFIELD, "dev/milemex/generatoraccelerator2/dfc/codegen/CompiledProgram", "splines",
                "[Ldev/milemex/generatoraccelerator2/dfc/codegen/SplineRt;");
        pushInt(mv, idx);
        mv.visitInsn(Opcodes.AALOAD);
        mv.visitVarInsn(Opcodes.ALOAD, l.scratch());
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "dev/milemex/generatoraccelerator2/dfc/codegen/SplineRt", "apply", "([D)F", false);
        mv.visitInsn(Opcodes.F2D);
    }

    private void ensureSplineCoords(MethodVisitor mv, Locals l, Node.SplineSpec spec) {
        // the runtime spline reads its coordinates from their scratch slots, so
        // each coordinate is made sure to be computed and stored first
        for (Node coordinate : splineCoords(spec)) emitEnsure(mv, l, coordinate);
    }

    /**
     * Distinct coordinates in first-seen order across all nesting levels.
     */
    private static java.util.List<Node> splineCoords(Node.SplineSpec spec) {
        java.util.List<Node> coords = new java.util.ArrayList<>();
        collectSplineCoords(spec, coords, new java.util.IdentityHashMap<>());
        return coords;
    }

    private static void collectSplineCoords(Node.SplineSpec spec, java.util.List<Node> coords, java.util.Map<Node, Boolean> seen) {
        if (spec instanceof Node.SplineMulti m) {
            if (seen.put(m.coordinate(), Boolean.TRUE) == null) coords.add(m.coordinate());
            for (Node.SplineSpec v : m.values()) collectSplineCoords(v, coords, seen);
        }
    }

    /**
     * Builds the runtime spline recursively; it relies on plan having reserved a slot for every
     * coordinate, because that slot index is passed to the multipoint spline.
     */
    private SplineRt toRuntime(Node.SplineSpec spec) {
        if (spec instanceof Node.SplineConst c) return SplineRt.constant(c.value());
        Node.SplineMulti m = (Node.SplineMulti) spec;
        SplineRt[] values = new SplineRt[m.values().size()];
        for (int i = 0; i < values.length; i++) values[i] = toRuntime(m.values().get(i));
        // Hint slots are numbered in build order; for example, with base 50 the first two hintable
        // splines get 50 and 51, and other splines get -1.
        int hint = splineHintBase >= 0
                && SplineRt.hintable(m.locations())
                ? splineHintBase + splineHints++ : -1;
        return SplineRt.multipoint(
                slot.get(m.coordinate()), m.locations(), values, m.derivatives(), hint);
    }

    // ---- field-pull helpers ---------------------------------------------

    private void emitExtern(MethodVisitor mv, Locals l, DensityFunction fn) {
        // An extern is indexed by identity on first use, so the externs list the caller reads
        // grows during emission.
        Integer idx = externIndex.get(fn);
        if (idx == null) {
            idx = externs.size();
            externs.add(fn);
            externIndex.put(fn, idx);
        }
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitFieldInsn(Opcodes.GETFIELD, "dev/milemex/generatoraccelerator2/dfc/codegen/CompiledProgram", "externs",
                "[L" + DENSITY_FUNCTION + ";");
        pushInt(mv, idx);
        mv.visitInsn(Opcodes.AALOAD);
        mv.visitVarInsn(Opcodes.ALOAD, l.ctx());
        // Calls compute on the stored function with the same context the compiled code received.
        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, DENSITY_FUNCTION, COMPUTE, "(L" + FUNCTION_CONTEXT + ";)D", true);
    }

    /**
     * Pushes specs[spec] from the program's field.
     */
    private void loadSpec(MethodVisitor mv, int spec) {
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitFieldInsn(Opcodes.GETFIELD, "dev/milemex/generatoraccelerator2/dfc/codegen/CompiledProgram", "specs",
                "[L" + NOISE_SPEC + ";");
        pushInt(mv, spec);
        mv.visitInsn(Opcodes.AALOAD);
    }

    /**
     * Pushes (int local)*scale onto the stack as double.
     */
    private static void coord(MethodVisitor mv, int local, double scale) {
        // Pushes the int local converted to double and multiplied by scale.
        mv.visitVarInsn(Opcodes.ILOAD, local);
        mv.visitInsn(Opcodes.I2D);
        mv.visitLdcInsn(scale);
        mv.visitInsn(Opcodes.DMUL);
    }

    /**
     * Picks the shortest int push: ICONST for -1 to 5 (ICONST_M1 directly precedes ICONST_0),
     * BIPUSH for byte values such as 100, SIPUSH for short values such as 1000, and LDC otherwise,
     * as for 70000.
     */
    public static void pushInt(MethodVisitor mv, int v) {
        if (v >= -1 && v <= 5) {
            mv.visitInsn(Opcodes.ICONST_0 + v);
        } else if (v >= Byte.MIN_VALUE && v <= Byte.MAX_VALUE) {
            mv.visitIntInsn(Opcodes.BIPUSH, v);
        } else if (v >= Short.MIN_VALUE && v <= Short.MAX_VALUE) {
            mv.visitIntInsn(Opcodes.SIPUSH, v);
        } else {
            mv.visitLdcInsn(v);
        }
    }
}
