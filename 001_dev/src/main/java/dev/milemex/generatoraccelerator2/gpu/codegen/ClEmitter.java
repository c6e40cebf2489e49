/*
 * Turns a density-function graph of Node trees into one OpenCL C program whose kernels evaluate
 * terrain on the device and follow Java's double (or float) arithmetic bit for bit. source() does
 * the whole build once. It classifies cache_2d markers, collects flat-cache slots and hoistable
 * x/z-only subtrees, and emits one function per root in each evaluation Mode through Fn, plus
 * float-with-error functions through CFn in certified builds. It then joins the prelude, the Ctx
 * struct with its memo slots, and the noise, spline, decision and kernel text. Emitting also fills
 * shared state: the oi/od/of constant tables, the permutation bytes, the used noise specs, spline
 * registrations and extern placeholders, which resolveExterns replaces with table offsets at the
 * end, so callers read permTable(), the tables and the counts only after source() has run.
 */
package dev.milemex.generatoraccelerator2.gpu.codegen;

import dev.milemex.generatoraccelerator2.dfc.analysis.CoordDeps;
import dev.milemex.generatoraccelerator2.dfc.analysis.RefCount;
import dev.milemex.generatoraccelerator2.dfc.ir.BlendedSpec;
import dev.milemex.generatoraccelerator2.dfc.ir.INode;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import dev.milemex.generatoraccelerator2.dfc.ir.NoiseSpec;
import dev.milemex.generatoraccelerator2.dfc.runtime.ExternSamplers;
import dev.milemex.generatoraccelerator2.dfc.runtime.SurfaceLevels;
import dev.milemex.generatoraccelerator2.platform.Names;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * Builds OpenCL C source for the generated math, with helpers that follow Java's rounding,
 * min/max, floor and random-number behaviour so the device results match the JVM's.
 * <p>
 * Emits OpenCL source for the density function graph: the shared decision helpers plus one
 * memoised helper per shared node and evaluation mode, collected in helperProtos and helpers in
 * the order they are first reached.
 */
public final class ClEmitter {

    // block ids written by the generated kernels
    public static final int ID_AIR = 0;
    /**
     * The kernels pack each block as id | flag << 7 into one byte, and k_pack keeps 16-entry
     * histograms indexed by id & 0x7f, so every id used here or produced through canonicalIds has
     * to stay below 16.
     */
    public static final int ID_STONE = 1;
    public static final int ID_WATER = 2;
    public static final int ID_LAVA = 3;
    public static final int ID_COPPER_ORE = 4;
    public static final int ID_RAW_COPPER = 5;
    public static final int ID_GRANITE = 6;
    public static final int ID_DEEPSLATE_IRON_ORE = 7;
    public static final int ID_RAW_IRON = 8;
    public static final int ID_TUFF = 9;
    /**
     * One past the largest id above, which run from 0 through 9.
     */
    public static final int ID_COUNT = 10;

    /** Floating-point precision of the emitted code. */
    public enum Prec { F64, F32 }

    /**
     * Which evaluator family a root function compiles for. The sharing analysis runs per mode.
     */
    enum Mode { FLAT, HOIST, CORNER, BLOCK, VEIN, APOINT,
        /**
         * The declaration order of the modes fixes where each mode's MB_ range starts in the Ctx
         * memo arrays and the order of the reset_ calls in ctxInit. The first letters F, H, C, B,
         * V, A and X are all different, which keeps the sX_n helper names unique per mode.
         */
        XZBLOCK }

    /** Thrown when the emitter cannot handle a given input. */
    public static final class Unsupported extends RuntimeException {
        public Unsupported(String msg) { super(msg); }
    }

    // ---- geometry ----
    final int cellsX = 3;
    final int cellsZ = 3;
    /**
     * Number of 12-block aquifer grid rows that k_status and aquifer_decide index; the constructor
     * derives it from the world's y range, with one spare row at each end.
     */
    final int cellsY;
    /** Lowest aquifer grid Y of the fluid cells scanned by k_status. */
    final int minGridY;
    /**
     * 3 × cellsY × 3 fluid cells per chunk. Each takes five ints in the cells buffer, and
     * cellsPerChunk * 5 is also the SKIP_AT slot that follows them.
     */
    public final int cellsPerChunk;

    // ---- mode ----
    public final Prec prec;
    /** collect the hoisted and block-hoisted subtrees while building the source. */
    final boolean hoist;
    /** Blended noise goes through the shared bn() table path instead of a per-spec function. */
    public boolean tables = true;
    /** Whether helpers marked {@code NI} in the generated source get {@code __attribute__((noinline))}. */
    public boolean noinline = true;
    /** Include the aquifer decision in k_block; otherwise ids come from the disabled rule. */
    public boolean aquifers = true;
    /** Whether the aquifer decision in {@code k_block32} also checks the per-chunk liquid-region surface. */
    public boolean liquidRegions;
    /** Include ore veins in k_block. */
    public boolean veins = true;
    /** also emit the climate-only APOINT roots. */
    public boolean biomes = true;
    /** Per-region biome trees (regionMap / troot), with a deferred fallback to tree 0. */
    public boolean biomeRegions;
    /**
     * Adds a targets output to k_biome: each quart's six climate values, scaled by 10000,
     * truncated and narrowed to int. x/z-only fields are written once per quart column; the
     * y-dependent ones follow them per quart.
     */
    public boolean biomeTargets;
    /**
     * Adds tkey and hand to k_biome: four ints per quart, the nearest leaf and hand_other's second
     * answer for the region walk, then the same pair for the tree-0 fallback walk. -1 and -3 are
     * left where a walk was not made.
     */
    public boolean biomeHand;
    /** also emit the certified float functions next to the double program (double precision only). */
    public boolean certify;

    /**
     * Bit i set means block id i blocks motion; k_heights reports the highest such block of each
     * column. It is substituted as an unsigned int literal, so only ids below 32 can be marked.
     */
    public int motionMask;

    /**
     * Bit i set means id i counts as non-air for k_heights' first height per column, also
     * substituted as an unsigned literal.
     */
    public int nonAirMask;

    /**
     * Ids whose bit-7 fluid mark k_pack carries into meta and the marks words; a marked block of
     * any other id leaves no trace there.
     */
    public int fluidMask;

    // fluid picker intervals {minY, level, type}; null = the global sea/lava (PICK_LAVA_Y) rule
    public List<int[]> pickerIntervals;

    /**
     * When set, IS_LAVA also accepts ID_WATER and IS_WATER is always false, so every fluid counts
     * as lava in the pressure rule and in the water-above-lava test of aquifer_decide.
     */
    public boolean fluidLava;

    /** set when a corner root reads the beardifier. */
    public boolean perChunkCorners;

    /** set when a flat channel depends on more than x, z or constants. */
    public boolean surfacePerChunk;

    /** when set, the preliminary surface level is emitted as its density and upper bound roots. */
    public SurfaceLevels.Top surfaceTop;

    /** Written as a comment at the top of the generated source when set. */
    public String nonce;

    /**
     * The tables emitted for this expression: {@code oi} ints (spec records,
     * octave and blended permutation offsets, spline tables), {@code od} doubles
     * (spec values, octave records, blended-noise constants and offsets),
     * {@code of} floats (fp32 copies, with hi/lo splits where precision needs them).
     */
    public int[] oi = new int[4];

    /**
     * Double companion of oi: per-spec value factors, six doubles per octave and 125 per blended
     * spec, laid out by tableNoiseFunctions. With tables on, that method replaces the array, so
     * references taken before source() no longer see the data.
     */
    public double[] od = new double[4];

    /**
     * Float table: fp32 copies of the spec value factors and octave records (OF_STRIDE floats
     * each), blended constants and offsets as hi/lo pairs, then spline knots and extern constants
     * that splineTables and resolveExterns append.
     */
    public float[] of = new float[4];
    /**
     * Start offsets of the octave (Oct) and blended (Bl) records inside oi, od and of.
     * tableNoiseFunctions computes them, and they are substituted into the noise source as OI_OCT,
     * OD_BL and the like.
     */
    private int oiOct, oiBl, odOct, odBl, ofOct, ofBl;
    /**
     * Floats per record in of. An octave holds amplitude, value factor, input factor and hi/lo
     * pairs for its x, y and z offsets: 3 + 6 = 9. A blended spec holds six constants as hi/lo
     * pairs (12) and 40 octaves of three hi/lo offsets (240), 252 in all.
     */
    private static final int OF_STRIDE = 9, OF_BL_STRIDE = 252;
    /**
     * tableNoiseFunctions clears this when an octave's input factor changes on rounding to float.
     * certifiedNoiseFunctions then throws Unsupported, since lat multiplies the float-float
     * coordinate by that factor as a single float.
     */
    private boolean exactPow2 = true;      // false poisons certified fp32

    /** Perlin noise specs, indexed by spec id. */
    final List<NoiseSpec> specs;

    /** Blended noise specs, indexed by spec id. */
    final List<BlendedSpec> blendedSpecs;

    /** Corner roots in order: root i fills slice i of the corners buffer. */
    public final List<Node> roots = new ArrayList<>();
    /** interpolated marker → column root slot. */
    final Map<Node.Marker, Integer> lerpIndex = new IdentityHashMap<>();

    /** the block mode's density root, emitted next to the barrier. */
    final Node cellRoot;
    /**
     * Named density roots. routerRoot throws Unsupported when source() needs a missing name, while
     * flatCachesXz treats a missing name as passing.
     */
    final Map<String, Node> router;

    /** flat mode channels */
    public final List<Node.Marker> flats = new ArrayList<>();
    /** flat_cache marker → slot in the flat buffer. */
    final Map<Node.Marker, Integer> flatIndex = new IdentityHashMap<>();

    /** cross-row subtrees hoisted out of the channels */
    public final List<Node> hoisted = new ArrayList<>();
    /**
     * Hoisted node → its column within each k_hoist record (stride nh). CORNER-mode ev reads
     * c->hz[c->hbase + index] instead of emitting the subtree, and evalChildren stops there when
     * counting sharing.
     */
    final Map<Node, Integer> hoistIndex = new IdentityHashMap<>();
    /** block-level subgraphs hoisted to (x, z) columns */
    public final List<Node> blockHoisted = new ArrayList<>();
    /**
     * Block-hoisted node → its column within k_bhoist's per-block-column record (stride nb).
     * BLOCK-mode ev reads c->bh instead of recomputing, and evalChildren stops there too.
     */
    final Map<Node, Integer> blockHoistIndex = new IdentityHashMap<>();
    /** the coordinate dependency walk. */
    private final CoordDeps deps = new CoordDeps(true);
    /**
     * Identity-keyed cache for isExpensive, so a subtree reached from many parents is classified
     * only once.
     */
    private final Map<Node, Boolean> expensive = new IdentityHashMap<>();

    // ---- y window ----
    public final int cellWidth;
    /**
     * Blocks per cell vertically. Corner rows sit at multiples of it, and the block kernels derive
     * dy from Y % cellHeight.
     */
    public final int cellHeight;
    /**
     * First corner row in cell units, floorDiv(minY, cellHeight). With minY -64 and cellHeight 8
     * it is -8, so corner row cy samples y = (cy - 8) * 8, starting at -64.
     */
    final int cellNoiseMinY;
    /**
     * Cells per column, height / cellHeight with any partial cell dropped; 384 / 8 gives 48.
     */
    public final int cellCountY;
    public final int minY; // the column y runs from minY over height blocks
    /**
     * Blocks per column. The block, pack and height kernels index their output as column * height
     * + Y with Y from 0, and k_pack splits the column into height / 16 sections.
     */
    public final int height;
    /**
     * Substituted as SEA, the water level of the default fluid picker, and used for PICK_LAVA_Y =
     * min(-54, seaLevel).
     */
    final int seaLevel;

    /**
     * Single-point roots, emitted as ap_<name> after the surface roots. The aquifer code calls
     * ap_erosion, ap_depth, ap_fluid_level_floodedness, ap_fluid_level_spread and ap_lava by these
     * names, and the climate kernels call the climate ones.
     */
    public static final String[] APOINT_ROOTS = {"erosion", "depth", "fluid_level_floodedness",
            "fluid_level_spread", "lava", "temperature", "vegetation", "continents",
            "ridges"};
    /**
     * Roots only the climate kernels use. source() leaves them out when biomes is false, so
     * ap_temperature and the others exist only with biomes on.
     */
    private static final Set<String> CLIMATE_ONLY = Set.of("temperature",
            "vegetation", "continents", "ridges");
    /** Unique splines; their tables are built by {@link #splineTables}. */
    private final List<Node.SplineMulti> splines = new ArrayList<>();
    /**
     * Spline → id, by identity. Ids index the four-int headers that splineTables writes and are
     * passed to the evaluators as s.
     */
    private final Map<Node.SplineMulti, Integer> splineIndex = new IdentityHashMap<>();
    /** Nesting depth (leaf = 1) per registered spline. */
    private final List<Integer> splineDepths = new ArrayList<>();
    /**
     * Deepest registered nesting. Both spline emitters write one evaluator per depth from 1 up to
     * this value.
     */
    private int maxSplineDepth; // deepest registered spline
    /**
     * Start of the spline tables in oi and of. The value stays -1 until splineTables first runs,
     * which also serves as its run-once guard.
     */
    private int splOi = -1, splOf = -1;

    /** Spline coordinate node → index into c->cv. */
    private final Map<Node, Integer> coordIndex = new IdentityHashMap<>();

    /** Noise specs the emitted code calls. */
    private final BitSet usedSpecs = new BitSet();

    /** Blended-noise specs referenced by the emitted code. */
    private final BitSet usedBlended = new BitSet();
    /**
     * Prototypes of the memoised helpers. They are emitted before every helper body, so helpers
     * and root functions can call each other whatever order they were reached in.
     */
    private final StringBuilder helperProtos = new StringBuilder();
    /**
     * Bodies of the memoised sX_n and sW_n helpers, in the order they were first reached during
     * emission.
     */
    private final StringBuilder helpers = new StringBuilder();
    /**
     * Memo slots handed out per mode. source() turns the counts into consecutive MB_<mode> base
     * offsets within Ctx.mv and Ctx.mk.
     */
    private final Map<Mode, Integer> memoCounts = new EnumMap<>(Mode.class);
    /** one flag per APOINT slot; reset_APOINT_Y clears the slots not flagged. */
    private final List<Boolean> apointXz = new ArrayList<>();
    /**
     * Dependency walk used for single-point decisions: the APOINT memo flags, the climate columns,
     * flat-cache checks and cache_2d handling in APOINT. It is built with false where deps is
     * built with true.
     */
    private final CoordDeps pointDeps = new CoordDeps(false);
    /**
     * The Fn of each mode, stored by rootFunctions; it holds that mode's shared set and memo ids.
     */
    private final Map<Mode, Fn> fns = new EnumMap<>(Mode.class);
    /**
     * Concatenated permutation tables, 512 bytes each, written by permOf while noise code is
     * emitted. permTable() returns these bytes, which the kernels read as pm.
     */
    private final ByteArrayOutputStream perm = new ByteArrayOutputStream();
    /**
     * Permutation array → byte offset in perm, by identity, so an array shared by several octaves
     * is written only once.
     */
    private final Map<int[], Integer> permOffset = new IdentityHashMap<>();
    /**
     * The finished program text, cached by source() after its first complete run.
     */
    private String source;
    /** extra program text appended after the kernels. */
    public Function<ClEmitter, String> extra;

    // kernel parameter list and the context setup shared by the emitted kernels
    private static final String COMMON_ARGS =
            "__global const uchar* pm, __global const double* od, __global const int* oi,"
            + " __global const float* of, __global const R* flat, int qx0, int qz0, int nqx, int nqz";
    private static final String COMMON_INIT =
            "  c->pm = pm; c->od = od; c->oi = oi; c->of = of; c->flat = flat;"
            + " c->qx0 = qx0; c->qz0 = qz0; c->nqz = nqz; c->fstride = nqx * nqz;\n";
    /**
     * Ints per section in k_pack's meta output. Word 0 holds the palette size (n + 1, or 0 when
     * the section has no non-air block) with the fluid-mark flag in bit 8. Words 1 to 15 hold the
     * palette ids in first-fill order (-1 when unused), and words 16 to 31 the count of each id.
     */
    public static final int META = 32;

    /**
     * Takes the corner roots from rootMarkers, keeps the router and derives the cell and
     * aquifer-grid geometry. For minY -64 and height 384: minGridY = floorDiv(-64, 12) - 1 = -7,
     * cellsY = floorDiv(320, 12) + 1 + 7 + 1 = 35, and cellsPerChunk = 315.
     */
    public ClEmitter(Prec prec, boolean hoist, List<NoiseSpec> specs, List<BlendedSpec> blendedSpecs,
                     List<Node.Marker> rootMarkers, Node cellRoot, Map<String, Node> router,
                     int cellWidth, int cellHeight, int minY, int height, int seaLevel) {
        this.prec = prec;
        this.hoist = hoist;
        this.specs = specs;
        this.blendedSpecs = blendedSpecs;
        // Each marker's child is the function sampled at the corners and root i fills slice i. The
        // marker itself keys lerpIndex, so interpolated reads in block modes find their slice.
        for (int i = 0; i < rootMarkers.size(); i++) {
            roots.add(rootMarkers.get(i).child());
            lerpIndex.put(rootMarkers.get(i), i);
        }
        this.cellRoot = cellRoot;
        this.router = router;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.minY = minY;
        this.height = height;
        this.seaLevel = seaLevel;
        // floorDiv rounds negative minY down: -64 / 8 gives -8, and a minY of -60 also gives -8
        // rather than the -7 of plain division.
        this.cellNoiseMinY = Math.floorDiv(minY, cellHeight);
        // Integer division drops a partial top cell; every kernel treats this as the number of
        // cells per column.
        this.cellCountY = height / cellHeight;
        // Grid rows are 12 blocks. The extra row below the one holding minY is there because
        // aquifer_decide looks at row i1 + j3 with j3 starting at -1.
        this.minGridY = Math.floorDiv(minY, 12) - 1;
        // Rows run from minGridY up to one past the row holding minY + height, inclusive, so the
        // +1 row lookups near the top stay inside the cell block.
        this.cellsY = Math.floorDiv(minY + height, 12) + 1 - minGridY + 1;
        // Nine cells per grid row; k_status decodes ci with x fastest, then z, then row.
        this.cellsPerChunk = cellsX * cellsY * cellsZ;
    }

    /**
     * The C type name of R, matching the typedef the prelude emits.
     */
    String R() {
        return prec == Prec.F64 ? "double" : "float";
    }

    /**
     * Ints per chunk in k_terrain's output: two per fluid cell (level, then packed offsets with
     * the lava bit), 25 surface heights, the skip height and one block bit, that is 2 *
     * cellsPerChunk + 27; 657 with 315 cells.
     */
    public int terrainInts() {
        return 2 * cellsPerChunk + 27;
    }

    /**
     * Ints per chunk in the cells buffer: five per cell (x, y, z, level, type) plus the SKIP_AT
     * slot at index cellsPerChunk * 5, which k_status fills from work item ci == 0.
     */
    public int cellInts() {
        return cellsPerChunk * 5 + 1;
    }

    public int minGridY() {
        return minGridY;
    }

    public int cellsY() {
        return cellsY;
    }

    /** Emits the code computing the surface level {@code res}: read directly, or found by walking down from an upper bound. */
    private String surfaceWalk() {
        // Without surfaceTop the surface root is read once at by 0. reset_APOINT_Y after setting
        // by clears only the y-dependent APOINT memo slots and keeps the column's x/z-only values.
        if (surfaceTop == null) {
            return "  c->by = 0; reset_APOINT_Y(c);\n  int res = jfloor((double) ap_surface_level(c));\n";
        }
        // With an upper bound, the walk starts at the bound rounded down to a multiple of the cell
        // height and steps down one cell at a time until the density is positive. For ch 8 and
        // bound 70.3, top is jfloor(8.79) * 8 = 64, and the probes are 64, 56, ... down to lb. res
        // stays lb when no probe is positive or when top <= lb.
        int ch = surfaceTop.cellHeight(), lb = surfaceTop.lowerBound();
        return "  c->by = 0; reset_APOINT_Y(c);\n  int top = jfloor((double) ap_surface_upper(c) / " + ch + ".0) * " + ch + ";\n"
                + "  int res = " + lb + ";\n"
                + "  for (int y = top; top > " + lb + " && y >= " + lb + "; y -= " + ch + ") {\n"
                + "    c->by = y; reset_APOINT_Y(c);\n"
                + "    if ((double) ap_surface_density(c) > 0.0) { res = y; break; }\n  }\n";
    }

    /**
     * Looks up a named router root; a missing name stops emission with an Unsupported naming it.
     */
    private Node routerRoot(String name) {
        Node n = router.get(name);
        if (n == null) throw new Unsupported("router has no " + name);
        return n;
    }

    /**
     * Certified evaluation families. Each maps to its Mode through baseMode, which supplies the
     * sharing analysis and the hoist tables.
     */
    private enum CMode { CORNER, BLOCK, VEIN }

    /**
     * Certified memo slots per mode; source() lays them out as MF_<mode> ranges in Ctx.fv, fe and
     * fk.
     */
    private final Map<CMode, Integer> cmemoCounts = new EnumMap<>(CMode.class);
    /**
     * Prototypes and bodies of the certified scX_n helpers, kept apart from the double helpers and
     * emitted right after them.
     */
    private final StringBuilder chelperProtos = new StringBuilder(), chelpers = new StringBuilder();

    /** @see C2d */
    public C2d c2dKind;

    /** How cache_2d over a y-dependent function is handled in single-point mode. */
    public enum C2d { WALK, FLOODED }

    /**
     * Builds the OpenCL program text once and caches it.
     */
    public String source() {
        // The first call does all the work and fills the tables, the perm bytes and the counters
        // as side effects. Later calls return the cached text, so flags changed after the first
        // call have no effect.
        if (source != null) return source;
        // Must run before rootFunctions: marker() consults c2dKind when it meets a cache_2d in
        // APOINT mode, and its Unsupported message reads c2dFields and c2dPaths.
        classifyCache2d();
        // The block roots are the cell density and the aquifer barrier, emitted as bk_final and
        // bk_barrier in this order.
        List<Node> blockRoots = List.of(cellRoot, routerRoot("barrier"));
        List<Node> veinRoots = List.of(routerRoot("vein_toggle"), routerRoot("vein_ridged"), routerRoot("vein_gap"));
        List<Node> apointRoots = new ArrayList<>();
        List<String> apointNames = new ArrayList<>();
        // Either the density and upper-bound roots that surfaceWalk scans, or the single level
        // root it reads directly. The names become ap_surface_density and ap_surface_upper, or
        // ap_surface_level.
        if (surfaceTop != null) {
            apointRoots.add(routerRoot("preliminary_surface_level.density"));
            apointNames.add("surface_density");
            apointRoots.add(routerRoot("preliminary_surface_level.upper_bound"));
            apointNames.add("surface_upper");
        } else {
            apointRoots.add(routerRoot("preliminary_surface_level"));
            apointNames.add("surface_level");
        }
        // The fixed APOINT roots follow in APOINT_ROOTS order, each named by its key.
        for (String nv : APOINT_ROOTS) {
            // climate-only roots are dropped when biomes are off
            if (biomes || !CLIMATE_ONLY.contains(nv)) {
                apointRoots.add(routerRoot(nv));
                apointNames.add(nv);
            }
        }
        // One seen map across all four groups, so a flat cache reachable from several roots gets
        // exactly one slot in flats.
        Map<Node, Boolean> seen = new IdentityHashMap<>();
        for (List<Node> g : List.of(roots, blockRoots, veinRoots, apointRoots))
            for (Node r : g) collectFlats(r, seen);
        // A flat channel reading anything beyond x, z and constants sets surfacePerChunk. That
        // makes surf_at and k_terrain read the per-chunk 5x5 surfIn table for columns inside the
        // chunk's window.
        for (Node.Marker m : flats) surfacePerChunk |= !deps.of(m.child()).isXzOrConst();
        Map<Node, Boolean> seenB = new IdentityHashMap<>();
        // Sharing seenB across the corner roots is fine because the results are ORed. This runs
        // before collectHoisted, so evalChildren(CORNER) does not yet stop at hoisted nodes.
        for (Node r : roots) perChunkCorners |= readsBeardifier(r, seenB);
        // Corner hoisting lifts expensive x/z-only subtrees out of the corner roots into k_hoist,
        // which evaluates them once per cell column instead of once per corner row.
        if (hoist) {
            Map<Node, Boolean> seenH = new IdentityHashMap<>();
            for (Node r : roots) collectHoisted(r, seenH);
        }
        // Block hoisting walks only the cell density root. Its x/z-only subtrees are evaluated
        // once per block column by k_bhoist and read back in BLOCK mode.
        if (hoist) {
            Map<Node, Boolean> seenX = new IdentityHashMap<>();
            collectBlockHoisted(cellRoot, seenX);
        }
        // Root functions are emitted mode by mode. Each ev call on the way marks used noise specs,
        // registers splines and coordinate slots and adds memo helpers, and the later sections of
        // the program read all of these.
        StringBuilder rootFns = new StringBuilder(), rootProtos = new StringBuilder();
        List<Node> flatChildren = new ArrayList<>();
        for (Node.Marker m : flats) flatChildren.add(m.child());
        // Flat roots are the flat-cache children themselves; fl_i fills slot i of the flat buffer.
        rootFunctions(Mode.FLAT, "fl_", flatChildren, null, rootFns, rootProtos);
        rootFunctions(Mode.HOIST, "hz_", hoisted, null, rootFns, rootProtos);
        rootFunctions(Mode.CORNER, "cr_", roots, null, rootFns, rootProtos);
        // The names become bk_final, bk_barrier, vn_toggle, vn_ridged and vn_gap, which the
        // decision code calls.
        rootFunctions(Mode.BLOCK, "bk_", blockRoots, new String[] {"final", "barrier"}, rootFns, rootProtos);
        rootFunctions(Mode.VEIN, "vn_", veinRoots, new String[] {"toggle", "ridged", "gap"}, rootFns, rootProtos);
        rootFunctions(Mode.APOINT, "ap_", apointRoots, apointNames.toArray(String[]::new), rootFns, rootProtos);
        rootFunctions(Mode.XZBLOCK, "xb_", blockHoisted, null, rootFns, rootProtos);
        // Certified functions are built after the double ones so they use the same hoist, flat and
        // interpolation indices. They are only produced next to a double program.
        if (certify) {
            if (prec != Prec.F64) throw new IllegalStateException("certified fp32 is generated next to the double program");
            certifiedFunctions(rootFns, rootProtos);
        }
        // The assembly order puts every definition ahead of its use: prelude helpers, the
        // certified prelude, memo layout macros, Ctx, the reset functions, interpolation and beard
        // helpers, noise and spline code, prototypes, bodies, decisions and kernels.
        StringBuilder src = new StringBuilder();
        src.append(prelude());
        // The certified prelude defines the rounding bound RND, the margin SAFE, float-float
        // arithmetic and error-tracking noise pieces for the cert32 functions. It relies on GXC,
        // GYC, GZC and gmf from the prelude above.
        if (certify) src.append("""
                #define RND(w) (fabs(w) * 0x1p-23f + 0x1p-126f)
                /* safety factor applied where bounds meet decisions: the bounds' own float roundings and second-order terms */
                #define SAFE(e) ((e) * 1.0005f + 0x1p-126f)
                /* min and max carry the larger error, or only the winner's when the order is certain */
                #define MINE(x, y, ex, ey) (fabs((x) - (y)) > SAFE((ex) + (ey)) ? ((x) < (y) ? (ex) : (ey)) : fmax((ex), (ey)))
                #define MAXE(x, y, ex, ey) (fabs((x) - (y)) > SAFE((ex) + (ey)) ? ((x) > (y) ? (ex) : (ey)) : fmax((ex), (ey)))
                /* float-float (hi + lo, about 44 bits): the certified noise lattice; the products' low parts exact through fma */
                typedef float2 ff;
                ff ff_fast(float a, float b) { float s = a + b; return (ff) (s, b - (s - a)); }
                ff ff_two(float a, float b) { float s = a + b; float bb = s - a; return (ff) (s, (a - (s - bb)) + (b - bb)); }
                ff ff_add(ff a, ff b) { ff s = ff_two(a.x, b.x); return ff_fast(s.x, s.y + (a.y + b.y)); }
                ff ff_int(int i) { float h = (float) i; return (ff) (h, (float) (i - (int) h)); }
                ff ff_mulf(ff a, float b) { float p = a.x * b; return ff_fast(p, fma(a.x, b, -p) + a.y * b); }
                ff ff_mulc(ff a, float ch, float cl) { float p = a.x * ch; return ff_fast(p, fma(a.x, ch, -p) + (a.x * cl + a.y * ch)); }
                ff ff_divf(ff a, float r) { float q = a.x / r; return ff_fast(q, (fma(-q, r, a.x) + a.y) / r); }
                /* the distance of a double from its float rounding, rounded up */
                float rerr(double d, float f) { double x = fabs(d - (double) f); float y = (float) x; return (double) y < x ? nextafter(y, INFINITY) : y; }
                /* one of two values (either may be the exact one): their midpoint, within half their distance plus the larger error */
                #define HULL(a, ea, b, eb, o, eo) { float hd_ = (a) - (b); (o) = 0.5f * (a) + 0.5f * (b); (eo) = 0.5f * fabs(hd_) + fmax((ea), (eb)) + RND(hd_) + RND(o); }
                /* |d noise / d lattice coordinate| per axis: interpolated gradients (at most 1) plus smoothstep slope (1.875) times corner differences (4) */
                #define NOISE_LIP 8.5f
                float gradf_e(int h, float x, float y, float z, float ex, float ey, float ez, float* e) {
                  uint s = (uint) (h & 15) * 2u;
                  uint cx = (GXC >> s) & 3u, cy = (GYC >> s) & 3u, cz = (GZC >> s) & 3u;
                  float a = gmf(cx, x), b = gmf(cy, y), d = gmf(cz, z);
                  float t = a + b; float r = t + d;
                  *e = (cx ? ex : 0.0f) + (cy ? ey : 0.0f) + (cz ? ez : 0.0f) + RND(t) + RND(r);
                  return r;
                }
                /* smoothf (d^3 (d (6 d - 15) + 10)) with each rounding carried to the result by its sensitivity; slope at most 1.875 on [0, 1] */
                float smoothf_e(float d, float ed, float* e) {
                  float d2 = d * d; float d3 = d2 * d; float a = d * 6.0f; float b = a - 15.0f; float cc = d * b; float q = cc + 10.0f; float s = d3 * q;
                  float ad = fabs(d), ad3 = fabs(d3), aq = fabs(q);
                  *e = 1.875f * ed + (RND(a) + RND(b)) * ad3 * ad + (RND(cc) + RND(q)) * ad3 + RND(d2) * ad * aq + RND(d3) * aq + RND(s);
                  return s;
                }
                /* lerpf with t's, a's and b's errors (t in [0, 1]) */
                float lerpf_e(float t, float et, float a, float ea, float b, float eb, float* e) {
                  float d = b - a; float m = t * d; float w = a + m;
                  float at = fabs(t);
                  *e = fabs(1.0f - t) * ea + at * eb + fabs(d) * et + RND(d) * at + RND(m) + RND(w);
                  return w;
                }
                float cornersf_e(__global const uchar* p, int ix, int iy, int iz, float x, float y, float z, float ys, float ex, float ey, float ez, float eys, float* eo) {
                  int X = ix & 255, Y = iy & 255, Z = iz & 255;
                  int A = p[X], B = p[X + 1];
                  int AA = p[A + Y], AB = p[A + Y + 1], BA = p[B + Y], BB = p[B + Y + 1];
                  float x1 = x - 1.0f, y1 = y - 1.0f, z1 = z - 1.0f;
                  float ex1 = ex + RND(x1), ey1 = ey + RND(y1), ez1 = ez + RND(z1);
                  float e0, e1, e2, e3, e4, e5, e6, e7;
                  float d0 = gradf_e(p[AA + Z], x, y, z, ex, ey, ez, &e0);
                  float d1 = gradf_e(p[BA + Z], x1, y, z, ex1, ey, ez, &e1);
                  float d2 = gradf_e(p[AB + Z], x, y1, z, ex, ey1, ez, &e2);
                  float d3 = gradf_e(p[BB + Z], x1, y1, z, ex1, ey1, ez, &e3);
                  float d4 = gradf_e(p[AA + Z + 1], x, y, z1, ex, ey, ez1, &e4);
                  float d5 = gradf_e(p[BA + Z + 1], x1, y, z1, ex1, ey, ez1, &e5);
                  float d6 = gradf_e(p[AB + Z + 1], x, y1, z1, ex, ey1, ez1, &e6);
                  float d7 = gradf_e(p[BB + Z + 1], x1, y1, z1, ex1, ey1, ez1, &e7);
                  float esx, esy, esz;
                  float sx = smoothf_e(x, ex, &esx), sy = smoothf_e(ys, eys, &esy), sz = smoothf_e(z, ez, &esz);
                  float el0, el1, el2, el3, ek0, ek1;
                  float l0 = lerpf_e(sx, esx, d0, e0, d1, e1, &el0), l1 = lerpf_e(sx, esx, d2, e2, d3, e3, &el1);
                  float l2 = lerpf_e(sx, esx, d4, e4, d5, e5, &el2), l3 = lerpf_e(sx, esx, d6, e6, d7, e7, &el3);
                  float k0 = lerpf_e(sy, esy, l0, el0, l1, el1, &ek0), k1 = lerpf_e(sy, esy, l2, el2, l3, el3, &ek1);
                  return lerpf_e(sz, esz, k0, ek0, k1, ek1, eo);
                }
                /* a / (rh + rl): the quotient's residual exact through fma, the low parts' terms in float */
                ff ff_divc(ff a, float rh, float rl) { float q = a.x / rh; float r = fma(-q, rh, a.x); r = (r + a.y) - q * rl; return ff_fast(q, r / rh); }
                /* a times a power of two (exact) */
                ff ff_scale(ff a, float p2) { return (ff) (a.x * p2, a.y * p2); }
                """);
        // Gives each mode a consecutive memo range. With FLAT 3 slots, HOIST 0 and CORNER 5,
        // MB_FLAT is 0, MB_HOIST 3 and MB_CORNER 3, and reset_CORNER clears slots 3 to 7.
        int base = 0;
        StringBuilder resets = new StringBuilder();
        for (Mode mode : Mode.values()) {
            int n = memoCounts.getOrDefault(mode, 0);
            src.append("#define MB_").append(mode.name()).append(' ').append(base).append('\n');
            resets.append("void reset_").append(mode.name()).append("(Ctx* c) { for (int i = ").append(base)
                    .append("; i < ").append(base + n).append("; i++) c->mk[i] = 0; }\n");
            base += n;
            // reset_APOINT_Y clears only the APOINT slots whose apointXz flag is false, so values
            // depending on x and z alone survive a change of c->by. apointXz has one entry per
            // APOINT slot, in slot order.
            if (mode == Mode.APOINT) {
                // clears only the APOINT slots not flagged in apointXz
                StringBuilder ry = new StringBuilder("void reset_APOINT_Y(Ctx* c) {");
                for (int i = 0; i < apointXz.size(); i++)
                    if (!apointXz.get(i)) ry.append(" c->mk[").append(base - n + i).append("] = 0;");
                resets.append(ry).append(" }\n");
            }
        }
        // At least one entry each, so the Ctx arrays mv, mk and cv are never zero-sized.
        final int NB = Math.max(1, base), NC = Math.max(1, coordIndex.size());
        src.append("#define NM ").append(NB).append("\n#define NCV ").append(NC).append("\n");
        int fbase = 0;
        // reset32 clears the uncertainty bits and, with certify, every certified memo flag;
        // certified kernels call it after ctxInit.
        StringBuilder reset32 = new StringBuilder("void reset32(Ctx* c) { c->unc = 0;");
        if (certify) {
            // Certified memo ranges, laid out the same way as the double ones.
            for (CMode m : CMode.values()) {
                int n = cmemoCounts.getOrDefault(m, 0);
                src.append("#define MF_").append(m.name()).append(' ').append(fbase).append('\n');
                fbase += n;
            }
            reset32.append(" for (int i = 0; i < ").append(fbase).append("; i++) c->fk[i] = 0;");
            src.append("#define NF ").append(Math.max(1, fbase)).append("\n");
        }
        reset32.append(" }\n");
        // Per-work-item context: the block position, the chunk's quart window origin (cqx0, cqz0),
        // the constant tables, the flat, hoist and corner buffers with their strides, the cell
        // offsets dx/dy/dz, memo values and flags, spline coordinates cv, and the beard piece
        // lists.
        src.append("""
                typedef struct {
                  int bx, by, bz;
                  int cqx0, cqz0;
                  __global const uchar* pm;
                  __global const double* od; __global const int* oi; __global const float* of;
                  __global const R* flat; int qx0, qz0, nqz, fstride;
                  __global const R* hz; int hbase;
                  __global const R* bh; int bhbase;
                  __global const R* cr; int cbase, rstride, csx, csz;
                  R dx, dy, dz;
                  R mv[NM]; uchar mk[NM];
                  float cv[NCV];
                  __global const int* bp; int bps, bpn; __global const int* bj; int bjs, bjn; __global const float* bk;
                  __global const int* ek; int epn; int ovr;
                """);
        // Certified memo values, errors and flags, spline coordinate errors, the uncertainty bits
        // unc, and the float corners with their error buffer.
        if (certify) src.append("""
                  float fv[NF]; float fe[NF]; uchar fk[NF]; float ce[NCV]; int unc; __global const float* cr32; __global const float* cre32;
                """);
        // c2h and c2v record whether the floodedness cache_2d was evaluated and with what value,
        // for the conflict check in k_status.
        if (c2dKind == C2d.FLOODED) src.append("""
                  int c2h; R c2v;
                """);
        src.append("} Ctx;\n");
        // The reset functions follow the struct because they take a Ctx*.
        src.append(resets);
        if (certify) src.append(reset32);
        // lerp3c interpolates the eight corners of the current cell: p[0] is the low corner, +1
        // the next corner row up in y, +csx the next column in x and +csz the next in z. lerpvc
        // makes the same read lerping y first, then x, then z.
        src.append("""
                R lerp3c(Ctx* c, int r) {
                  __global const R* p = c->cr + c->cbase + r * c->rstride;
                  return lerp3(c->dx, c->dy, c->dz, p[0], p[c->csx], p[1], p[c->csx + 1], p[c->csz], p[c->csx + c->csz], p[c->csz + 1], p[c->csx + c->csz + 1]);
                }
                /* an interpolator read outside the cell fill: NoiseInterpolator.updateForY, updateForX, updateForZ */
                R lerpvc(Ctx* c, int r) {
                  __global const R* p = c->cr + c->cbase + r * c->rstride;
                  R xz00 = lerpR(c->dy, p[0], p[1]);
                  R xz10 = lerpR(c->dy, p[c->csx], p[c->csx + 1]);
                  R xz01 = lerpR(c->dy, p[c->csz], p[c->csz + 1]);
                  R xz11 = lerpR(c->dy, p[c->csx + c->csz], p[c->csx + c->csz + 1]);
                  R z0 = lerpR(c->dx, xz00, xz10);
                  R z1 = lerpR(c->dx, xz01, xz11);
                  return lerpR(c->dz, z0, z1);
                }
                """);
        // Certified corner reads. Each float corner carries its error in cre32, and a negative
        // entry means the corner itself was uncertain; cerr8 then sets bit 512 with the corner's
        // own reason bits and returns the largest error.
        if (certify) src.append("""
                /* the cell fill's lerp3 over float corners: a convex combination (the weights exact), so the corners' errors interpolated with
                   the same weights, plus the lerps' roundings (the error lerps' own roundings are within SAFE's margin) */
                float lerpr(float t, float a, float b, float* r) { float d = b - a; float m = t * d; float w = a + m; *r += RND(d) * fabs(t) + RND(m) + RND(w); return w; }
                float cerr8(Ctx* c, __global const float* q, float x, float y, float z, int* unc) {
                  float n = fmin(fmin(fmin(q[0], q[c->csx]), fmin(q[1], q[c->csx + 1])), fmin(fmin(q[c->csz], q[c->csx + c->csz]), fmin(q[c->csz + 1], q[c->csx + c->csz + 1])));
                  if (n < 0.0f) {
                    *unc |= 512 | (int) -n; /* an uncertain corner (and the largest reason a corner had) */
                    return fmax(fmax(fmax(q[0], q[c->csx]), fmax(q[1], q[c->csx + 1])), fmax(fmax(q[c->csz], q[c->csx + c->csz]), fmax(q[c->csz + 1], q[c->csx + c->csz + 1])));
                  }
                  float a = q[0] + x * (q[c->csx] - q[0]), b = q[1] + x * (q[c->csx + 1] - q[1]);
                  float a2 = q[c->csz] + x * (q[c->csx + c->csz] - q[c->csz]), b2 = q[c->csz + 1] + x * (q[c->csx + c->csz + 1] - q[c->csz + 1]);
                  float k0 = a + y * (b - a), k1 = a2 + y * (b2 - a2);
                  return k0 + z * (k1 - k0);
                }
                float lerp3c32(Ctx* c, int ri, float* e) {
                  __global const float* p = c->cr32 + c->cbase + ri * c->rstride;
                  __global const float* q = c->cre32 + c->cbase + ri * c->rstride;
                  float x = (float) c->dx, y = (float) c->dy, z = (float) c->dz;
                  float r = 0.0f;
                  float a = lerpr(x, p[0], p[c->csx], &r), b = lerpr(x, p[1], p[c->csx + 1], &r);
                  float a2 = lerpr(x, p[c->csz], p[c->csx + c->csz], &r), b2 = lerpr(x, p[c->csz + 1], p[c->csx + c->csz + 1], &r);
                  float k0 = lerpr(y, a, b, &r), k1 = lerpr(y, a2, b2, &r);
                  float w = lerpr(z, k0, k1, &r);
                  *e = cerr8(c, q, x, y, z, &c->unc) + r;
                  return w;
                }
                float lerpvc32(Ctx* c, int ri, float* e) {
                  __global const float* p = c->cr32 + c->cbase + ri * c->rstride;
                  __global const float* q = c->cre32 + c->cbase + ri * c->rstride;
                  float x = (float) c->dx, y = (float) c->dy, z = (float) c->dz;
                  float r = 0.0f;
                  float xz00 = lerpr(y, p[0], p[1], &r);
                  float xz10 = lerpr(y, p[c->csx], p[c->csx + 1], &r);
                  float xz01 = lerpr(y, p[c->csz], p[c->csz + 1], &r);
                  float xz11 = lerpr(y, p[c->csx + c->csz], p[c->csx + c->csz + 1], &r);
                  float z0 = lerpr(x, xz00, xz10, &r), z1 = lerpr(x, xz01, xz11, &r);
                  float w = lerpr(z, z0, z1, &r);
                  *e = cerr8(c, q, x, y, z, &c->unc) + r;
                  return w;
                }
                """);
        // Shared math for the beard: bury and beard_c give one piece's contribution and enh_factor
        // reads an extra adaptation table. beard() sums the pieces in c->bp (eight ints each), the
        // junctions in c->bj (three ints each) and the extra pieces after them, and sets c->ovr
        // when an extra piece with a nonzero override flag adds a nonzero value.
        src.append("""
                double bury(double a, double b, double cz) { double d = sqrt(a * a + b * b + cz * cz); return jclampedMap(d, 0.0, 6.0, 1.0, 0.0); }
                double fast_inv_sqrt(double n) { double d0 = 0.5 * n; long i = as_long(n); i = 6910469410427058090L - (i >> 1); double x = as_double(i); return x * (1.5 - d0 * x * x); }
                /* EnhancedTerrainAdaptation.computeDensityFactor of YUNG's API (t[7] == 0) and Integrated API, over the batch's adaptation table */
                double enh_factor(__global const int* ek, __global const int* t, int dx, int dy, int dz, int yRel) {
                  int size = t[0]; int rad = size / 2;
                  int i = dx + rad, j = dy + rad, k = dz + rad;
                  if (!(i >= 0 && i < size && j >= 0 && j < size && k >= 0 && k < size)) return 0.0;
                  float kv = as_float(ek[t[1] + (k * size * size + i * size + j)]);
                  double d0 = (double) yRel + 0.5;
                  double d1 = (double) dx * (double) dx + d0 * d0 + (double) dz * (double) dz;
                  if (t[7] == 0) {
                    double d2 = fabs((d0 * fast_inv_sqrt(d1 / 2.0)) / 2.0);
                    int mod = d0 > 0.0 ? t[2] : t[3];
                    return (d2 * (double) kv) * (double) mod;
                  }
                  double d2 = ((-d0) * fast_inv_sqrt(d1 / 2.0)) / 2.0;
                  if (d2 > 0.0 && !t[5]) return 0.0;
                  if (d2 < 0.0 && !t[4]) return 0.0;
                  return d2 * (double) kv;
                }
                double beard_c(__global const float* bk, int a, int b, int cz, int l1) {
                  int i = a + 12, j = b + 12, k = cz + 12;
                  if (i >= 0 && i < 24 && j >= 0 && j < 24 && k >= 0 && k < 24) {
                    double d0 = (double) l1 + 0.5;
                    double d1 = (double) a * (double) a + d0 * d0 + (double) cz * (double) cz;
                    double d2 = -d0 * fast_inv_sqrt(d1 / 2.0) / 2.0;
                    return d2 * (double) bk[k * 576 + i * 24 + j];
                  }
                  return 0.0;
                }
                NI double beard(Ctx* c) {
                  int x = c->bx, y = c->by, z = c->bz;
                  double d0 = 0.0;
                  for (int p = c->bps; p < c->bps + c->bpn; p++) {
                    __global const int* r = c->bp + p * 8;
                    int i1 = max(0, max(r[0] - x, x - r[3]));
                    int j1 = max(0, max(r[2] - z, z - r[5]));
                    int k1 = r[1] + r[7];
                    int l1 = y - k1;
                    int adj = r[6];
                    int i2 = adj == 0 ? 0 : (adj == 1 || adj == 2) ? l1 : adj == 3 ? max(0, max(k1 - y, y - r[4])) : max(0, max(r[1] - y, y - r[4]));
                    double v;
                    if (adj == 0) v = 0.0;
                    else if (adj == 1) v = bury((double) i1, (double) i2 / 2.0, (double) j1);
                    else if (adj == 2 || adj == 3) v = beard_c(c->bk, i1, i2, j1, l1) * 0.8;
                    else v = bury((double) i1 / 2.0, (double) i2 / 2.0, (double) j1 / 2.0) * 0.8;
                    d0 += v;
                  }
                  for (int q = c->bjs; q < c->bjs + c->bjn; q++) {
                    __global const int* r = c->bj + q * 3;
                    int j2 = x - r[0], k2 = y - r[1], l2 = z - r[2];
                    d0 += beard_c(c->bk, j2, k2, l2, k2) * 0.4;
                  }
                  /* other mods' pieces and junctions after the vanilla pieces (beardifier.EnhancedBeard): their adaptation's kernel, scaled as
                     vanilla's beard, YUNG's API with its top and bottom actions, Integrated API with its carve/beard switches and direction */
                  for (int p = c->bps + c->bpn; p < c->bps + c->bpn + c->epn; p++) {
                    __global const int* r = c->bp + p * 8;
                    int a = r[6];
                    if (a < 0) continue;
                    __global const int* t = c->ek + a * 10;
                    int inv = r[7] & 2;
                    double v;
                    if (r[7] & 1) {
                      int j2 = x - r[0], k2 = inv ? r[1] - y : y - r[1], l2 = z - r[2];
                      v = enh_factor(c->ek, t, j2, k2, l2, k2) * 0.4;
                    } else {
                      int i1 = max(0, max(r[0] - x, x - r[3]));
                      int j1 = max(0, max(r[1] - y, y - r[4]));
                      int k1 = max(0, max(r[2] - z, z - r[5]));
                      int yRel = inv ? r[4] - y : y - r[1];
                      v = enh_factor(c->ek, t, i1, j1, k1, yRel) * 0.8;
                    }
                    d0 += v;
                    if (v != 0.0 && t[8] != 0) c->ovr = 1;
                  }
                  return d0;
                }
                """);
        // Noise code comes after the root functions because emitting the roots decided which specs
        // are used. With tables on, this call also lays out oi, od and of.
        src.append(noiseFunctions());
        if (certify) src.append(certifiedNoiseFunctions());
        // Spline code needs every spline registered, which the root functions did while emitting.
        src.append(splineFunctions());
        if (certify) src.append(certifiedSplineFunctions());
        // All prototypes precede all bodies, so helpers of any mode may call one another
        // regardless of emission order.
        src.append(helperProtos);
        src.append(chelperProtos);
        src.append(rootProtos);
        src.append(helpers);
        src.append(chelpers);
        src.append(rootFns);
        // The decision code calls bk_barrier, the vn_ and ap_ roots and the helpers declared
        // above.
        src.append(decisionCode());
        if (certify) src.append(certifiedDecisionCode());
        src.append(kernels());
        if (certify) src.append(certifiedKernels());
        // extra receives this emitter after the kernels are written, so it can read the tables and
        // counts.
        if (extra != null) src.append(extra.apply(this));
        // Extern placeholders may appear anywhere in the text, so they are resolved last; this
        // also appends the extern constants to oi and of.
        source = resolveExterns(src.toString());
        return source;
    }

    /**
     * The nine leading parameters most kernels share, in this order: the permutation bytes, the
     * three constant tables, the flat buffer, the flat grid origin qx0/qz0 and its size nqx × nqz.
     */
    public String commonArgs() {
        return "__global const uchar* pm, __global const double* od, __global const int* oi, __global const float* of, __global const R* flat, int qx0, int qz0, int nqx, int nqz";
    }

    /**
     * ctxInit first clears every mode's memo flags, then the arguments are copied into the
     * context. fstride is the size of one flat slot, nqx * nqz values.
     */
    public String commonInit() {
        return ctxInit()
                + "  c->pm = pm; c->od = od; c->oi = oi; c->of = of; c->flat = flat; c->qx0 = qx0; c->qz0 = qz0; c->nqz = nqz; c->fstride = nqx * nqz;\n";
    }

    /** Builds the source if needed and returns the permutation table bytes written while emitting it. */
    public byte[] permTable() {
        // The bytes exist only after emission has called permOf for each octave, so this forces
        // source() first.
        source();
        return perm.toByteArray();
    }

    /**
     * Number of k_hoist outputs per cell column; when it is zero, the kernels still use a stride
     * of 1.
     */
    public int hoistCount() {
        return hoisted.size();
    }

    /** Emits one non-inlined function per root of the group, plus its prototype. */
    private void rootFunctions(Mode mode, String prefix, List<Node> group, String[] names, StringBuilder out,
            StringBuilder protos) {
        // One Fn per mode. Its shared set covers the whole group, so a node used by two roots of
        // the same mode becomes one memoised helper.
        Fn fn = new Fn(mode, group);
        fns.put(mode, fn);
        for (int i = 0; i < group.size(); i++) {
            String name = prefix + (names == null ? Integer.toString(i) : names[i]);
            // Temporaries restart at t0 in each root function, since names only need to be unique
            // inside one C function.
            fn.tmp = 0;
            StringBuilder body = new StringBuilder();
            String v = fn.ev(group.get(i), body);
            protos.append("R ").append(name).append("(Ctx* c);\n");
            // Root functions stay out of line (NI) and return R. Their prototypes let any kernel
            // or decision helper call them before their bodies.
            out.append("NI R ").append(name).append("(Ctx* c) {\n").append(body).append("  return ").append(v)
                    .append(";\n}\n");
        }
    }

    /**
     * Collect every root's FlatCache slots, depth-first and deduplicated by identity. Nested slots are
     * indexed before the slot that contains them.
     */
    private void collectFlats(Node n, Map<Node, Boolean> seen) {
        // Identity seen map: each node is visited once even when many parents share it.
        if (seen.put(n, Boolean.TRUE) != null) return;
        // The child is walked first, so a flat cache nested inside another gets the lower slot
        // number.
        if (n instanceof Node.Marker m && m.type() == Node.MarkerType.FLAT_CACHE) {
            collectFlats(m.child(), seen);
            if (!flatIndex.containsKey(m)) {
                flatIndex.put(m, flats.size());
                flats.add(m);
            }
            return;
        }
        // Any other node recurses through all its tree children.
        for (Node c : RefCount.children(n)) collectFlats(c, seen);
    }

    /** True when the reachable CORNER subtree reads a Beardifier node. */
    private boolean readsBeardifier(Node n, Map<Node, Boolean> seen) {
        // A node already seen contributes false. The caller ORs the results over the roots, so the
        // true from a node's first visit is not lost.
        if (seen.put(n, Boolean.TRUE) != null) return false;
        if (n instanceof Node.Beardifier) return true;
        boolean any = false;
        // Uses the CORNER descent rules, so nothing below a flat cache, which that mode reads from
        // the flat buffer, is searched.
        for (Node c : evalChildren(Mode.CORNER, n)) any |= readsBeardifier(c, seen);
        return any;
    }

    private void collectBlockHoisted(Node n, Map<Node, Boolean> seen) {
        // Constants and nodes already seen end the walk.
        if (seen.put(n, Boolean.TRUE) != null || n instanceof Node.Const) return;
        // Flat caches and interpolated values are buffer reads in BLOCK mode, so nothing below
        // them is hoisted.
        if (n instanceof Node.Marker m && (m.type() == Node.MarkerType.FLAT_CACHE
                || m.type() == Node.MarkerType.INTERPOLATED)) return;
        // The first node on each path that is x/z-only and expensive is hoisted whole and its
        // children are not searched, so only maximal subtrees are listed.
        if (deps.of(n) == CoordDeps.Dep.XZ && isExpensive(n)) {
            if (!blockHoistIndex.containsKey(n)) {
                blockHoistIndex.put(n, blockHoisted.size());
                blockHoisted.add(n);
            }
            return;
        }
        for (Node c : RefCount.children(n)) collectBlockHoisted(c, seen);
    }

    private void collectHoisted(Node n, Map<Node, Boolean> seen) {
        // Same walk as collectBlockHoisted, applied to the corner roots, but interpolated markers
        // are looked through because CORNER mode evaluates their child.
        if (seen.put(n, Boolean.TRUE) != null) return;
        if (n instanceof Node.Const) return;                       // constants inline as literals
        if (n instanceof Node.Marker m && m.type() == Node.MarkerType.FLAT_CACHE) return;
        if (deps.of(n) == CoordDeps.Dep.XZ && isExpensive(n)) {
            if (!hoistIndex.containsKey(n)) {
                hoistIndex.put(n, hoisted.size());
                hoisted.add(n);
            }
            // Stopping here keeps nested subtrees from getting their own k_hoist slots.
            return;                                                // maximal: don't descend into a hoisted subtree
        }
        for (Node c : RefCount.children(n)) collectHoisted(c, seen);
    }

    /**
     * A node is expensive when it, or anything below it, samples noise, a spline, blended noise,
     * end islands or a weird sampler. Flat caches count as cheap reads and stop the search.
     * Results are cached by identity.
     */
    private boolean isExpensive(Node n) {
        Boolean b = expensive.get(n);
        if (b != null) return b;
        boolean r = switch (n) {
            case Node.Noise ignored -> true;
            case Node.ShiftedNoise ignored -> true;
            case Node.ShiftA ignored -> true;
            case Node.ShiftB ignored -> true;
            case Node.Shift ignored -> true;
            case Node.Weird ignored -> true;
            case Node.Spline ignored -> true;
            case Node.Blended ignored -> true;
            case Node.NoiseAt ignored -> true;
            case Node.EndIslands ignored -> true;
            // A flat cache is false even over an expensive child because every mode other than
            // FLAT and APOINT reads it from the flat buffer.
            case Node.Marker m when m.type() == Node.MarkerType.FLAT_CACHE -> false;
            // Arithmetic and other wrappers are expensive only when some child is.
            default -> {
                boolean any = false;
                for (Node c : RefCount.children(n)) any |= isExpensive(c);
                yield any;
            }
        };
        expensive.put(n, r);
        return r;
    }

    /**
     * The tree children one evaluation step touches in {@code mode}; cached and hoisted nodes stop
     * the descent.
     */
    private List<Node> evalChildren(Mode mode, Node n) {
        // Per-mode descent: flat caches are evaluated only in FLAT and APOINT, interpolated values
        // are buffer reads in BLOCK, VEIN and XZBLOCK, and every other marker is transparent.
        if (n instanceof Node.Marker m) {
            return switch (m.type()) {
                case FLAT_CACHE -> (mode == Mode.FLAT || mode == Mode.APOINT) ? List.of(m.child()) : List.of();
                case INTERPOLATED ->
                        (mode == Mode.BLOCK || mode == Mode.VEIN || mode == Mode.XZBLOCK) ? List.of() : List.of(m.child());
                default -> List.of(m.child());
            };
        }
        // Hoisted nodes are buffer reads in BLOCK and CORNER, so their insides do not count toward
        // sharing.
        if (mode == Mode.BLOCK && blockHoistIndex.containsKey(n)) return List.of();
        if (mode == Mode.CORNER && hoistIndex.containsKey(n)) return List.of();
        return RefCount.children(n);
    }

    /**
     * A node is shared when it is reached more than once across all of the group's roots.
     * Constants become literals and never turn into helpers.
     */
    private Set<Node> shared(Mode mode, List<Node> fnRoots) {
        Map<Node, Integer> counts = new IdentityHashMap<>();
        for (Node r : fnRoots) count(mode, r, counts);
        Set<Node> out = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Map.Entry<Node, Integer> e : counts.entrySet())
            if (e.getValue() > 1 && !(e.getKey() instanceof Node.Const)) out.add(e.getKey());
        return out;
    }

    /**
     * Counts every edge into n but recurses only on the first visit, so the count is the number of
     * references from distinct parent nodes. A node under two parents counts 2 even when each
     * parent is itself reached many times.
     */
    private void count(Mode mode, Node n, Map<Node, Integer> counts) {
        Integer c = counts.get(n);
        counts.put(n, c == null ? 1 : c + 1);
        if (c != null) return;
        for (Node ch : evalChildren(mode, n)) count(mode, ch, counts);
    }

    /**
     * Context initialization shared by every kernel: declares the private context and calls every
     * mode's {@code reset_<mode>}.
     */
    private String ctxInit() {
        // Each kernel declares its context on the private stack and clears every mode's memo flags
        // before any evaluation.
        StringBuilder sb = new StringBuilder("  Ctx cs; Ctx* c = &cs;\n");
        for (Mode m : Mode.values()) sb.append("  reset_").append(m.name()).append("(c);\n");
        return sb.toString();
    }

    /**
     * Emits the OpenCL kernel source text.
     */
    private String kernels() {
        StringBuilder k = new StringBuilder();
        // per cells cover the 16 blocks of a chunk (4 with cellWidth 4). pc = (per + 1)² corner
        // columns include the far edge shared with the next chunk, 25 for cellWidth 4.
        int cw = cellWidth, per = 16 / cw, pc = (per + 1) * (per + 1);
        // Strides are at least 1, so an empty hoist list still gives valid buffer indexing.
        int nh = Math.max(1, hoisted.size()), nb = Math.max(1, blockHoisted.size()), h = height;

        /* ---- k_flat: fill every flat slot over the quart grid, nqx*nqz values per slot. ---- */
        k.append("__kernel void k_flat(")
                .append(commonArgs()).append(") {\n");
        // One work item per quart column of the flat grid. Quart q maps to block q << 2, and each
        // slot's values are stored slot-major, nqx × nqz per slot.
        k.append("  int g = get_global_id(0); if (g >= nqx * nqz) return;\n")
                .append(commonInit());
        k.append("  c->bx = (qx0 + g / nqz) << 2; c->by = 0; c->bz = (qz0 + g % nqz) << 2;\n");
        k.append("  __global R* out = (__global R*) flat;\n");
        for (int i = 0; i < flats.size(); i++)
            k.append("  out[").append(i).append(" * nqx * nqz + g] = fl_").append(i).append("(c);\n");
        k.append("}\n");

        /* ---- k_hoist: evaluate the XZ-dep helpers once per cell column. ---- */
        k.append("__kernel void k_hoist(")
                .append(commonArgs())
                .append(", __global R* hz, int bx0, int bz0, int ncx, int ncz) {\n");
        // One work item per cell column of the region, ncx × ncz columns spaced cellWidth apart,
        // each writing nh consecutive values.
        k.append("  int g = get_global_id(0); if (g >= ncx * ncz) return;\n")
                .append(commonInit());
        k.append("  c->bx = bx0 + (g / ncz) * ").append(cw).append("; c->by = 0; c->bz = bz0 + (g % ncz) * ").append(cw).append(";\n");
        for (int i = 0; i < hoisted.size(); i++)
            k.append("  hz[g * ").append(nh).append(" + ").append(i).append("] = hz_").append(i).append("(c);\n");
        k.append("}\n");

        /* ---- k_corner: one work-item per (column, cell-Y) corner, reading the hoisted values. ---- */
        int fp64Start = k.length();
        // Region-wide corner evaluation: one work item per cell column and corner row, writing
        // root i's values to slice i of the corners buffer.
        k.append("__kernel void k_corner(")
                .append(commonArgs())
                .append(", __global const R* hz, __global R* corners, int bx0, int bz0, int ncx, int ncz, int ncy) {\n");
        k.append("  int g = get_global_id(0); if (g >= ncx * ncz * ncy) return;\n");
        // g = col * ncy + cy, so the corner rows of one column are adjacent; the block kernels
        // address them with the same layout.
        k.append("  int col = g / ncy; int cy = g % ncy;\n")
                .append(commonInit());
        // This kernel has no beard lists, so the counts are zeroed and beard() adds nothing.
        k.append("  c->bps = 0; c->bpn = 0; c->bjs = 0; c->bjn = 0; c->epn = 0; c->ovr = 0;\n");
        k.append("  c->hz = hz; c->hbase = col * ").append(nh).append(";\n");
        // Corner row cy sits at block y (cy + cellNoiseMinY) * cellHeight; with the values traced
        // at cellNoiseMinY, row 0 is y -64.
        k.append("  c->bx = bx0 + (col / ncz) * ").append(cw).append("; c->bz = bz0 + (col % ncz) * ").append(cw)
                .append("; c->by = (cy + ").append(cellNoiseMinY).append(") * ").append(cellHeight).append(";\n");
        // A corner root that reads the beard depends on the chunk's structure pieces. This kernel
        // then writes nothing, and k_corner_pc fills per-chunk corners instead.
        if (!perChunkCorners)
            for (int i = 0; i < roots.size(); i++)
                k.append("  corners[").append(i).append(" * ncx * ncz * ncy + g] = cr_").append(i).append("(c);\n");
        k.append("}\n");

        /* Certification builds drop k_corner. */
        boolean fp64Corner = !certify;
        // The certified build uses k_corner32 in place of k_corner, so the text written since
        // fp64Start is dropped.
        if (!fp64Corner) k.setLength(fp64Start);

        /* ---- k_bhoist: XZ-dep helpers once per block column. ---- */
        k.append("__kernel void k_bhoist(")
                .append(commonArgs())
                .append(", __global R* bh, int bx0, int bz0, int nbx, int nbz) {\n");
        // One work item per block column of the region, nbx × nbz, each writing nb values.
        k.append("  int g = get_global_id(0); if (g >= nbx * nbz) return;\n")
                .append(commonInit());
        k.append("  c->bx = bx0 + g / nbz; c->by = 0; c->bz = bz0 + g % nbz;\n");
        for (int i = 0; i < blockHoisted.size(); i++)
            k.append("  bh[g * ").append(nb).append(" + ").append(i).append("] = xb_").append(i).append("(c);\n");
        k.append("}\n");

        /* ---- k_surface: one work-item per (quartX, quartZ) surface column. ---- */
        k.append("__kernel void k_surface(")
                .append(commonArgs())
                .append(", __global int* surf, int sqx0, int sqz0, int nsx, int nsz) {\n");
        // One work item per quart column of the surface grid, writing that column's preliminary
        // surface height to surf[g].
        k.append("  int g = get_global_id(0); if (g >= nsx * nsz) return;\n")
                .append(commonInit());
        // With cqx0 and cqz0 this large, (bx >> 2) - cqx0 is negative for any block, so the 5x5
        // window test in APOINT flat-cache reads never passes and the child is evaluated instead.
        k.append("  c->cqx0 = 0x40000000; c->cqz0 = 0x40000000;\n");
        k.append("  c->bx = (sqx0 + g / nsz) << 2; c->bz = (sqz0 + g % nsz) << 2;\n");
        k.append(surfaceWalk());
        k.append("  surf[g] = res;\n}\n");

        /* ---- k_surface_in: the 5x5 surface columns of each chunk, one work-item per column. ---- */
        k.append("__kernel void k_surface_in(")
                .append(commonArgs())
                .append(", __global int* surfIn, int cx0, int cz0, int hchunks, int nchunks) {\n");
        // 25 work items per chunk: the 5x5 quart columns starting at the chunk's first quart, for
        // surfaces that must be evaluated per chunk.
        k.append("  int g = get_global_id(0); if (g >= nchunks * 25) return;\n")
                .append(commonInit());
        // Chunk b of the batch lies at (cx0 + b / hchunks, cz0 + b % hchunks); column 12 maps to
        // quart offsets (2, 2).
        k.append("  int b = g / 25; int col = g % 25; int bcx = cx0 + b / hchunks; int bcz = cz0 + b % hchunks;\n");
        // The chunk's quart window, used by APOINT flat reads and surf_at.
        k.append("  c->cqx0 = bcx * 4; c->cqz0 = bcz * 4;\n");
        k.append("  c->bx = (bcx * 4 + col / 5) << 2; c->bz = (bcz * 4 + col % 5) << 2;\n");
        k.append(surfaceWalk());
        k.append("  surfIn[g] = res;\n}\n");

        /* ---- k_status: one work-item per fluid cell of each chunk; writes the cell's position,
           level and type. With c2dKind == FLOODED it also flags cells whose column yields a
           conflicting value at another grid Y. */
        k.append("__kernel void k_status(")
                .append(commonArgs())
                .append(", __global const int* surf, __global const int* surfIn, int sqx0, int sqz0, int nsz, __global int* cells, int cx0, int cz0, int hchunks, int nchunks, ulong aqLo, ulong aqHi")
                .append(c2dKind == C2d.FLOODED ? ", __global int* c2" : "")
                .append(") {\n");
        // One work item per fluid cell of each chunk: picks the cell's random point and computes
        // its fluid level and type.
        k.append("  int g = get_global_id(0); if (g >= nchunks * ").append(cellsPerChunk).append(") return;\n")
                .append(commonInit());
        k.append("  int b = g / ").append(cellsPerChunk).append("; int ci = g % ").append(cellsPerChunk).append(";\n");
        k.append("  int bcx = cx0 + b / hchunks; int bcz = cz0 + b % hchunks;\n");
        k.append("  c->cqx0 = bcx * 4; c->cqz0 = bcz * 4;\n");
        // ci decodes with x fastest, then z, then grid row; ci 10 gives ii 1, kk 0, jj 1.
        k.append("  int ii = ci % 3; int t = ci / 3; int kk = t % 3; int jj = t / 3;\n");
        k.append("  int gx = bcx - 1 + ii; int gy = ").append(minGridY)
                .append(" + jj; int gz = bcz - 1 + kk;\n");
        // The random source is seeded from the cell's grid position and the aquifer seed. It then
        // draws x in 0..9, y in 0..8 and z in 0..9 inside the 16 × 12 × 16 cell, in that order.
        k.append("  Xo r = xo_at(aqLo, aqHi, gx, gy, gz);\n");
        k.append("  int lx = gx * 16 + xo_nextInt(&r, 10); int ly = gy * 12 + xo_nextInt(&r, 9); int lz = gz * 16 + xo_nextInt(&r, 10);\n");
        // Cleared before compute_fluid so that c2h reports only a cache_2d evaluation made for
        // this cell.
        if (c2dKind == C2d.FLOODED) k.append("  c->c2h = 0;\n");
        k.append("  FS s = compute_fluid(c, lx, ly, lz, surf, surfIn, b, sqx0, sqz0, nsz);\n");
        // Each cell takes five ints: its position, then its level and type.
        k.append("  __global int* cell = cells + b * ").append(cellInts()).append(" + ci * 5;\n");
        k.append("  cell[0] = lx; cell[1] = ly; cell[2] = lz; cell[3] = s.level; cell[4] = s.type;\n");
        // One work item per chunk writes the skip-sampling height into the SKIP_AT slot after the
        // cells.
        k.append("  if (ci == 0) cells[b * ").append(cellInts())
                .append(" + SKIP_AT] = skip_sampling(c, surf, surfIn, b, sqx0, sqz0, nsz, bcx, bcz);\n");
        // For the other grid rows of this column whose random point lands on the same x and z, the
        // fluid is recomputed and the recorded cache_2d value is compared with this cell's bit for
        // bit through as_long. Any difference sets conflict.
        if (c2dKind == C2d.FLOODED) {
            k.append("  int conflict = 0;\n");
            k.append("  if (c->c2h) {\n    long v0 = as_long((double) c->c2v);\n");
            k.append("    for (int j2 = 0; j2 < ").append(cellsY).append(" && !conflict; j2++) {\n");
            k.append("      if (j2 == jj) continue;\n");
            k.append("      int gy2 = ").append(minGridY).append(" + j2;\n");
            k.append("      Xo r2 = xo_at(aqLo, aqHi, gx, gy2, gz);\n");
            k.append("      int lx2 = gx * 16 + xo_nextInt(&r2, 10); int ly2 = gy2 * 12 + xo_nextInt(&r2, 9); int lz2 = gz * 16 + xo_nextInt(&r2, 10);\n");
            // Rows whose point lies at another x or z are skipped.
            k.append("      if (lx2 != lx || lz2 != lz) continue;\n");
            k.append("      c->c2h = 0;\n      (void) compute_fluid(c, lx2, ly2, lz2, surf, surfIn, b, sqx0, sqz0, nsz);\n");
            // The compare is on the bits, so 0.0 and -0.0 count as different values.
            k.append("      if (c->c2h && as_long((double) c->c2v) != v0) conflict = 1;\n    }\n  }\n");
            k.append("  c2[g] = conflict;\n");
        }
        k.append("}\n");
        /* OR-reduce the k_status conflict flags per chunk. */
        if (c2dKind == C2d.FLOODED) {
            // OR-reduces the conflict flags of each chunk's cellsPerChunk cells into one flag per
            // chunk.
            k.append("__kernel void k_c2flags(__global const int* c2, __global int* flags, int nchunks) {\n");
            k.append("  int g = get_global_id(0); if (g >= nchunks) return;\n  int f = 0;\n");
            k.append("  for (int i = 0; i < ").append(cellsPerChunk).append("; i++) f |= c2[g * ").append(cellsPerChunk).append(" + i];\n");
            k.append("  flags[g] = f;\n}\n");
        }

        /* Optional probe kernel, compiled only when GA2_NONCE is defined: writes GA2_NONCE * gid. */
        k.append("#ifdef GA2_NONCE\n__kernel void k_nonce(__global int* o) { o[get_global_id(0)] = GA2_NONCE * (int) get_global_id(0); }\n#endif\n");

        /* ---- k_levels: one work-item per chunk reducing its cells to the max fluid level. ---- */
        k.append("__kernel void k_levels(__global const int* cells, __global int* levels, int nchunks) {\n");
        // Highest fluid level over a chunk's cells (field 3 of each record), or INT_MIN when there
        // are none; k_block32 receives it as lmax.
        k.append("  int g = get_global_id(0); if (g >= nchunks) return;\n  int m = INT_MIN;\n");
        k.append("  for (int i = 0; i < ").append(cellsPerChunk).append("; i++) m = max(m, cells[g * ")
                .append(cellInts()).append(" + i * 5 + 3]);\n");
        k.append("  levels[g] = m;\n}\n");

        /* ---- k_terrain: one work-item per output int of each listed chunk: cell levels and packed
           offsets, the skip flag, one block bit and the surface heights. */
        int cpc = cellsPerChunk;
        // One work item per output int, terrainInts per listed chunk: the cell pairs first, then
        // 25 surface heights, the skip height and one block bit.
        k.append("__kernel void k_terrain(__global const int* lst, int n, __global const int* cells, __global const int* surf, __global const int* surfIn, int sqx0, int sqz0, int nsz, int cx0, int cz0, int hchunks, __global const uchar* blocks, __global int* out) {\n");
        k.append("  int g = get_global_id(0); if (g >= n * ").append(terrainInts()).append(") return;\n");
        k.append("  int i = g / ").append(terrainInts()).append(", k = g % ").append(terrainInts()).append("; int b = lst[i];\n");
        k.append("  int bcx = cx0 + b / hchunks, bcz = cz0 + b % hchunks;\n");
        // Even k gives cell k/2's level. Odd k packs the lava bit with the point's offsets inside
        // its grid cell at bits 8, 12 and 16: ox 5, oy 2, oz 9 in a lava cell give 1 | 5 << 8 | 2
        // << 12 | 9 << 16 = 599297.
        k.append("  if (k < ").append(2 * cpc).append(") {\n");
        k.append("    int ci = k >> 1; __global const int* c = cells + b * ").append(cellInts()).append(" + ci * 5;\n");
        k.append("    if ((k & 1) == 0) { out[g] = c[3]; } else {\n");
        k.append("      int ii = ci % 3; int t = ci / 3; int kk = t % 3; int jj = t / 3;\n");
        k.append("      int ox = c[0] - (bcx - 1 + ii) * 16, oy = c[1] - (").append(minGridY).append(" + jj) * 12, oz = c[2] - (bcz - 1 + kk) * 16;\n");
        k.append("      out[g] = (c[4] == ").append(3).append(" ? 1 : 0) | (ox << 8) | (oy << 12) | (oz << 16);\n    }\n");
        k.append("  } else if (k == ").append(terrainInts() - 2).append(") {\n");
        k.append("    out[g] = cells[b * ").append(cellInts()).append(" + SKIP_AT];\n");
        k.append("  } else if (k == ").append(terrainInts() - 1).append(") {\n");
        // Bit 7 of the first block of column lx 15, lz 15 (index 255 * height, Y 0) in list item
        // i's block output, that block's fluid mark.
        k.append("    out[g] = blocks[(long) i * ").append(256 * height).append(" + 255 * ").append(height).append("] >> 7 & 1;\n");
        // The remaining ints are surface heights for the 5x5 quart columns starting at the chunk's
        // first quart: from surfIn when surfaces are per chunk, otherwise from the region-wide
        // surf grid.
        k.append("  } else {\n    int col = k - ").append(2 * cpc).append("; int qx = bcx * 4 + col / 5, qz = bcz * 4 + col % 5;\n");
        k.append("    out[g] = ").append(surfacePerChunk ? "surfIn[b * 25 + col]" : "surf[(qx - sqx0) * nsz + (qz - sqz0)]").append(";\n  }\n}\n");

        // The climate kernels exist only with biomes, since they call the climate-only APOINT
        // roots.
        if (biomes) climateKernels(k);
        batchKernels(k, cw, per, pc, nh, nb, h);
        return k.toString();
    }

    // ---------- k_climate / k_biome / k_corner / k_block ----------

    /** Which of the six climate fields depend only on x and z (or are constant). */
    public boolean[] climateColumns() {
        // Checks the six climate roots with pointDeps. A true entry lets k_climate compute that
        // field once per quart column instead of once per quart.
        String[] climate = {
            "temperature", "vegetation", "continents", "erosion", "depth", "ridges"
        };
        boolean[] xz = new boolean[climate.length];
        for (int i = 0; i < climate.length; i++) {
            xz[i] = pointDeps.of(this.routerRoot(climate[i])).isXzOrConst();
        }
        return xz;
    }

    /** k_climate samples the depth-free climate fields once per quart column into cz;
     *  k_biome resolves each quart's leaf and collects ties for the host. */
    private void climateKernels(StringBuilder k) {
        // The order of the six fields fixes their index in cz, in the q0..q5 arguments of
        // tree_search and in targets.
        String[] climate = {
            "temperature", "vegetation", "continents", "erosion", "depth", "ridges"
        };
        boolean[] xz = this.climateColumns();
        // Work item 0 clears tieCount before the bound check, so the counter is zeroed even when
        // nchunks is 0 and is ready for k_biome.
        k.append("__kernel void k_climate(")
         .append("__global const uchar* pm, __global const double* od, __global const int* oi, ")
         .append("__global const float* of, __global const R* flat, int qx0, int qz0, int nqx, int nqz")
         .append(", __global R* cz, int cx0, int cz0, int hchunks, int nchunks, __global int* tieCount) {\n");
        // tieCount is cleared here, ahead of k_biome
        k.append("  int g = get_global_id(0); if (g == 0) *tieCount = 0; if (g >= nchunks * 16) return;\n")
         .append(this.ctxInit())
         .append("  c->pm = pm; c->od = od; c->oi = oi; c->of = of; c->flat = flat; c->qx0 = qx0; c->qz0 = qz0; c->nqz = nqz; c->fstride = nqx * nqz;\n");
        // 16 quart columns per chunk: qx = (g % 16) / 4 and qz = g % 4.
        k.append("  int b = g / 16; int qx = (g % 16) / 4; int qz = g % 4;\n");
        k.append("  int bcx = cx0 + b / hchunks; int bcz = cz0 + b % hchunks;\n");
        k.append("  c->cqx0 = bcx * 4; c->cqz0 = bcz * 4;\n");
        // the depth-free fields don't depend on y, so y is fixed at minY
        k.append("  c->bx = bcx * 16 + qx * 4; c->by = ").append(minY)
         .append("; c->bz = bcz * 16 + qz * 4;\n");
        // Only x/z-only fields are stored; k_biome evaluates the others itself.
        for (int i = 0; i < climate.length; i++) {
            if (xz[i]) k.append("  cz[g * ").append(climate.length).append(" + ").append(i)
                    .append("] = ap_").append(climate[i]).append("(c);\n");
        }
        k.append("}\n");

        // One work item per quart: it builds the six quantised keys, searches the climate tree
        // (per region when set) and writes the leaf with bit 31 set on a tie. Ties are counted in
        // tieCount, but only the first tieCap are listed, each as seven longs: the index and six
        // keys.
        k.append("__kernel void k_biome(")
         .append("__global const uchar* pm, __global const double* od, __global const int* oi, ")
         .append("__global const float* of, __global const R* flat, int qx0, int qz0, int nqx, int nqz")
         .append(", __global const long* tb, __global const long* toff, __global const int* tfirst, __global const int* tcount, __global const int* tleaf, ")
         .append("__global int* biomes, int cx0, int cz0, int hchunks, int nchunks, __global const R* cz, ")
         .append("__global long* tieList, __global int* tieCount, int tieCap")
         .append(biomeRegions ? ", __global const int* troot, int ntrees, __global const int* tdefer, __global const int* regionMap, __global int* fallbacks" : "")
         .append(biomeTargets ? ", __global int* targets" : "")
         .append(biomeHand ? ", __global const int* tkey, __global int* hand" : "")
         .append(") {\n");
        // Quart rows per column, height / 4, which is 96 for 384.
        int quartsY = height / 4;
        k.append("  int gi = get_global_id(0); if (gi >= nchunks * ").append(16 * quartsY)
         .append(") return;\n")
         .append(this.ctxInit())
         .append("  c->pm = pm; c->od = od; c->oi = oi; c->of = of; c->flat = flat; c->qx0 = qx0; c->qz0 = qz0; c->nqz = nqz; c->fstride = nqx * nqz;\n");
        // Work items walk y fastest within a column; with 96 rows, r = 200 gives qy 8, qx 0 and qz
        // 2.
        k.append("  int b = gi / ").append(16 * quartsY).append("; int r = gi % ").append(16 * quartsY)
         .append("; int qy = r % ").append(quartsY).append("; int qx = r / ").append(4 * quartsY)
         .append("; int qz = (r / ").append(quartsY).append(") % 4;\n");
        // The output index is re-linearised with qy outermost inside the chunk, g = b * 16 * rows
        // + qy * 16 + qx * 4 + qz, so each y layer of a chunk is 16 adjacent entries.
        k.append("  int g = b * ").append(16 * quartsY).append(" + qy * 16 + qx * 4 + qz;\n"); // tie-list / biome-output index
        k.append("  int bcx = cx0 + b / hchunks; int bcz = cz0 + b % hchunks;\n");
        k.append("  c->cqx0 = bcx * 4; c->cqz0 = bcz * 4;\n");
        k.append("  c->bx = bcx * 16 + qx * 4; c->by = ").append(minY)
         .append(" + qy * 4; c->bz = bcz * 16 + qz * 4;\n");
        // depth-free fields are read from k_climate's output; the others are evaluated here
        k.append("  __global const R* col = cz + (b * 16 + qx * 4 + qz) * ").append(climate.length).append(";\n");
        // Each field is rounded to float before being scaled by 10000 and truncated to long,
        // giving the quantised key the trees compare.
        for (int i = 0; i < climate.length; i++) {
            k.append("  long q").append(i).append(" = (long) ((float) ")
             .append(xz[i] ? "col[" + i + "]" : "ap_" + climate[i] + "(c)").append(" * 10000.0f);\n");
        }
        // per-quart keys reported through `hand`; unset slots keep these initial values
        if (biomeHand) k.append("  int hu1 = -1, hp1 = -1, hu2 = -3, hp2 = -3;\n");
        if (this.biomeRegions) {
            // The region index u selects a root; a u out of range, or a region without a tree,
            // gives -1.
            k.append("  int u = regionMap[b * 16 + qx * 4 + qz]; int root = u >= 0 && u < ntrees ? troot[u] : -1;\n");
            // Without a root the quart stays a tie (ties_n 2) with leaf 0, so it is handed over
            // through the tie list.
            k.append("  int ties_n = 2; int leaf = 0; int fb = 0;\n");
            k.append("  if (root >= 0) {\n")
             .append("    leaf = tree_search(tb, toff, tfirst, tcount, root, q0, q1, q2, q3, q4, q5, &ties_n);\n");
            // The region walk's second answer is computed only for a unique leaf.
            if (biomeHand) {
                // hu1 / hp1: the leaf and hand_other result of the region tree walk
                k.append("    if (ties_n == 1) { hu1 = leaf; hp1 = hand_other(tb, toff, tfirst, tcount, tkey, root, leaf, q0, q1, q2, q3, q4, q5); }\n");
            }
            // A leaf found with at most one tie and marked in tdefer defers to a walk of tree 0.
            // That walk's leaf goes to fallbacks[g], its tie count replaces ties_n when above 1,
            // and a missing tree 0 makes the quart a tie.
            k.append("    if (ties_n <= 1 && tdefer[leaf]) {\n      int ties_f; int root0 = troot[0];\n")
             .append("      if (root0 >= 0) { fb = tree_search(tb, toff, tfirst, tcount, root0, q0, q1, q2, q3, q4, q5, &ties_f);");
            if (biomeHand) {
                // hu2 / hp2: the same for the tree-0 fallback walk
                k.append(" hu2 = -1; if (ties_f == 1) { hu2 = fb; hp2 = hand_other(tb, toff, tfirst, tcount, tkey, root0, fb, q0, q1, q2, q3, q4, q5); }");
            }
            k.append(" if (ties_f > 1) ties_n = ties_f; }\n")
             .append("      else ties_n = 2;\n    }\n  }\n  fallbacks[g] = fb;\n");
        } else {
            // Without regions the search always starts at node 0.
            k.append("  int ties_n;\n")
             .append("  int leaf = tree_search(tb, toff, tfirst, tcount, 0, q0, q1, q2, q3, q4, q5, &ties_n);\n");
            if (biomeHand) {
                k.append("  if (ties_n == 1) { hu1 = leaf; hp1 = hand_other(tb, toff, tfirst, tcount, tkey, 0, leaf, q0, q1, q2, q3, q4, q5); }\n");
            }
        }
        if (biomeHand) {
            // Four ints per quart: the region walk's leaf and second answer, then the fallback
            // walk's pair.
            k.append("  __global int* hq = hand + (long) g * 4; hq[0] = hu1; hq[1] = hp1; hq[2] = hu2; hq[3] = hp2;\n");
        }
        // bit 31 flags a tie
        k.append("  biomes[g] = leaf | (ties_n > 1 ? (int) 0x80000000 : 0);\n");
        // The TGT macro's lower bound excludes INT_MIN, so 0x80000000 in targets only ever marks a
        // value outside the int range.
        if (this.biomeTargets) {
            // targets narrowed to int; 0x80000000 marks values outside the int range
            k.append("  #define TGT(q) ((q) >= -2147483647L && (q) <= 2147483647L ? (int) (q) : (int) 0x80000000)\n");
            // depth-free fields: written once per column, at qy == 0
            k.append("  if (qy == 0) {\n");
            // x/z-only fields are the same for every qy, so only the qy 0 work item writes them
            // into the column's six-int record.
            for (int i = 0; i < climate.length; i++) {
                if (xz[i]) k.append("    targets[(b * 16 + qx * 4 + qz) * ").append(climate.length)
                        .append(" + ").append(i).append("] = TGT(q").append(i).append(");\n");
            }
            k.append("  }\n");
            // y-dependent fields follow all the column records, nq per quart after nchunks * 16 *
            // 6 ints; with four x/z-only fields, nq is 2.
            int nq = 0;
            for (boolean c : xz) nq += c ? 0 : 1;
            int j = 0;
            for (int i = 0; i < climate.length; i++) {
                if (!xz[i]) k.append("  targets[(long) nchunks * ").append(16 * climate.length)
                        .append(" + (long) g * ").append(nq).append(" + ").append(j++)
                        .append("] = TGT(q").append(i).append(");\n");
            }
            k.append("  #undef TGT\n");
        }
        // ties beyond tieCap are counted but not stored
        k.append("  if (ties_n > 1) {\n")
         .append("    int s = atomic_inc(tieCount);\n")
         .append("    if (s < tieCap) {\n")
         .append("      __global long* t = tieList + (long) s * 7;\n")
         .append("      t[0] = g; t[1] = q0; t[2] = q1; t[3] = q2; t[4] = q3; t[5] = q4; t[6] = q5;\n")
         .append("    }\n  }\n}\n");
    }

    // names of the reasons a chunk is rechecked
    public static final String[] RECHECK_REASONS = {
        "step", "sign", "aquifer", "vein toggle", "vein threshold",
        "vein ridge", "vein chance", "vein gap", "lifted code", "corner"
    };
    /**
     * Optional map from block id to the id written out; canonLine emits one test for each entry
     * that differs from its index.
     */
    public int[] canonicalIds;
    private static final String FF_ZERO = "((ff) (0.0f, 0.0f))";

    /**
     * Emits picker(y), the fluid level and type at y that the aquifer uses wherever it falls back
     * to the global fluid.
     */
    private String pickerFunction() {
        // Without intervals the global rule applies: lava at level -54 below PICK_LAVA_Y,
        // otherwise water at SEA.
        if (pickerIntervals == null) return "FS picker(int y) { FS f; if (y < PICK_LAVA_Y) { f.level = -54; f.type = ID_LAVA; } else { f.level = SEA; f.type = ID_WATER; } return f; }";
        StringBuilder b = new StringBuilder("FS picker(int y) { FS f;");
        // The list must be non-empty and sorted by ascending minY: intervals are tested from the
        // last down to index 1, the first match returns, and interval 0 is the untested fallback.
        // With {-64, -54, lava} and {0, 63, water}, y 10 gives water at 63 and y -5 gives lava at
        // -54.
        for (int i = pickerIntervals.size() - 1; i > 0; i--) {
            int[] iv = pickerIntervals.get(i);
            b.append(" if (y >= ").append(iv[0]).append(") { f.level = ").append(iv[1])
             .append("; f.type = ").append(iv[2]).append("; return f; }");
        }
        int[] first = pickerIntervals.get(0);
        return b.append(" f.level = ").append(first[1]).append("; f.type = ").append(first[2]).append("; return f; }").toString();
    }

    // ---------- batched corners (region scale) + block fill ----------

    /** Emits k_corner_pc and k_block (both dropped again when certify is set), then the pack kernels.
     *  bp/bj/bk/ek and the bidx entries of each list item are handed to the context. */
    private void batchKernels(StringBuilder k, int cw, int per, int pc, int nh, int nb, int h) {
        // Start of k_corner_pc and k_block, which the certified build removes again and replaces
        // with its own kernels.
        int fp64Kernel = k.length(); // start of the kernels dropped when certify is set
        k.append("__kernel void k_corner_pc(")
         .append("__global const uchar* pm, __global const double* od, __global const int* oi, ")
         .append("__global const float* of, __global const R* flat, int qx0, int qz0, int nqx, int nqz")
         .append(", __global const R* hz, __global R* corners, int bx0, int bz0, int ncz, int ncy, int hchunks, int n")
         .append(", __global const int* lst, __global const int* bp, __global const int* bj, __global const int* bidx, __global const float* bk, __global const int* ek) {\n");
        // One work item per (listed chunk, corner column, corner row). The pc columns, (per + 1)²,
        // cover the chunk including the edge it shares with its +x and +z neighbours.
        k.append("  int g = get_global_id(0); if (g >= n * ").append(pc).append(" * ncy) return;\n");
        k.append("  int li = g / (").append(pc).append(" * ncy); int rem = g % (").append(pc)
         .append(" * ncy); int col = rem / ncy; int cy = rem % ncy;\n");
        // lcx and lcz run from 0 to per, so lcx = per is the first corner column of the next chunk
        // in x.
        k.append("  int b = lst[li]; int lcx = col / ").append(per + 1).append(", lcz = col % ").append(per + 1)
         .append("; int ix = b / hchunks, iz = b % hchunks;\n");
        k.append(this.ctxInit())
         .append("  c->pm = pm; c->od = od; c->oi = oi; c->of = of; c->flat = flat; c->qx0 = qx0; c->qz0 = qz0; c->nqz = nqz; c->fstride = nqx * nqz;\n");
        // bidx holds eight ints per list item: piece start and count, junction start and count,
        // the extra piece count, and at index 5 the override block id the block kernels use.
        k.append("  c->bp = bp; c->bj = bj; c->bk = bk; c->bps = bidx[li * 8]; c->bpn = bidx[li * 8 + 1]; c->bjs = bidx[li * 8 + 2]; c->bjn = bidx[li * 8 + 3]; ")
         .append("c->ek = ek; c->epn = bidx[li * 8 + 4]; c->ovr = 0;\n");
        // Maps the chunk-local column to the region's hoist grid at column (ix * per + lcx, iz *
        // per + lcz); an edge column therefore reads the same hoisted values as the neighbouring
        // chunk's first column.
        k.append("  c->hz = hz; c->hbase = ((ix * ").append(per).append(" + lcx) * ncz + iz * ").append(per)
         .append(" + lcz) * ").append(nh).append(";\n");
        k.append("  c->bx = bx0 + ix * 16 + lcx * ").append(cw).append("; c->bz = bz0 + iz * 16 + lcz * ").append(cw)
         .append("; c->by = (cy + ").append(cellNoiseMinY).append(") * ").append(cellHeight).append(";\n");
        // Per-chunk layout [list item][root][column][row], so each chunk's corners carry that
        // chunk's beard.
        if (perChunkCorners) {
            for (int i = 0; i < roots.size(); i++) {
                k.append("  corners[((li * ").append(roots.size()).append(" + ").append(i).append(") * ").append(pc)
                 .append(" + col) * ncy + cy] = cr_").append(i).append("(c);\n");
            }
        }
        k.append("}\n");

        // One work item per block of each listed chunk: evaluates the cell density from the
        // interpolated corners, decides the block and writes id | flag << 7.
        k.append("__kernel void k_block(")
         .append("__global const uchar* pm, __global const double* od, __global const int* oi, ")
         .append("__global const float* of, __global const R* flat, int qx0, int qz0, int nqx, int nqz")
         .append(", __global const R* corners, __global uchar* out, __global R* dens, ")
         .append("int bx0, int bz0, int nbz, int ncx, int ncz, int ncy, int n, __global const int* lst, __global const int* cells")
         .append(", int cx0, int cz0, int hchunks, ulong oreLo, ulong oreHi")
         .append(", __global const int* bp, __global const int* bj, __global const int* bidx, __global const float* bk, __global const int* ek, __global const R* bh")
         .append(this.lqArg())
         .append(") {\n");
        // 256 × height blocks per chunk.
        k.append("  int g = get_global_id(0); if (g >= n * ").append(256 * h).append(") return;\n");
        // Y is fastest, then z, then x; with height 384, r = 1000 gives Y 232, lz 2 and lx 0.
        k.append("  int li = g / ").append(256 * h).append("; int r = g % ").append(256 * h)
         .append("; int Y = r % ").append(h).append("; int t = r / ").append(h)
         .append("; int lz = t & 15; int lx = t >> 4;\n");
        // X and Z are region-relative, from the chunk's place b in the region grid; bx0 and bz0
        // are added when the block position is set.
        k.append("  int b = lst[li]; int X = (b / hchunks) * 16 + lx; int Z = (b % hchunks) * 16 + lz;\n");
        k.append(this.ctxInit())
         .append("  c->pm = pm; c->od = od; c->oi = oi; c->of = of; c->flat = flat; c->qx0 = qx0; c->qz0 = qz0; c->nqz = nqz; c->fstride = nqx * nqz;\n");
        k.append("  c->bp = bp; c->bj = bj; c->bk = bk; c->bps = bidx[li * 8]; c->bpn = bidx[li * 8 + 1]; c->bjs = bidx[li * 8 + 2]; c->bjn = bidx[li * 8 + 3]; ")
         .append("c->ek = ek; c->epn = bidx[li * 8 + 4]; c->ovr = 0;\n");
        // cell coordinates and corner addressing
        k.append("  int cellX = X / ").append(cw).append(", cellY = Y / ").append(cellHeight)
         .append(", cellZ = Z / ").append(cw).append(";\n");
        // Region layout from k_corner: root slice r * ncx * ncz * ncy, then row index (cellX * ncz
        // + cellZ) * ncy + cellY, matching col * ncy + cy there.
        if (!perChunkCorners) {
            k.append("  c->cr = corners; c->rstride = ncx * ncz * ncy; c->csx = ncz * ncy; c->csz = ncy; ")
             .append("c->cbase = (cellX * ncz + cellZ) * ncy + cellY;\n");
        } else {
            // per-chunk corners: laid out [local chunk][root][column][ncy] over (per+1)² columns
            k.append("  c->cr = corners; c->rstride = ").append(pc).append(" * ncy; c->csx = ").append(per + 1)
             .append(" * ncy; c->csz = ncy;\n");
            // Per-chunk layout from k_corner_pc: list item li, column (lx / cw) * (per + 1) + lz /
            // cw, row cellY.
            k.append("  c->cbase = li * ").append(roots.size() * pc).append(" * ncy + ((lx / ").append(cw)
             .append(") * ").append(per + 1).append(" + lz / ").append(cw)
             .append(") * ncy + cellY;\n");
        }
        // in-cell offsets, divided in double and then narrowed to R
        k.append("  c->dx = (R) ((double) (X % ").append(cw).append(") / (double) ").append(cw).append(");\n");
        // The fraction is taken in double, then narrowed to R; with cellHeight 8 and Y 13 it is 5
        // / 8 = 0.625.
        k.append("  c->dy = (R) ((double) (Y % ").append(cellHeight).append(") / (double) ").append(cellHeight).append(");\n");
        k.append("  c->dz = (R) ((double) (Z % ").append(cw).append(") / (double) ").append(cw).append(");\n");
        // Absolute block position used by the density code and the decisions.
        k.append("  c->bx = bx0 + X; c->by = ").append(minY).append(" + Y; c->bz = bz0 + Z;\n");
        // base of this column's entries in bh
        k.append("  c->bh = bh; c->bhbase = (X * nbz + Z) * ").append(nb).append(";\n");
        // The cell density root; its interpolated leaves read the corner buffer through lerp3c.
        k.append("  R d = bk_final(c);\n");
        // Debug output of the raw density, indexed by the chunk's place b in the region rather
        // than by list item.
        k.append("#ifdef WRITE_DENSITY\n")
         .append("  dens[(long) b * (256 * H_) + (lx * 16 + lz) * H_ + Y] = d; /* by the chunk's place in its region */\n#endif\n".replace("H_", Integer.toString(h)));
        // Absolute chunk coordinates, which aquifer_decide uses to map grid cells into this
        // chunk's 3 × cellsY × 3 block of cells.
        k.append("  int bcx = cx0 + b / hchunks; int bcz = cz0 + b % hchunks;\n");
        // flag becomes the fluid mark in bit 7 of the output byte.
        k.append("  int flag = 0;\n");
        // aquifer_decide returns a block id, or ID_NONE when the block stays solid.
        if (aquifers) {
            k.append("  int id = aquifer_decide(c, (double) d, cells, b * ").append(this.cellInts())
             .append(", bcx, bcz, &flag);\n");
        } else {
            k.append("  int id = aquifer_disabled(c, (double) d, &flag);\n");
        }
        // Liquid regions may replace or clear the id before the vein rule runs.
        k.append(this.lqLine());
        // Blocks still undecided may become ore; anything left after that becomes stone.
        if (veins) {
            k.append("  if (id == ID_NONE) { id = vein_rule(c, oreLo, oreHi); ")
             .append("if (id == ID_NONE) id = ").append(ID_STONE).append("; }\n");
        } else k.append("  if (id == ID_NONE) id = ").append(ID_STONE).append(";\n");
        // with ovr set, water and lava take the chunk's override id from bidx
        k.append("  if (c->ovr && (id == ID_WATER || id == ID_LAVA)) id = bidx[li * 8 + 5];\n");
        // The id is remapped first, then packed with the mark into one byte.
        k.append(this.canonLine()).append("  out[g] = (uchar) (id | (flag << 7));\n}\n");
        // Certified builds drop the double corner and block kernels here; the pack kernels
        // appended next are kept.
        if (this.certify) k.setLength(fp64Kernel);
        // The pack kernels work on any block output, so both builds emit them.
        k.append(this.packKernels());
    }

    // k_pack (palette-packs each 16×16×16 section) and k_heights (per-column heightmaps)
    private String packKernels() {
        // k_pack runs one 256-item work group per 16-block section. It loads the section's 4096
        // bytes into local memory, counts each id, keeps each id's earliest fill_rank,
        // insertion-sorts the present non-air ids by it and maps them to palette indices 1..n,
        // with air staying 0. meta gets 32 ints per section, storage 256 longs of sixteen 4-bit
        // indices, and marks 64 longs of mark bits for ids in FLUID_MASK. k_heights scans each
        // column downward.
        return "/* doFill's order inside a section: cell x, cell z, y descending, then x and z inside the cell */\nint fill_rank(int x, int y, int z) { return ((((x / CW) * (16 / CW) + (z / CW)) * 16 + (15 - y)) * (CW * CW)) + (x % CW) * CW + (z % CW); }\n__kernel __attribute__((reqd_work_group_size(256, 1, 1)))\nvoid k_pack(__global const uchar* out, __global long* storage, __global int* meta, __global long* marks) {\n  int grp = get_group_id(0); int lid = get_local_id(0);\n  int li = grp / NSEC; int sec = grp % NSEC;\n  __global const uchar* src = out + (long) li * (256 * HEIGHT) + sec * 16;\n  __local int hist[16]; __local int first[16]; __local int map[16]; __local int anyMark;\n  /* the section's blocks, read once (16 consecutive y of a column per 16 work-items): sb[(x * 16 + z) * 16 + y] */\n  __local uchar sb[4096];\n  if (lid < 16) { hist[lid] = 0; first[lid] = 0x7fffffff; map[lid] = 0; }\n  if (lid == 0) anyMark = 0;\n  for (int e = lid; e < 4096; e += 256) sb[e] = src[(e >> 4) * HEIGHT + (e & 15)];\n  barrier(CLK_LOCAL_MEM_FENCE);\n  int mark = 0;\n  for (int k = 0; k < 16; k++) {\n    int i = lid * 16 + k; int x = i & 15, z = (i >> 4) & 15, y = i >> 8;\n    int g = sb[(x * 16 + z) * 16 + y];\n    int id = g & 0x7f;\n    atomic_inc(&hist[id]);\n    if (id != ID_AIR) atomic_min(&first[id], fill_rank(x, y, z));\n    if ((g & 0x80) && ((FLUID_MASK >> id) & 1)) mark = 1;\n  }\n  if (mark) atomic_or(&anyMark, 1);\n  barrier(CLK_LOCAL_MEM_FENCE);\n  if (lid == 0) {\n    int n = 0; int order[16];\n    for (int id = 1; id < 16; id++) if (hist[id] > 0) order[n++] = id;\n    for (int a = 1; a < n; a++) { int v = order[a]; int c = a - 1; while (c >= 0 && first[order[c]] > first[v]) { order[c + 1] = order[c]; c--; } order[c + 1] = v; }\n    for (int a = 0; a < n; a++) map[order[a]] = a + 1;\n    __global int* m = meta + grp * 32;\n    m[0] = (n == 0 ? 0 : n + 1) | (anyMark << 8);\n    for (int a = 0; a < 15; a++) m[1 + a] = a < n ? order[a] : -1;\n    for (int a = 0; a < 16; a++) m[16 + a] = hist[a];\n  }\n  barrier(CLK_LOCAL_MEM_FENCE);\n  ulong word = 0;\n  for (int j = 0; j < 16; j++) {\n    int i = lid * 16 + j; int x = i & 15, z = (i >> 4) & 15, y = i >> 8;\n    int id = sb[(x * 16 + z) * 16 + y] & 0x7f;\n    word |= (ulong) map[id] << (4 * j);\n  }\n  storage[grp * 256 + lid] = (long) word;\n  if (lid < 64) {\n    ulong mk = 0;\n    for (int j = 0; j < 64; j++) {\n      int i = lid * 64 + j; int x = i & 15, z = (i >> 4) & 15, y = i >> 8;\n      int g = sb[(x * 16 + z) * 16 + y];\n      int id = g & 0x7f;\n      if ((g & 0x80) && ((FLUID_MASK >> id) & 1)) mk |= 1UL << j;\n    }\n    marks[grp * 64 + lid] = (long) mk;\n  }\n}\n/* per column: the highest non-air block (WORLD_SURFACE_WG) and the highest block that blocks motion (OCEAN_FLOOR_WG) */\n__kernel void k_heights(__global const uchar* out, int n, __global int* tops) {\n  int g = get_global_id(0); if (g >= n * 256) return;\n  int li = g / 256; int col = g % 256; int x = col & 15, z = col >> 4;\n  __global const uchar* p = out + (long) li * (256 * HEIGHT) + (x * 16 + z) * HEIGHT;\n  int surf = INT_MIN, ocean = INT_MIN;\n  for (int Y = HEIGHT - 1; Y >= 0; Y--) {\n    int id = p[Y] & 0x7f;\n    if (surf == INT_MIN && ((NONAIR_MASK >> id) & 1)) surf = MINY_B + Y;\n    if ((MOTION_MASK >> id) & 1) { ocean = MINY_B + Y; break; }\n  }\n  tops[g * 2] = surf; tops[g * 2 + 1] = ocean;\n}\n"
                .replace("NSEC", Integer.toString(height / 16)).replace("HEIGHT", Integer.toString(height))
                .replace("MINY_B", Integer.toString(minY)).replace("FLUID_MASK", fluidMask + "u")
                .replace("NONAIR_MASK", nonAirMask + "u").replace("MOTION_MASK", motionMask + "u")
                .replace("CW", Integer.toString(cellWidth));
    }

    // remaps each block id to its canonical id; empty when no mapping is set
    private String canonLine() {
        // Empty when no mapping is set, so the kernels keep the raw ids.
        if (this.canonicalIds == null) return "";
        StringBuilder b = new StringBuilder("  ");
        for (int id = 0; id < this.canonicalIds.length; id++) {
            // Identity entries emit nothing; the others become chained ifs in ascending id order,
            // so a mapping from a to b and from b to c, with a < b, turns a into c.
            if (this.canonicalIds[id] != id) {
                b.append("if (id == ").append(id).append(") id = ").append(this.canonicalIds[id]).append("; ");
            }
        }
        return b.append('\n').toString();
    }

    /**
     * The OpenCL helpers for the aquifer, ore vein and climate tree decisions, with the block ids, sea level, grid origin
     * and the chunk settings filled in.
     */
    private String decisionCode() {
        R();
        // The %d placeholders are filled in order: AIR, WATER, LAVA, SEA, PICK_LAVA_Y = min(-54,
        // seaLevel), MINGY, then the vein ids raw copper, raw iron, copper ore, deepslate iron
        // ore, granite and tuff; %% keeps jfloordiv's modulo. Tokens are replaced before
        // formatting, so the picker text must contain no %. aquifer_decide ranks 2 × 3 × 2 nearby
        // cells by squared distance to keep the four nearest, and tree_search visits every subtree
        // whose bound ties the best distance.
        return """
            #define ID_NONE 255
            #define ID_AIR %d
            #define ID_WATER %d
            #define ID_LAVA %d
            #define SEA %d
            #define PICK_LAVA_Y %d
            #define WAY_BELOW_MIN_Y (-32512)
            #define LQ_STRIDE 257
            #define LQ_NONE (-2147483647 - 1)
            #define MINGY %d
            #define SKIP_AT SKIP_AT_VALUE
            #define SURF_PER_CHUNK SPC_VALUE
            #define FLUID_LAVA FLUID_LAVA_VALUE
            #define IS_LAVA(t) ((t) == ID_LAVA || (FLUID_LAVA && (t) == ID_WATER))
            #define IS_WATER(t) (!FLUID_LAVA && (t) == ID_WATER)
            typedef struct { int level; int type; } FS;
            PICKER_FN
            int fs_at(FS f, int y) { return y < f.level ? f.type : ID_AIR; }
            int jfloordiv(int a, int b) { int q = a / b; if ((a %% b != 0) && ((a < 0) != (b < 0))) q--; return q; }
            int iwrap_add(int a, int b) { return (int) ((uint) a + (uint) b); }
            int iwrap_sub(int a, int b) { return (int) ((uint) a - (uint) b); }
            double jmap(double v, double a, double b, double c, double d) { return c + ((v - a) / (b - a)) * (d - c); }
            int surf_at(Ctx* c, __global const int* surf, __global const int* surfIn, int b, int sqx0, int sqz0, int nsz, int x, int z) {
              if (SURF_PER_CHUNK) { int ix = (x >> 2) - c->cqx0, iz = (z >> 2) - c->cqz0; if ((unsigned) ix < 5u && (unsigned) iz < 5u) return surfIn[b * 25 + ix * 5 + iz]; }
              return surf[((x >> 2) - sqx0) * nsz + ((z >> 2) - sqz0)];
            }
            /* NoiseBasedAquifer.skipSamplingAboveY: above the highest surface level over the chunk's cells (maxPreliminarySurfaceLevel) */
            int skip_sampling(Ctx* c, __global const int* surf, __global const int* surfIn, int b, int sqx0, int sqz0, int nsz, int bcx, int bcz) {
              int m = INT_MIN;
              for (int qz = 0; qz <= 10; qz++) {
                for (int qx = 0; qx <= 10; qx++) {
                  m = max(m, surf_at(c, surf, surfIn, b, sqx0, sqz0, nsz, ((bcx - 1) * 4 + qx) << 2, ((bcz - 1) * 4 + qz) << 2));
                }
              }
              int gy = jfloordiv(iwrap_add(m, 20), 12) + 1;
              return iwrap_add((int) ((uint) gy * 12u), 10);
            }
            /* NoiseBasedAquifer.computeFluid with its computeSurfaceLevel, computeRandomizedFluidSurfaceLevel and computeFluidType */
            NI FS compute_fluid(Ctx* c, int x, int y, int z, __global const int* surf, __global const int* surfIn, int b, int sqx0, int sqz0, int nsz) {
              FS gp = picker(y);
              int mn = 0x7fffffff;
              int j = y + 12;
              int k = y - 12;
              int flag = 0;
              const int OX[13] = { 0, -2, -1, 0, 1, -3, -2, -1, 1, -2, -1, 0, 1 };
              const int OZ[13] = { 0, -1, -1, -1, -1, 0, 0, 0, 0, 1, 1, 1, 1 };
              for (int o = 0; o < 13; o++) {
                int l = x + OX[o] * 16;
                int i1 = z + OZ[o] * 16;
                int j1 = surf_at(c, surf, surfIn, b, sqx0, sqz0, nsz, l, i1);
                int k1 = iwrap_add(j1, 8);
                int flag1 = OX[o] == 0 && OZ[o] == 0;
                if (flag1 && k > k1) return gp;
                int flag2 = j > k1;
                if (flag2 || flag1) {
                  FS s1 = picker(k1);
                  if (fs_at(s1, k1) != ID_AIR) {
                    if (flag1) flag = 1;
                    if (flag2) return s1;
                  }
                }
                mn = min(mn, j1);
              }
              /* computeSurfaceLevel */
              c->bx = x; c->by = y; c->bz = z; reset_APOINT(c);
              double d0, d1;
              if ((double) ap_erosion(c) < (double) -0.225f && (double) ap_depth(c) > (double) 0.9f) {
                d0 = -1.0; d1 = -1.0;
              } else {
                int i = iwrap_sub(iwrap_add(mn, 8), y);
                double d2 = flag ? jclampedMap((double) i, 0.0, 64.0, 1.0, 0.0) : 0.0;
                double v = (double) ap_fluid_level_floodedness(c);
                double d3 = v < -1.0 ? -1.0 : jmind(v, 1.0);
                double d4 = jmap(d2, 1.0, 0.0, -0.3, 0.8);
                double d5 = jmap(d2, 1.0, 0.0, -0.8, 0.4);
                d0 = d3 - d5;
                d1 = d3 - d4;
              }
              int level;
              if (d1 > 0.0) {
                level = gp.level;
              } else if (d0 > 0.0) {
                int kq = jfloordiv(x, 16), lq = jfloordiv(y, 40), iq = jfloordiv(z, 16);
                int j1 = lq * 40 + 20;
                c->bx = kq; c->by = lq; c->bz = iq; reset_APOINT(c);
                double s = (double) ap_fluid_level_spread(c) * 10.0;
                int l1 = jfloor(s / 3.0) * 3;
                level = min(mn, j1 + l1);
              } else {
                level = WAY_BELOW_MIN_Y;
              }
              /* computeFluidType */
              int type = gp.type;
              if (level <= -10 && level != WAY_BELOW_MIN_Y && !IS_LAVA(gp.type)) {
                c->bx = jfloordiv(x, 64); c->by = jfloordiv(y, 40); c->bz = jfloordiv(z, 64); reset_APOINT(c);
                double lv = (double) ap_lava(c);
                if (fabs(lv) > 0.3) type = ID_LAVA;
              }
              FS out; out.level = level; out.type = type;
              return out;
            }
            double similarity(int a, int b) { return 1.0 - (double) abs(b - a) / 25.0; }
            double pressure(Ctx* c, double* barrier, FS a, FS b, int y) {
              int ba = fs_at(a, y), bb = fs_at(b, y);
              if ((IS_LAVA(ba) && IS_WATER(bb)) || (IS_WATER(ba) && IS_LAVA(bb))) return 2.0;
              int j = abs(a.level - b.level);
              if (j == 0) return 0.0;
              double d0 = 0.5 * (double) (a.level + b.level);
              double d1 = (double) y + 0.5 - d0;
              double d2 = (double) j / 2.0;
              double d9 = d2 - fabs(d1);
              double d10;
              if (d1 > 0.0) { double d11 = 0.0 + d9; d10 = d11 > 0.0 ? d11 / 1.5 : d11 / 2.5; }
              else { double d15 = 3.0 + d9; d10 = d15 > 0.0 ? d15 / 3.0 : d15 / 10.0; }
              double d12;
              if (!(d10 < -2.0) && !(d10 > 2.0)) {
                if (isnan(*barrier)) *barrier = (double) bk_barrier(c);
                d12 = *barrier;
              } else d12 = 0.0;
              return 2.0 * (d12 + d10);
            }
            FS cell_fs(__global const int* cells, int cbase, int ci) { FS f; f.level = cells[cbase + ci * 5 + 3]; f.type = cells[cbase + ci * 5 + 4]; return f; }
            int fs_eq(FS a, FS b) { return a.level == b.level && a.type == b.type; }
            /* NoiseBasedAquifer.computeSubstance: a block id, or ID_NONE for null (the block stays solid) */
            NI int aquifer_decide(Ctx* c, double density, __global const int* cells, int cbase, int bcx, int bcz, int* flag) {
              int x = c->bx, y = c->by, z = c->bz;
              if (density > 0.0) { *flag = 0; return ID_NONE; }
              int gfl = fs_at(picker(y), y);
              if (y > cells[cbase + SKIP_AT]) { *flag = 0; return gfl; }
              if (IS_LAVA(gfl)) { *flag = 0; return ID_LAVA; }
              int l = jfloordiv(x - 5, 16), i1 = jfloordiv(y + 1, 12), j1 = jfloordiv(z - 5, 16);
              int k1 = 0x7fffffff, l1 = 0x7fffffff, i2 = 0x7fffffff, m4 = 0x7fffffff;
              int a1 = 0, a2 = 0, a3 = 0, a4 = 0;
              for (int i3 = 0; i3 <= 1; i3++) {
                for (int j3 = -1; j3 <= 1; j3++) {
                  for (int k3 = 0; k3 <= 1; k3++) {
                    int ci = ((i1 + j3 - MINGY) * 3 + (j1 + k3 - (bcz - 1))) * 3 + (l + i3 - (bcx - 1));
                    __global const int* cl = cells + cbase + ci * 5;
                    int ex = cl[0] - x, ey = cl[1] - y, ez = cl[2] - z;
                    int l5 = ex * ex + ey * ey + ez * ez;
                    if (k1 >= l5) { a4 = a3; a3 = a2; a2 = a1; a1 = ci; m4 = i2; i2 = l1; l1 = k1; k1 = l5; }
                    else if (l1 >= l5) { a4 = a3; a3 = a2; a2 = ci; m4 = i2; i2 = l1; l1 = l5; }
                    else if (i2 >= l5) { a4 = a3; a3 = ci; m4 = i2; i2 = l5; }
                    else if (m4 >= l5) { a4 = ci; m4 = l5; }
                  }
                }
              }
              double flow = similarity(100, 144);
              FS s1 = cell_fs(cells, cbase, a1);
              double d1 = similarity(k1, l1);
              int bs = fs_at(s1, y);
              if (d1 <= 0.0) { *flag = d1 >= flow && !fs_eq(s1, cell_fs(cells, cbase, a2)) ? 1 : 0; return bs; }
              if (IS_WATER(bs) && IS_LAVA(fs_at(picker(y - 1), y - 1))) { *flag = 1; return bs; }
              double barrier = NAN;
              FS s2 = cell_fs(cells, cbase, a2);
              double d2 = d1 * pressure(c, &barrier, s1, s2, y);
              if (density + d2 > 0.0) { *flag = 0; return ID_NONE; }
              FS s3 = cell_fs(cells, cbase, a3);
              double d0 = similarity(k1, i2);
              if (d0 > 0.0) {
                double d3 = d1 * d0 * pressure(c, &barrier, s1, s3, y);
                if (density + d3 > 0.0) { *flag = 0; return ID_NONE; }
              }
              double d4 = similarity(l1, i2);
              if (d4 > 0.0) {
                double d5 = d1 * d4 * pressure(c, &barrier, s2, s3, y);
                if (density + d5 > 0.0) { *flag = 0; return ID_NONE; }
              }
              *flag = !fs_eq(s1, s2) || (d4 >= flow && !fs_eq(s2, s3)) || (d0 >= flow && !fs_eq(s1, s3))
                || (d0 >= flow && similarity(k1, m4) >= flow && !fs_eq(s1, cell_fs(cells, cbase, a4))) ? 1 : 0;
              return bs;
            }
            /* Aquifer.createDisabled: the global fluid picker below zero density, never a fluid update */
            int aquifer_disabled(Ctx* c, double density, int* flag) { *flag = 0; if (density > 0.0) return ID_NONE; return fs_at(picker(c->by), c->by); }
            /* OreVeinifier's rule */
            NI int vein_rule(Ctx* c, ulong oreLo, ulong oreHi) {
              double d0 = (double) vn_toggle(c);
              int y = c->by;
              int copper = d0 > 0.0;
              int maxY = copper ? 50 : -8, minY = copper ? 0 : -60;
              double d1 = fabs(d0);
              int j = maxY - y, k = y - minY;
              if (k < 0 || j < 0) return ID_NONE;
              int l = min(j, k);
              double d2 = jclampedMap((double) l, 0.0, 20.0, -0.2, 0.0);
              if (d1 + d2 < (double) 0.4f) return ID_NONE;
              Xo r = xo_at(oreLo, oreHi, c->bx, y, c->bz);
              if (xo_nextFloat(&r) > 0.7f) return ID_NONE;
              if ((double) vn_ridged(c) >= 0.0) return ID_NONE;
              double d3 = jclampedMap(d1, (double) 0.4f, (double) 0.6f, (double) 0.1f, (double) 0.3f);
              if ((double) xo_nextFloat(&r) < d3 && (double) vn_gap(c) > (double) -0.3f) {
                return xo_nextFloat(&r) < 0.02f ? (copper ? %d : %d) : (copper ? %d : %d);
              }
              return copper ? %d : %d;
            }
            /* Climate.Parameter.distance and the R-tree node distance (offset dimension precomputed) */
            long pdist(long mn, long mx, long q) { long above = q - mx; long below = mn - q; return above > 0 ? above : max(below, 0L); }
            long node_dist(__global const long* tb, __global const long* toff, int id, long q0, long q1, long q2, long q3, long q4, long q5) {
              __global const long* b = tb + id * 12;
              long s = toff[id], t;
              t = pdist(b[0], b[1], q0); s += t * t;
              t = pdist(b[2], b[3], q1); s += t * t;
              t = pdist(b[4], b[5], q2); s += t * t;
              t = pdist(b[6], b[7], q3); s += t * t;
              t = pdist(b[8], b[9], q4); s += t * t;
              t = pdist(b[10], b[11], q5); s += t * t;
              return s;
            }
            /*
             * vanilla's SubTree.search walk without a last-result seed (GA2's FlatClimateTree.search with last = -1), once for the leaf
             * nearest the point and, in *ties, how many leaves lie at its distance (more than one: vanilla's answer depends on the thread's
             * last result, and the leaf returned is only the first the walk met): subtrees as near as the best so far are walked too. The
             * stack holds each level's end and next child. The walk starts at node root. A tree of one leaf is that leaf.
             */
            NI int tree_search(__global const long* tb, __global const long* toff, __global const int* first, __global const int* count, int root,
                            long q0, long q1, long q2, long q3, long q4, long q5, int* ties) {
              if (count[root] == 0) { *ties = 1; return root; }
              int stack[64];
              int sp = 0; stack[0] = first[root] + count[root]; stack[1] = first[root];
              int best = 0, n = 0; long bd = 0x7fffffffffffffffL;
              while (sp >= 0) {
                int child = stack[2 * sp + 1];
                if (child == stack[2 * sp]) { sp--; continue; }
                stack[2 * sp + 1] = child + 1;
                long d = node_dist(tb, toff, child, q0, q1, q2, q3, q4, q5);
                if (d <= bd) {
                  int cc = count[child];
                  if (cc == 0) { if (d < bd) { bd = d; best = child; n = 1; } else n++; }
                  else { int fc = first[child]; sp++; stack[2 * sp] = fc + cc; stack[2 * sp + 1] = fc; }
                }
              }
              *ties = n;
              return best;
            }
            /*
             * The nearest leaf whose biome (key) differs from excl's, walked as tree_search walks, with how many such leaves lie at its
             * distance in *ties. -1 when the tree has no such leaf.
             */
            NI int tree_other(__global const long* tb, __global const long* toff, __global const int* first, __global const int* count,
                              __global const int* key, int root, int excl, long q0, long q1, long q2, long q3, long q4, long q5, int* ties) {
              if (count[root] == 0) { *ties = key[root] != excl ? 1 : 0; return key[root] != excl ? root : -1; }
              int stack[64];
              int sp = 0; stack[0] = first[root] + count[root]; stack[1] = first[root];
              int best = -1, n = 0; long bd = 0x7fffffffffffffffL;
              while (sp >= 0) {
                int child = stack[2 * sp + 1];
                if (child == stack[2 * sp]) { sp--; continue; }
                stack[2 * sp + 1] = child + 1;
                long d = node_dist(tb, toff, child, q0, q1, q2, q3, q4, q5);
                if (d <= bd) {
                  int cc = count[child];
                  if (cc == 0) { if (key[child] != excl) { if (d < bd) { bd = d; best = child; n = 1; } else n++; } }
                  else { int fc = first[child]; sp++; stack[2 * sp] = fc + cc; stack[2 * sp + 1] = fc; }
                }
              }
              *ties = n;
              return best;
            }
            /*
             * The handed second answer for nearest leaf u: the nearest leaf of another biome when it is the only one at its distance,
             * -2 when the tree has no leaf of another biome, -1 when several share the distance (the CPU searches itself).
             */
            int hand_other(__global const long* tb, __global const long* toff, __global const int* first, __global const int* count,
                           __global const int* key, int root, int u, long q0, long q1, long q2, long q3, long q4, long q5) {
              int t;
              int p = tree_other(tb, toff, first, count, key, root, key[u], q0, q1, q2, q3, q4, q5, &t);
              return p < 0 ? -2 : t == 1 ? p : -1;
            }
            """.replace("SPC_VALUE", surfacePerChunk ? "1" : "0").replace("SKIP_AT_VALUE", String.valueOf(cellsPerChunk * 5))
            .replace("FLUID_LAVA_VALUE", fluidLava ? "1" : "0").replace("PICKER_FN", pickerFunction())
            .formatted(ID_AIR, ID_WATER, ID_LAVA, seaLevel, Math.min(-54, seaLevel), minGridY, ID_RAW_COPPER, ID_RAW_IRON, ID_COPPER_ORE, ID_DEEPSLATE_IRON_ORE, ID_GRANITE, ID_TUFF);
    }

    /** One emitted function's evaluation state: shared nodes become memoised helper functions per mode. */
    private final class Fn {

        /**
         * The mode whose descent and buffer-read rules this function follows.
         */
        final Mode mode;
        /**
         * Nodes reached more than once across the mode's roots; each is emitted once as a memoised
         * helper.
         */
        final Set<Node> shared;
        /**
         * Shared node → memo id within this mode.
         */
        final Map<Node, Integer> memo = new IdentityHashMap<>();
        /**
         * cache_2d walk slots keyed by the marker's source function when it has one, so markers
         * wrapping the same function share a slot.
         */
        final Map<Object, Integer> walkMemo = new HashMap<>();
        /**
         * Counter for the temporary names t0, t1, ...; helper bodies use it too and restore it
         * afterwards.
         */
        int tmp;

        Fn(Mode mode, List<Node> fnRoots) {
            this.mode = mode;
            this.shared = shared(mode, fnRoots);
        }

        private String t() {
            return "t" + this.tmp++;
        }

        /**
         * Binds expr to a new R temporary, so the value is computed once where it is emitted and
         * referenced by name afterwards.
         */
        private String tmp(StringBuilder sb, String expr) {
            String n = this.t();
            sb.append("  R ").append(n).append(" = ").append(expr).append(";\n");
            return n;
        }

        /**
         * Constants become literals. Hoisted nodes become buffer reads in their modes, checked
         * before sharing so they never turn into helpers. Shared nodes become helper calls, and
         * anything else is computed inline.
         */
        String ev(Node n, StringBuilder sb) {
            if (n instanceof Node.Const c) {
                return lit(c.value());
            }                      // literal, no binding
            // block mode: a hoisted value read from the block hoist buffer
            if (this.mode == Mode.BLOCK) {
                Integer bh = ClEmitter.this.blockHoistIndex.get(n);
                if (bh != null) {
                    return "c->bh[c->bhbase + " + bh + "]";
                }
            }
            if (this.mode == Mode.CORNER) {
                Integer h = ClEmitter.this.hoistIndex.get(n);
                if (h != null) {
                    return "c->hz[c->hbase + " + h + "]";
                }
            }
            if (this.shared.contains(n)) {
                return tmp(sb, sharedCall(n));    // shared node: its memoised helper's result in a temporary
            }
            return compute(n, sb);
        }

        private String sharedCall(Node n) {
            // A helper is emitted the first time a shared node is reached; later uses only call
            // it.
            var id = this.memo.get(n);
            String name;
            if (id == null) {
                // Ids count per mode across the whole emitter, so MB_<mode> + id names a unique
                // memo slot within the mode.
                id = memoCounts.getOrDefault(mode, 0);
                this.memo.put(n, id);
                memoCounts.merge(mode, 1, Integer::sum);
                // One apointXz entry per new APOINT slot, recording whether the value depends only
                // on x and z and may survive reset_APOINT_Y.
                if (mode == Mode.APOINT) apointXz.add(pointDeps.of(n).isXzOrConst());
                // The name comes from the mode's first letter, e.g. sC_3 for CORNER slot 3.
                name = "s" + this.mode.name().charAt(0) + "_" + id;
                helperProtos.append("R ").append(name).append("(Ctx* c);\n");
                StringBuilder b = new StringBuilder();
                // The helper body is a separate C function. Its temporaries continue from the
                // caller's counter, which is put back afterwards, so the caller's numbering is
                // unaffected.
                int saved = this.tmp;
                String v = compute(n, b);
                this.tmp = saved;
                String slot = "MB_" + this.mode.name() + " + " + id;   // this mode's memo slot for the node
                // Returns the stored value when the flag is set; otherwise computes, stores and
                // flags it. The flags are cleared by the reset_ functions.
                helpers.append("NI R ").append(name).append("(Ctx* c) {\n  if (c->mk[").append(slot)
                    .append("]) return c->mv[").append(slot).append("];\n");
                helpers.append(b);
                helpers.append("  c->mv[").append(slot).append("] = ").append(v)
                    .append("; c->mk[").append(slot).append("] = 1; return c->mv[").append(slot).append("];\n}\n");
            } else {
                name = "s" + this.mode.name().charAt(0) + "_" + id;
            }
            return name + "(c)";
        }


        private String marker(Node.Marker m, StringBuilder sb) {
            return switch (m.type()) {
                case FLAT_CACHE -> {
                    // In FLAT mode the flat cache is the value being produced, so its child is
                    // evaluated.
                    if (mode == Mode.FLAT) yield ev(m.child(), sb);
                    Integer fi = flatIndex.get(m);
                    if (fi == null) throw new Unsupported("flat cache not collected");
                    // Slot fi's value for the current quart: quart x 9 with qx0 8 is row 1 of the
                    // slot, times nqz, plus the z offset.
                    String read = "c->flat[" + fi + " * c->fstride"
                        + " + ((c->bx >> 2) - c->qx0) * c->nqz + ((c->bz >> 2) - c->qz0)]";
                    // Other modes read the buffer without a check, so their block positions must
                    // lie inside the flat grid the buffer covers.
                    if (mode != Mode.APOINT) yield tmp(sb, read);
                    // single-point mode: read the flat buffer only inside the 5x5 quart
                    // window it covers; elsewhere evaluate the child
                    String out = t();
                    sb.append("  R ").append(out).append(";\n");
                    sb.append("  if ((unsigned) ((c->bx >> 2) - c->cqx0) < 5u"
                        + " && (unsigned) ((c->bz >> 2) - c->cqz0) < 5u) ")
                        .append(out).append(" = ").append(read).append("; else {\n");
                    String v = tmp(sb, sharedCall(m.child()));
                    sb.append("  ").append(out).append(" = ").append(v)
                        .append(";\n  }\n");
                    yield out;
                }
                case INTERPOLATED -> {
                    // FLAT and APOINT evaluate the interpolated function directly at the point.
                    if (mode == Mode.FLAT || mode == Mode.APOINT) yield ev(m.child(), sb);
                    if (mode != Mode.BLOCK && mode != Mode.VEIN && mode != Mode.XZBLOCK)
                        throw new Unsupported("interpolated inside an interpolated root");
                    // The marker must be one of the corner roots; its index picks the corner
                    // slice.
                    Integer root = lerpIndex.get(m);
                    if (root == null) throw new Unsupported("interpolated marker without a column root");
                    // Vein mode interpolates in y, x, z order; the other block modes interpolate
                    // trilinearly in x, y, z.
                    yield tmp(sb, (mode == Mode.VEIN ? "lerpvc(c, " : "lerp3c(c, ") + root + ")");
                }
                // Cache-once is transparent here; repeated use is already handled by sharing.
                case CACHE_ONCE -> ev(m.child(), sb);
                // cache_2d is transparent in flat mode and over x/z-only or constant children
                case CACHE_2D -> {
                    if (mode == Mode.FLAT) yield ev(m.child(), sb);
                    // A cache_2d over an x/z-only or constant child gives the same value at every
                    // y, so it is transparent. APOINT judges this with pointDeps, the other modes
                    // with deps.
                    boolean xzCell = (mode == Mode.APOINT
                            ? pointDeps : deps).of(m.child()).isXzOrConst();
                    if (xzCell) yield ev(m.child(), sb);
                    // WALK: the surface walk changes only y, so the first value in a column stays
                    // in a slot that reset_APOINT_Y leaves alone.
                    if (mode == Mode.APOINT && c2dKind == C2d.WALK) {
                        // memoized through a per-mode helper function
                        yield tmp(sb, walkMemo(m));
                    }
                    // FLOODED: evaluated in place, with the value recorded in c2v for the conflict
                    // check in k_status.
                    if (mode == Mode.APOINT && c2dKind == C2d.FLOODED) {
                        // evaluate in place and record the value in c->c2v
                        String v = ev(m.child(), sb);
                        sb.append("  c->c2h = 1; c->c2v = ").append(v).append(";\n");
                        yield v;
                    }
                    // Any other y-dependent cache_2d is rejected as order-sensitive. The message
                    // names the first y-reading node and the fields classifyCache2d found.
                    throw new Unsupported("cache_2d over a y-dependent function (order-sensitive): "
                        + deps.firstReadingY(m.child()) + ", reached from " + c2dFields + c2dPaths);
                }
                default -> {
                    // CACHE_ALL_IN_CELL: only transparent in flat and single-point mode
                    if (mode == Mode.FLAT || mode == Mode.APOINT) yield ev(m.child(), sb);
                    throw new Unsupported("cache_all_in_cell");
                }
            };
        }

        /** Emits the marker's child once as a helper function that caches its value
         *  in a per-mode slot of c->mv / c->mk, and returns a call to it. */
        private String walkMemo(Node.Marker m) {
            // Keyed by the underlying function object when the marker has one, so two markers over
            // the same function share the cached value.
            Object key = m.vanilla() != null ? m.vanilla() : m;
            Integer slot = walkMemo.get(key);
            if (slot == null) {
                slot = memoCounts.getOrDefault(mode, 0);
                walkMemo.put(key, slot);
                memoCounts.merge(mode, 1, Integer::sum);
                // Always flagged x/z-only, so reset_APOINT_Y keeps the value while reset_APOINT
                // clears it.
                apointXz.add(true);
                // sW_ names use the same slot counter as the sA_ helpers, so the numbers never
                // clash.
                String fn = "sW_" + slot;
                helperProtos.append("R ").append(fn).append("(Ctx* c);\n");
                StringBuilder b = new StringBuilder();
                int saved = tmp;
                // Uses ev, not compute, so a shared child still goes through its own helper.
                String v = ev(m.child(), b);
                tmp = saved;
                String sl = "MB_" + mode.name() + " + " + slot;
                helpers.append("NI R ").append(fn).append("(Ctx* c) {\n")
                    .append("  if (c->mk[").append(sl).append("]) return c->mv[").append(sl).append("];\n");
                helpers.append(b);
                helpers.append("  c->mv[").append(sl).append("] = ").append(v)
                    .append("; c->mk[").append(sl).append("] = 1; return c->mv[").append(sl)
                    .append("];\n}\n");
            }
            return "sW_" + slot + "(c)";
        }

        private String compute(Node n, StringBuilder sb) {
            return switch (n) {
                case Node.Const c -> lit(c.value());
                case Node.Ap2 a -> ap2(a, sb);
                // The constant operand is inlined as a literal.
                case Node.MulOrAdd m -> tmp(sb, ev(m.input(), sb) + (m.mul() ? " * " : " + ")
                    + lit(m.argument()));
                case Node.Mapped m -> {
                    String v = ev(m.input(), sb);
                    yield tmp(sb, switch (m.type()) {
                        case ABS -> "fabs(" + v + ")";
                        case SQUARE -> v + " * " + v;
                        case CUBE -> v + " * " + v + " * " + v;
                        case HALF_NEGATIVE -> v + " > 0 ? " + v + " : " + v + " * " + lit(0.5);
                        case QUARTER_NEGATIVE ->
                            v + " > 0 ? " + v + " : " + v + " * " + lit(0.25);
                        case INVERT -> lit(1.0) + " / " + v;
                        case SQUEEZE -> "jsqueeze(" + v + ")";
                    });
                }
                // Clamp as in Java: below lo gives lo, otherwise jmin(v, hi) with Java's NaN and
                // signed-zero rules.
                case Node.Clamp c -> tmp(sb, "jclamp(" + ev(c.input(), sb) + ", "
                    + lit(c.lo()) + ", " + lit(c.hi()) + ")");
                // Both branches are emitted inside if/else, so only the chosen one runs. Their
                // temporaries are scoped to the branch, which is one reason shared nodes are
                // re-read through helper calls rather than through earlier temporaries.
                case Node.RangeChoice r -> {
                    String in = ev(r.input(), sb);
                    String out = t();
                    sb.append("  R ").append(out).append(";\n");
                    sb.append("  if (").append(in).append(" >= ").append(lit(r.minInclusive()))
                        .append(" && ").append(in).append(" < ").append(lit(r.maxExclusive()))
                        .append(") {\n");
                    String a = ev(r.inRange(), sb);
                    sb.append("  ").append(out).append(" = ").append(a).append(";\n  } else {\n");
                    String b = ev(r.outRange(), sb);
                    sb.append("  ").append(out).append(" = ").append(b).append(";\n  }\n");
                    yield out;
                }
                // Mapped in double from the integer block y, then narrowed to R.
                case Node.YGradient y -> tmp(sb, "(R) jclampedMap((double) c->by, "
                    + dlit(y.fromY()) + ", " + dlit(y.toY()) + ", "
                    + dlit(y.fromValue()) + ", " + dlit(y.toValue()) + ")");
                // Coordinates are scaled in double before the noise call.
                case Node.Noise no -> tmp(sb, noise(no.spec(), "(double) c->bx * " + dlit(no.xzScale()),
                    "(double) c->by * " + dlit(no.yScale()),
                    "(double) c->bz * " + dlit(no.xzScale())));
                // The shifts are evaluated first and added after the scaled coordinate.
                case Node.ShiftedNoise s -> {
                    String sx = ev(s.shiftX(), sb), sy = ev(s.shiftY(), sb), sz = ev(s.shiftZ(), sb);
                    yield tmp(sb, noise(s.spec(),
                        "(double) c->bx * " + dlit(s.xzScale()) + " + (double) " + sx,
                        "(double) c->by * " + dlit(s.yScale()) + " + (double) " + sy,
                        "(double) c->bz * " + dlit(s.xzScale()) + " + (double) " + sz));
                }
                // ShiftA samples (x / 4, 0, z / 4) and scales the result by 4.
                case Node.ShiftA s -> tmp(sb, noise(s.spec(), "(double) c->bx * 0.25",
                    "0.0", "(double) c->bz * 0.25") + " * " + lit(4.0));
                // ShiftB swaps the axes: noise at (z / 4, x / 4, 0), times 4.
                case Node.ShiftB s -> tmp(sb, noise(s.spec(), "(double) c->bz * 0.25",
                    "(double) c->bx * 0.25", "0.0") + " * " + lit(4.0));
                // Shift samples all three quartered coordinates, times 4.
                case Node.Shift s -> tmp(sb, noise(s.spec(), "(double) c->bx * 0.25",
                    "(double) c->by * 0.25", "(double) c->bz * 0.25") + " * " + lit(4.0));
                // The rarity is computed in double from the input. The noise is sampled at the
                // coordinates divided by the rarity, and its absolute value is scaled by it.
                case Node.Weird w -> {
                    String in = ev(w.input(), sb);
                    String r = t();
                    sb.append("  double ").append(r).append(" = ")
                        .append(w.type1() ? "rarity3D" : "rarity2D")
                        .append("((double) ").append(in).append(");\n");
                    // A negative spec means no noise: the result is the rarity times zero, keeping
                    // R's type.
                    yield w.spec() < 0 ? tmp(sb, "(R) " + r + " * " + lit(0.0))
                        : tmp(sb, "(R) " + r + " * fabs(" + noise(w.spec(),
                            "(double) c->bx / " + r, "(double) c->by / " + r,
                            "(double) c->bz / " + r) + ")");
                }
                case Node.Spline s -> spline(s, sb);
                // Recorded so that noiseFunctions emits bn_<spec> when tables are off.
                case Node.Blended b -> {
                    usedBlended.set(b.spec());
                    yield tmp(sb, (tables ? "bn(c, " + b.spec() + ", " : "bn_" + b.spec() + "(c, ")
                        + "c->bx, c->by, c->bz)");
                }
                // Blending is fixed at its neutral state: density passes through, alpha is 1 and
                // offset 0.
                case Node.BlendDensity b -> ev(b.input(), sb);
                case Node.BlendAlpha a -> lit(1.0);
                case Node.BlendOffset o -> lit(0.0);
                // The beard reads the chunk's piece lists, which only the block-level kernels and
                // the per-chunk corner kernels set up.
                case Node.Beardifier b -> {
                    if (mode != Mode.BLOCK && mode != Mode.XZBLOCK
                            && (mode != Mode.CORNER || !perChunkCorners))
                        throw new Unsupported("beardifier outside the block tree");
                    yield tmp(sb, "(R) beard(c)");
                }
                case Node.EndIslands e -> throw new Unsupported(
                    "end islands (the End generates fast on the CPU; a GPU port"
                        + " differed near the islands' bottom)");
                case Node.Marker m -> marker(m, sb);
                // A function the compiler could not translate stops emission with its mapped class
                // name and the reason.
                case Node.Unsupported u -> throw new Unsupported(
                    "uncompiled density function " + Names.mojangName(u.vanilla().getClass())
                        + ": " + u.reason());
                // Compiled branch: the condition's three-way compare picks which subtree runs.
                case Node.Select s -> {
                    String cond = cond(s.cond(), sb);
                    String out = t();
                    sb.append("  R ").append(out).append(";\n  if (").append(cond).append(") {\n");
                    String a = ev(s.whenJump(), sb);
                    sb.append("  ").append(out).append(" = ").append(a).append(";\n  } else {\n");
                    String b = ev(s.whenFall(), sb);
                    sb.append("  ").append(out).append(" = ").append(b).append(";\n  }\n");
                    yield out;
                }
                case Node.StaticCall c -> staticCall(c, sb);
                // Coordinates are arbitrary expressions, converted to double.
                case Node.NoiseAt na -> {
                    String x = ev(na.x(), sb), y = ev(na.y(), sb), z = ev(na.z(), sb);
                    yield tmp(sb, noise(na.spec(), "(double) " + x, "(double) " + y, "(double) " + z));
                }
                // The integer expression is evaluated in C int, then widened to double.
                case Node.IntToDouble i ->
                    tmp(sb, "(R) (double) (" + evInt(i.value(), sb) + ")");
                // Rounds through float, reproducing a float cast in the compiled code.
                case Node.RoundFloat r -> tmp(sb, "(R) (float) " + ev(r.value(), sb));
            };
        }

        /**
         * Java's binary operations with their short cuts. A constant side is inlined. MUL skips b
         * when a is 0, MIN skips it when a is below b's known minimum, and MAX when a is above b's
         * maximum, so b's code and memo effects run only when they can change the result.
         */
        private String ap2(Node.Ap2 a, StringBuilder sb) {
            // a constant operand of + or * is emitted inline as a literal
            if ((a.type() == Node.Ap2Type.ADD || a.type() == Node.Ap2Type.MUL)) {
                // A constant on either side: ADD and MUL are symmetric, so the other side is
                // evaluated and the literal applied to it.
                Node.Const k = a.a() instanceof Node.Const c1 ? c1
                    : a.b() instanceof Node.Const c2 ? c2 : null;
                if (k != null) {
                    Node other = a.a() == k ? a.b() : a.a();
                    String v = ev(other, sb);
                    return tmp(sb, v + (a.type() == Node.Ap2Type.MUL ? " * " : " + ")
                        + lit(k.value()));
                }
            }
            String d0 = ev(a.a(), sb);
            if (a.type() == Node.Ap2Type.ADD)
                return tmp(sb, d0 + " + " + ev(a.b(), sb));
            String out = t();
            sb.append("  R ").append(out).append(";\n");
            switch (a.type()) {
                // a == 0 gives 0 without evaluating b, so a = 0 with b = NaN gives 0.
                case MUL -> sb.append("  if (").append(d0).append(" == 0) ").append(out)
                    .append(" = ").append(lit(0.0)).append("; else {\n");
                // MIN: when a is below b.min(), min(a, b) is a for every b in range, so b is
                // skipped.
                case MIN -> sb.append("  if (").append(d0).append(" < ").append(lit(a.b().min()))
                    .append(") ").append(out).append(" = ").append(d0).append("; else {\n");
                // MAX mirrors this with b.max().
                case MAX -> sb.append("  if (").append(d0).append(" > ").append(lit(a.b().max()))
                    .append(") ").append(out).append(" = ").append(d0).append("; else {\n");
                default -> throw new IllegalStateException();
            }
            String b = ev(a.b(), sb);
            String op = switch (a.type()) {
                case MUL -> d0 + " * " + b;
                // jmin and jmax follow Java's Math.min and Math.max for NaN and signed zeros.
                case MIN -> "jmin(" + d0 + ", " + b + ")";
                default -> "jmax(" + d0 + ", " + b + ")";
            };
            sb.append("  ").append(out).append(" = ").append(op).append(";\n  }\n");
            return out;
        }

        /** Writes the spline's coordinates into c->cv and calls its generated function. */
        private String spline(Node.Spline s, StringBuilder sb) {
            // A constant spline becomes its literal.
            if (s.spline() instanceof Node.SplineConst k) return lit(k.value());
            // Coordinates of this spline and of every nested spline, in first-seen order.
            Map<Node, Boolean> coords = new LinkedHashMap<>();
            splineCoords(s.spline(), coords);
            for (Node c : coords.keySet()) {
                // Each coordinate node gets one cv slot for the whole program, shared by every
                // spline and mode that uses it.
                Integer idx = coordIndex.computeIfAbsent(c, key -> coordIndex.size());
                String v = ev(c, sb);
                // Stored as float, the type the spline evaluators compute in.
                sb.append("  c->cv[").append(idx).append("] = (float) ").append(v).append(";\n");
            }
            int id = registerSpline((Node.SplineMulti) s.spline());
            // Calls the evaluator for the spline's depth, e.g. spl_2 for a spline with one level
            // of child splines.
            return tmp(sb, "(R) " + splineFn("spl_", id) + "(c, " + id + ")");
        }

        /** Emits a three-way compare (integer, or double with the DCMPL/DCMPG NaN result)
         *  and tests its sign. */
        private String cond(Node.Cond c, StringBuilder sb) {
            String cmp;
            // An integer compare is exact; only the sign of the three-way result matters.
            if (c.kind() == Node.CmpKind.ICMP) {
                String a = evInt(c.intA(), sb), b = evInt(c.intB(), sb);
                cmp = "((" + a + ") < (" + b + ") ? -1 : ((" + a + ") == (" + b + ") ? 0 : 1))";
            } else {
                String a = ev(c.a(), sb), b = ev(c.b(), sb);
                // DCMPL yields -1 and DCMPG 1 when either side is NaN, so GT after DCMPG is true
                // for NaN and GT after DCMPL is false.
                String nan = c.kind() == Node.CmpKind.DCMPL ? "-1" : "1";
                cmp = "((isnan(" + a + ") || isnan(" + b + ")) ? " + nan
                    + " : ((" + a + ") < (" + b + ") ? -1 : ((" + a + ") == (" + b
                    + ") ? 0 : 1)))";
            }
            String r = t();
            sb.append("  int ").append(r).append(" = ").append(cmp).append(";\n");
            // The branch op tests the three-way result against 0.
            String op = switch (c.op()) {
                case EQ -> " == 0";
                case NE -> " != 0";
                case LT -> " < 0";
                case GE -> " >= 0";
                case GT -> " > 0";
                case LE -> " <= 0";
            };
            return r + op;
        }

        /** Extern calls go to their C functions; $op arithmetic and a fixed set of
         *  Math/Mth functions map to C; any other static call is unsupported. */
        private String staticCall(Node.StaticCall c, StringBuilder sb) {
            // Extern samplers take their table pointers and the three coordinate arguments as
            // doubles; args 1 to 3 are the coordinates and arg 0 is the sampler id.
            String extern = extern(c);
            if (extern != null) {
                return tmp(sb, "(R) (double) " + extern + "("
                    + externTables(c) + ", (double) "
                    + ev((Node) c.args().get(1), sb) + ", (double) "
                    + ev((Node) c.args().get(2), sb) + ", (double) "
                    + ev((Node) c.args().get(3), sb) + ")");
            }
            List<String> a = new ArrayList<>();
            // Int arguments come in as parenthesised C int expressions.
            for (Object arg : c.args())
                a.add(arg instanceof Node n ? ev(n, sb) : "(" + evInt((INode) arg, sb) + ")");
            // $op calls are compiled double arithmetic; any name other than add, subtract,
            // multiply and divide is emitted as fmod.
            if (c.owner().equals("$op")) {
                String op = switch (c.name()) {
                    case "dadd" -> " + "; case "dsub" -> " - ";
                    case "dmul" -> " * "; case "ddiv" -> " / "; default -> null;
                };
                return tmp(sb, op != null ? a.get(0) + op + a.get(1)
                    : "fmod(" + a.get(0) + ", " + a.get(1) + ")");
            }
            // Only calls whose C form matches Java bit for bit are mapped; every other static call
            // stops emission.
            String ckey = staticKey(c.owner(), c.name(), c.desc());
            String expr = switch (ckey) {
                case "java/lang/Math.abs(D)D" -> "fabs(" + a.get(0) + ")";
                case "java/lang/Math.min(DD)D" -> "jmin(" + a.get(0) + ", " + a.get(1) + ")";
                case "java/lang/Math.max(DD)D" -> "jmax(" + a.get(0) + ", " + a.get(1) + ")";
                case "java/lang/Math.floor(D)D" -> "floor(" + a.get(0) + ")";
                case "java/lang/Math.ceil(D)D" -> "ceil(" + a.get(0) + ")";
                case "java/lang/Math.sqrt(D)D" -> "sqrt(" + a.get(0) + ")";
                case "net/minecraft/util/Mth.clamp(DDD)D" -> "jclamp(" + String.join(", ", a) + ")";
                case "net/minecraft/util/Mth.clampedMap(DDDDD)D" ->
                    "jclampedMap(" + String.join(", ", a) + ")";
                default -> throw new Unsupported("static call " + ckey + " (not bit-exact on the GPU)");
            };
            return tmp(sb, expr);
        }

		/**
		 * Integer expressions stay as nested C expressions without temporaries, except for the
		 * condition of a select.
		 */
		private String evInt(INode n, StringBuilder sb) {
			return switch (n) {
				case INode.IntConst c -> Integer.toString(c.value());
				case INode.IntCoord c -> c.axis() == 0 ? "c->bx" : c.axis() == 1 ? "c->by" : "c->bz";
				case INode.IntBin b -> {
					String x = evInt(b.a(), sb), y = evInt(b.b(), sb);
					yield switch(b.op()) {
						case ADD -> "(" + x + " + " + y + ")";
						case SUB -> "(" + x + " - " + y + ")";
						case MUL -> "(" + x + " * " + y + ")";
						case DIV -> "(" + x + " / " + y + ")";
						case REM -> "(" + x + " % " + y + ")";
						// Shift counts are masked with 31, as in Java.
						case SHL -> "(" + x + " << (" + y + " & 31))";
						case SHR -> "(" + x + " >> (" + y + " & 31))";
						// Unsigned shift through uint, matching Java's >>>.
						case USHR -> "(int) ((uint) " + x + " >> (" + y + " & 31))";
						case AND -> "(" + x + " & " + y + ")";
						case OR -> "(" + x + " | " + y + ")";
						case XOR -> "(" + x + " ^ " + y + ")";
					};
				}
				case INode.IntNeg g -> "(-" + evInt(g.a(), sb) + ")";
				case INode.DoubleToInt d -> "convert_int_sat_rtz((double) " + ev(d.value(), sb) + ")";
				case INode.IntStaticCall c -> {
					String key = staticKey(c.owner(), c.name(), c.desc());
					if (key.equals("net/minecraft/util/Mth.floor(D)I"))
						yield "jfloor((double) " + ev((Node) c.args().get(0), sb) + ")";
					throw new Unsupported("int static call " + key);
				}
				case INode.SelectInt s -> "((" + cond(s.cond(), sb) + ") ? (" + evInt(s.whenJump(), sb)
						+ ") : (" + evInt(s.whenFall(), sb) + "))";
			};
		}
    }

    private String c2dFields = "", c2dPaths = "";

	private static Mode baseMode(CMode m) {
		return switch (m) {
			case CORNER -> Mode.CORNER;
			case BLOCK -> Mode.BLOCK;
			case VEIN -> Mode.VEIN;
		};
	}

	// ------------------------------------------------------------------
	// Certified single-precision kernel
	// ------------------------------------------------------------------
	// Every emitted value is paired with a C expression bounding its
	// absolute error; the bound terms are emitted as float literals rounded up.

	/** Renders a non-negative, finite error bound as a float literal rounded up. */
	static String up(double v) {
		if (!(v >= 0.0) || Double.isInfinite(v))
			throw new Unsupported("unbounded certified error term " + v);
		return v == 0.0 ? "0.0f" : flit(ceilF(v));
	}

	/** A float literal for the constant, with the error of rounding it to float. */
	private static V constant(double c) {
		float f = (float) c;
		if (Double.isNaN(c) || Double.isInfinite(c))
			throw new Unsupported("non-finite constant " + c);
		return new V(flit(f), up(Math.abs(c - f)));
	}

	/**
	 * Emits the certified corner, block and vein functions with their
	 * prototypes.
	 */
	private void certifiedFunctions(StringBuilder out, StringBuilder protos) {
		List<Node> blockRoots = List.of(cellRoot, routerRoot("barrier"));
		List<Node> veinRoots = List.of(routerRoot("vein_toggle"), routerRoot("vein_ridged"),
				routerRoot("vein_gap"));
		certifiedRoots(CMode.CORNER, "cr32_", roots, null, out, protos);
		certifiedRoots(CMode.BLOCK, "bk32_", blockRoots, new String[]{"final", "barrier"}, out, protos);
		certifiedRoots(CMode.VEIN, "vn32_", veinRoots, new String[]{"toggle", "ridged", "gap"}, out, protos);
	}

	private void certifiedRoots(CMode mode, String prefix, List<Node> group, String[] names,
			StringBuilder out, StringBuilder protos) {
		CFn fn = new CFn(mode, group);
		for (int i = 0; i < group.size(); i++) {
			String name = prefix + (names == null ? Integer.toString(i) : names[i]);
			fn.tmp = 0;
			StringBuilder body = new StringBuilder();
			V v = fn.ev(group.get(i), body);
			protos.append("float ").append(name).append("(Ctx* c, float* e);\n");
			out.append("NI float ").append(name).append("(Ctx* c, float* e) {\n")
					.append(body).append("  *e = ").append(v.e()).append(";\n")
					.append("  return ").append(v.v()).append(";\n}\n");
		}
	}

	/** Smallest float not below {@code v}. */
	static float ceilF(double v) {
		float f = (float) v;
		return f < v ? Math.nextUp(f) : f;
	}

	/** Largest float not above {@code v}. */
	static float floorF(double v) {
		float f = (float) v;
		return f > v ? Math.nextDown(f) : f;
	}

	/** A float value expression and its error-bound expression. */
	private record V(String v, String e) {
	}

	private final class CFn {
		final CMode mode;
		final Mode base;
		final Set<Node> shared;
		final Map<Node, Integer> memo = new IdentityHashMap<>();
		int tmp;

		CFn(CMode mode, List<Node> fnRoots) {
			this.mode = mode;
			this.base = ClEmitter.baseMode(mode);
			this.shared = ClEmitter.this.shared(base, fnRoots);
		}

		private V tmp(StringBuilder sb, String v, String e) {
			String n = "t" + tmp, en = "e" + tmp;
			tmp++;
			sb.append("  float ").append(n).append(" = ").append(v).append(";\n");
			sb.append("  float ").append(en).append(" = ").append(e).append(";\n");
			return new V(n, en);
		}

		private V decl(StringBuilder sb) {
			String n = "t" + tmp, en = "e" + tmp;
			tmp++;
			sb.append("  float ").append(n).append(", ").append(en).append(";\n");
			return new V(n, en);
		}

		V ev(Node n, StringBuilder sb) {
			if (n instanceof Node.Const c)
				return constant(c.value());
			if (mode == CMode.CORNER) {
				Integer h = hoistIndex.get(n);
				if (h != null)
					return readRounded(sb, "c->hz[c->hbase + " + h + "]");
			}
			if (mode == CMode.BLOCK) {
				Integer bh = blockHoistIndex.get(n);
				if (bh != null)
					return readRounded(sb, "c->bh[c->bhbase + " + bh + "]");
			}
			if (shared.contains(n))
				return sharedCall(n, sb);
			return compute(n, sb);
		}

		/** Rounds a double expression to float, with the rounding error as its bound. */
		private V readRounded(StringBuilder sb, String doubleExpr) {
			String n = "t" + tmp, en = "e" + tmp, d = "d" + tmp;
			tmp++;
			sb.append("  double ").append(d).append(" = ").append(doubleExpr).append(";\n");
			sb.append("  float ").append(n).append(" = (float) ").append(d).append(";\n");
			sb.append("  float ").append(en).append(" = rerr(").append(d).append(", ").append(n)
					.append(");\n");
			return new V(n, en);
		}

		/**
		 * Calls a helper emitted once per shared node, which caches its value and
		 * error in the context slots.
		 */
		private V sharedCall(Node n, StringBuilder sb) {
			Integer id = memo.get(n);
			String name = "sc" + mode.name().charAt(0) + "_" + (id == null ? memo.size() : id);
			if (id == null) {
				id = memo.size();
				memo.put(n, id);
				cmemoCounts.merge(mode, 1, Integer::sum);
				chelperProtos.append("float ").append(name).append("(Ctx* c, float* e);\n");
				StringBuilder b = new StringBuilder();
				int saved = tmp;
				V v = compute(n, b);
				tmp = saved;
				String slot = "MF_" + mode.name() + " + " + id;
				chelpers.append("NI float ").append(name).append("(Ctx* c, float* e) {\n")
						.append("  if (c->fk[").append(slot).append("]) { *e = c->fe[").append(slot)
						.append("]; return c->fv[").append(slot).append("]; }\n");
				chelpers.append(b);
				chelpers.append("  c->fv[").append(slot).append("] = ").append(v.v())
						.append("; c->fe[").append(slot).append("] = ").append(v.e())
						.append("; c->fk[").append(slot).append("] = 1; *e = ").append(v.e())
						.append("; return ").append(v.v()).append(";\n}\n");
			}
			String r = "t" + tmp, er = "e" + tmp;
			tmp++;
			sb.append("  float ").append(er).append(";\n");
			sb.append("  float ").append(r).append(" = ").append(name).append("(c, &").append(er)
					.append(");\n");
			return new V(r, er);
		}

		private V compute(Node n, StringBuilder sb) {
			return switch (n) {
				case Node.Const c -> constant(c.value());
				case Node.Ap2 a -> ap2(a, sb);
				case Node.MulOrAdd m -> mulOrAdd(ev(m.input(), sb), m.mul(), m.argument(), sb);
				case Node.Mapped m -> mapped(m, sb);
				case Node.Clamp c -> {
					V a = ev(c.input(), sb);
					float lo = (float) c.lo(), hi = (float) c.hi();
					String eb = up(Math.max(Math.abs(c.lo() - lo), Math.abs(c.hi() - hi)));
					yield tmp(sb, "(" + a.v() + " < " + flit(lo) + " ? " + flit(lo)
							+ " : jminf(" + a.v() + ", " + flit(hi) + "))",
							"((" + a.v() + " - " + flit(hi) + " > SAFE(" + a.e() + ") || "
									+ flit(lo) + " - " + a.v() + " > SAFE(" + a.e() + ")) ? " + eb
									+ " : fmax(" + a.e() + ", " + eb + "))");
				}
				case Node.RangeChoice r -> rangeChoice(r, sb);
				case Node.YGradient y ->
					readRounded(sb, "jclampedMap((double) c->by, " + dlit(y.fromY()) + ", " + dlit(y.toY())
							+ ", " + dlit(y.fromValue()) + ", " + dlit(y.toValue()) + ")");
				case Node.Noise no -> noise32(no.spec(), ffCoord("c->bx", no.xzScale()),
						ffCoord("c->by", no.yScale()), ffCoord("c->bz", no.xzScale()),
						"0.0f", "0.0f", "0.0f", sb);
				case Node.ShiftedNoise s -> {
					V sx = ev(s.shiftX(), sb), sy = ev(s.shiftY(), sb), sz = ev(s.shiftZ(), sb);
					String x = "ff_add(" + ffCoord("c->bx", s.xzScale()) + ", (ff) (" + sx.v() + ", 0.0f))";
					String y = "ff_add(" + ffCoord("c->by", s.yScale()) + ", (ff) (" + sy.v() + ", 0.0f))";
					String z = "ff_add(" + ffCoord("c->bz", s.xzScale()) + ", (ff) (" + sz.v() + ", 0.0f))";
					yield noise32(s.spec(), x, y, z, sx.e(), sy.e(), sz.e(), sb);
				}
				case Node.ShiftA s -> scale4(noise32(s.spec(), ffCoord("c->bx", 0.25),
						"((ff) (0.0f, 0.0f))", ffCoord("c->bz", 0.25), "0.0f", "0.0f", "0.0f", sb), sb);
				case Node.ShiftB s -> scale4(noise32(s.spec(), ffCoord("c->bz", 0.25),
						ffCoord("c->bx", 0.25), "((ff) (0.0f, 0.0f))", "0.0f", "0.0f", "0.0f", sb), sb);
				case Node.Shift s -> scale4(noise32(s.spec(), ffCoord("c->bx", 0.25),
						ffCoord("c->by", 0.25), ffCoord("c->bz", 0.25), "0.0f", "0.0f", "0.0f", sb), sb);
				case Node.Weird w -> weird(w, sb);
				case Node.Spline s -> spline32(s, sb);
				case Node.Blended b -> {
					usedBlended.set(b.spec());
					String valueName = "t" + tmp;
					String errName = "e" + tmp;
					tmp++;
					sb.append("  float ").append(errName).append(";\n  float ").append(valueName)
							.append(" = bn32(c, ").append(b.spec()).append(", c->bx, c->by, c->bz, &")
							.append(errName).append(");\n");
					yield new V(valueName, errName);
				}
				case Node.BlendDensity b -> ev(b.input(), sb);
				case Node.BlendAlpha a -> new V("1.0f", "0.0f");
				case Node.BlendOffset o -> new V("0.0f", "0.0f");
				case Node.Beardifier b -> {
					if (mode != CMode.BLOCK && !(mode == CMode.CORNER && perChunkCorners))
						throw new Unsupported("beardifier outside the block tree");
					yield readRounded(sb, "(double) beard(c)");
				}
				case Node.Marker m -> marker(m, sb);
				case Node.StaticCall c -> staticCall32(c, sb);
				case Node.Select s -> {
					String cond = cond32(s.cond(), sb);
					V out = decl(sb);
					sb.append("  if (").append(cond).append(") {\n");
					V a = ev(s.whenJump(), sb);
					sb.append("  ").append(out.v()).append(" = ").append(a.v()).append("; ")
							.append(out.e()).append(" = ").append(a.e()).append(";\n  } else {\n");
					V b = ev(s.whenFall(), sb);
					sb.append("  ").append(out.v()).append(" = ").append(b.v()).append("; ")
							.append(out.e()).append(" = ").append(b.e()).append(";\n  }\n");
					yield out;
				}
				case Node.IntToDouble i -> {
					String iv = evInt32(i.value(), sb);
					String name = "t" + tmp;
					V v = tmp(sb, "(float) (" + iv + ")", "0.0f");
					// ints at or beyond 2^24 are not exact in float
					sb.append("  if (fabs(").append(name).append(") >= 0x1p24f) ")
							.append(v.e()).append(" = RND(").append(name).append(");\n");
					yield v;
				}
				case Node.RoundFloat r -> {
					V a = ev(r.value(), sb);
					yield tmp(sb, a.v(), "(" + a.e() + " > 0.0f ? " + a.e() + " + RND("
							+ a.v() + ") : 0.0f)");
				}
				case Node.NoiseAt na -> {
					String[] x = ffCoordinate(na.x(), sb), y = ffCoordinate(na.y(), sb),
							z = ffCoordinate(na.z(), sb);
					yield noise32(na.spec(), x[0], y[0], z[0], x[1], y[1], z[1], sb);
				}
				default -> throw new Unsupported(
						"certified fp32 does not cover " + n.getClass().getSimpleName());
			};
		}


        private V staticCall32(final Node.StaticCall c, final StringBuilder sb) {
            final String extern = extern(c);
            if (extern != null) {
                final String[] xyz = new String[3];
                final StringBuilder doubt = new StringBuilder();
                for (int a = 0; a < 3; a++) {
                    final Node arg = (Node) c.args().get(a + 1);
                    String d = exactDouble(arg);
                    if (d == null) {
                        final V v = this.ev(arg, sb);
                        d = "(double) " + v.v();
                        doubt.append(doubt.length() == 0 ? "" : " || ").append(v.e()).append(" != 0.0f");
                    }
                    xyz[a] = d;
                }
                if (doubt.length() > 0) { sb.append("  if (").append(doubt).append(") c->unc |= 256;\n"); }
                return this.tmp(sb, extern + "(" + externTables(c) + ", " + xyz[0] + ", " + xyz[1] + ", " + xyz[2] + ")", "0.0f");
            }
            if (!c.owner().equals("$op") && staticKey(c.owner(), c.name(), c.desc())
                    .equals("net/minecraft/util/Mth.clampedMap(DDDDD)D")
                    && c.args().get(0) instanceof final Node.IntToDouble yi
                    && c.args().subList(1, 5).stream().allMatch(o1 -> o1 instanceof Node.Const)) {
                final StringBuilder lits = new StringBuilder();
                for (final Object o : c.args().subList(1, 5)) lits.append(", ").append(dlit(((Node.Const) o).value()));
                return this.readRounded(sb, "jclampedMap((double) (" + this.evInt32(yi.value(), sb) + ")" + lits + ")");
            }
            final List<V> a = new ArrayList<>();
            for (final Object o : c.args())
                if (o instanceof final Node n) a.add(this.ev(n, sb)); else throw new Unsupported("certified fp32: static call " + c.name() + " with an int argument");
            final String key = c.owner().equals("$op") ? "$op." + c.name() : staticKey(c.owner(), c.name(), c.desc());
            final String n0 = "t" + this.tmp;
            switch (key) {
                case "$op.dadd": case "$op.dsub": {
                    final V v = this.tmp(sb, a.get(0).v() + (key.equals("$op.dadd") ? " + " : " - ") + a.get(1).v(), "0.0f");
                    sb.append("  ").append(v.e()).append(" = ").append(a.get(0).e()).append(" + ").append(a.get(1).e()).append(" + RND(").append(n0).append(");\n");
                    return v;
                }
                case "$op.dmul": {
                    final V x = a.get(0), y = a.get(1);
                    final V v = this.tmp(sb, x.v() + " * " + y.v(), "0.0f");
                    sb.append("  ").append(v.e()).append(" = fabs(").append(x.v()).append(") * ").append(y.e()).append(" + fabs(")
                            .append(y.v()).append(") * ").append(x.e()).append(" + ").append(x.e()).append(" * ").append(y.e())
                            .append(" + RND(").append(n0).append(");\n");
                    return v;
                }
                case "$op.ddiv": {
                    final V x = a.get(0), y = a.get(1);
                    // Flagged unless y's error band clearly excludes zero.
                    sb.append("  if (!(fabs(").append(y.v()).append(") > 2.0f * ").append(y.e()).append(")) c->unc |= 256;\n");
                    final V v = this.tmp(sb, "fdivx(" + x.v() + ", " + y.v() + ")", "0.0f");
                    sb.append("  ").append(v.e()).append(" = (").append(x.e()).append(" + fabs(").append(n0).append(") * ").append(y.e())
                            .append(") / fmax(fabs(").append(y.v()).append(") - ").append(y.e()).append(", 0x1p-126f) + RND(")
                            .append(n0).append(");\n");
                    return v;
                }
                case "java/lang/Math.abs(D)D":
                    return this.tmp(sb, "fabs(" + a.get(0).v() + ")", a.get(0).e());
                case "java/lang/Math.min(DD)D": case "java/lang/Math.max(DD)D": {
                    final String args = a.get(0).v() + ", " + a.get(1).v();
                    return this.tmp(sb, (key.contains("min") ? "jminf(" : "jmaxf(") + args + ")",
                            (key.contains("min") ? "MINE(" : "MAXE(") + args + ", " + a.get(0).e() + ", " + a.get(1).e() + ")");
                }
                case "java/lang/Math.floor(D)D": case "java/lang/Math.ceil(D)D": {
                    final String f = key.contains("floor") ? "floor" : "ceil";
                    final V x = a.get(0);
                    sb.append("  if (").append(f).append("((double) ").append(x.v()).append(" - (double) ").append(x.e())
                            .append(") != ").append(f).append("((double) ").append(x.v()).append(" + (double) ").append(x.e())
                            .append(")) c->unc |= 256;\n"); // error band straddles an integer boundary
                    return this.tmp(sb, f + "(" + x.v() + ")", "0.0f");
                }
                case "java/lang/Math.sqrt(D)D": {
                    final V x = a.get(0);
                    // Flagged unless x - e > 0.
                    sb.append("  if (!(").append(x.v()).append(" > ").append(x.e()).append(")) c->unc |= 256;\n");
                    final V v = this.tmp(sb, "sqrt(" + x.v() + ")", "0.0f");
                    sb.append("  ").append(v.e()).append(" = ").append(x.e()).append(" / fmax(").append(n0)
                            .append(" + sqrt(fmax(").append(x.v()).append(" - ").append(x.e()).append(", 0.0f)), 0x1p-126f) + RND(")
                            .append(n0).append(");\n");
                    return v;
                }
                case "net/minecraft/util/Mth.clamp(DDD)D": {
                    final V x = a.get(0), lo = a.get(1), hi = a.get(2);
                    // Flagged when the bounds' error bands may cross and x lies within the combined error of lo.
                    sb.append("  if (").append(lo.v()).append(" + ").append(lo.e()).append(" > ").append(hi.v())
                            .append(" - ").append(hi.e()).append(" && fabs(").append(x.v()).append(" - ").append(lo.v())
                            .append(") <= SAFE(").append(x.e()).append(" + ").append(lo.e()).append(")) c->unc |= 256;\n");
                    return this.tmp(sb,
                            "(" + x.v() + " < " + lo.v() + " ? " + lo.v() + " : jminf(" + x.v() + ", " + hi.v() + "))",
                            "fmax(" + x.e() + ", fmax(" + lo.e() + ", " + hi.e() + "))");
                }
                default:
                    throw new Unsupported("certified fp32: static call " + key);
            }
        }

        private String cond32(final Node.Cond c, final StringBuilder sb) {
            final String cmp;
            if (c.kind() == Node.CmpKind.ICMP) {
                final String a = this.evInt32(c.intA(), sb), b = this.evInt32(c.intB(), sb);
                cmp = "((" + a + ") < (" + b + ") ? -1 : ((" + a + ") == (" + b + ") ? 0 : 1))";
            } else if (c.a() == c.b()) {
                // Self-compare is 0 unless the value is NaN; flagged when it is NaN
                // or its error bound is not finite.
                final V a = this.ev(c.a(), sb);
                sb.append("  if (isnan(").append(a.v()).append(") || !isfinite(").append(a.e()).append(
                        ")) c->unc |= 256;\n");
                cmp = "(isnan(" + a.v() + ") ? " + (c.kind() == Node.CmpKind.DCMPL ? "-1" : "1") + " : 0)";
            } else {
                final V a = this.ev(c.a(), sb);
                final V b = this.ev(c.b(), sb);
                // Flagged when |a-b| lies within the combined error band, since the
                // sign of the difference could then flip.
                sb.append("  if (fabs((double) ").append(a.v()).append(" - (double) ").append(b.v()).append(") <= (double) SAFE(")
                        .append(a.e()).append(" + ").append(b.e()).append(") && (").append(a.e())
                        .append(" > 0.0f || ").append(b.e()).append(" > 0.0f)) c->unc |= 256;\n");
                // NaN honors the instruction's bias: dcmpg -> 1, dcmpl -> -1.
                final String nan = c.kind() == Node.CmpKind.DCMPL ? "-1" : "1";
                cmp = "((isnan(" + a.v() + ") || isnan(" + b.v() + ")) ? " + nan + " : ((" + a.v() + ") < (" + b.v() + ")"
                        + " ? -1 : ((" + a.v() + ") == (" + b.v() + ") ? 0 : 1)))";
            }
            final String r = "q" + this.tmp++;
            sb.append("  int ").append(r).append(" = ").append(cmp).append(";\n");
            return r + switch (c.op()) {
                case EQ -> " == 0";
                case NE -> " != 0";
                case LT -> " < 0";
                case GE -> " >= 0";
                case GT -> " > 0";
                case LE -> " <= 0";
            };
        }

        private String evInt32(final INode n, final StringBuilder sb) {
            return switch (n) {
                case final INode.IntConst c -> Integer.toString(c.value());
                case final INode.IntCoord c -> c.axis() == 0 ? "c->bx" : c.axis() == 1 ? "c->by" : "c->bz";
                case final INode.IntBin b -> {
                    final String x = this.evInt32(b.a(), sb), y = this.evInt32(b.b(), sb);
                    yield switch (b.op()) {
                        case ADD -> "(" + x + " + " + y + ")";
                        case SUB -> "(" + x + " - " + y + ")";
                        case MUL -> "(" + x + " * " + y + ")";
                        case DIV -> "(" + x + " / " + y + ")";
                        case REM -> "(" + x + " % " + y + ")";
                        case SHL -> "(" + x + " << (" + y + " & 31))";
                        case SHR -> "(" + x + " >> (" + y + " & 31))";
                        case USHR -> "(int) ((uint) " + x + " >> (" + y + " & 31))";
                        case AND -> "(" + x + " & " + y + ")";
                        case OR -> "(" + x + " | " + y + ")";
                        case XOR -> "(" + x + " ^ " + y + ")";
                    };
                }
                case final INode.IntNeg g -> "(-" + this.evInt32(g.a(), sb) + ")";
                case final INode.DoubleToInt d when d.value() instanceof final Node.StaticCall s
                        && s.owner().equals("$op") && s.name().equals("dadd")
                        && s.args().get(0) instanceof final Node.IntToDouble i && s.args().get(1) instanceof final Node shift -> {
                    // (int) (double(x) + shift): flagged when the shift's error band
                    // changes the truncated result.
                    final String base = "(double) (" + this.evInt32(i.value(), sb) + ")";
                    final V v = this.ev(shift, sb);
                    final String r = "q" + this.tmp++;
                    sb.append("  int ").append(r).append(" = convert_int_sat_rtz(").append(base).append(" + (double) ").append(v.v()).append(");\n");
                    sb.append("  if (convert_int_sat_rtz(").append(base).append(" + ((double) ").append(v.v())
                            .append(" - (double) ").append(v.e()).append(")) != convert_int_sat_rtz(").append(base).append(" + ((double) ")
                            .append(v.v()).append(" + (double) ").append(v.e()).append("))) c->unc |= 256;\n");
                    yield r;
                }
                case final INode.DoubleToInt d -> {
                    final V v = this.ev(d.value(), sb);
                    final String r = "q" + this.tmp++;
                    sb.append("  int ").append(r).append(" = convert_int_sat_rtz((double) ").append(v.v()).append(");\n");
                    sb.append("  if (convert_int_sat_rtz((double) ").append(v.v()).append(" - (double) ").append(v.e())
                            .append(") != convert_int_sat_rtz((double) ").append(v.v()).append(" + (double) ").append(v.e())
                            .append(")) c->unc |= 256;\n");
                    yield r;
                }
                case final INode.IntStaticCall c -> {
                    final String key = staticKey(c.owner(), c.name(), c.desc());
                    if (!key.equals("net/minecraft/util/Mth.floor(D)I"))
                        throw new Unsupported("certified fp32: int static call " + key);
                    final V v = this.ev((Node) c.args().get(0), sb);
                    final String r = "q" + this.tmp++;
                    sb.append("  int ").append(r).append(" = jfloor((double) ").append(v.v()).append(");\n");
                    sb.append("  if (jfloor((double) ").append(v.v()).append(" - (double) ").append(v.e())
                            .append(") != jfloor((double) ").append(v.v()).append(" + (double) ").append(v.e())
                            .append(")) c->unc |= 256;\n");
                    yield r;
                }
                case final INode.SelectInt s -> {
                    final String cond = this.cond32(s.cond(), sb);
                    final String a = this.evInt32(s.whenJump(), sb), b = this.evInt32(s.whenFall(), sb);
                    yield "((" + cond + ") ? (" + a + ") : (" + b + "))";
                }
            };
        }

        private String[] ffCoordinate(final Node n, final StringBuilder sb) {
            final String exact = this.ffExact(n, sb);
            if (exact != null) return new String[] {exact, "0.0f"};
            if (n instanceof final Node.StaticCall s && s.owner().equals("$op") && s.name().equals("dadd")
                    && s.args().get(0) instanceof final Node a && s.args().get(1) instanceof final Node b) {
                final String fa = this.ffExact(a, sb);
                if (fa != null) {
                    // Exact part plus an fp32 offset that carries its own error bound.
                    final V v = this.ev(b, sb);
                    return new String[] {"ff_add(" + fa + ", (ff) (" + v.v() + ", 0.0f))", v.e()};
                }
            }
            final V v = this.ev(n, sb);
            return new String[] {"((ff) (" + v.v() + ", 0.0f))", v.e()};
        }

        private String ffExact(final Node n, final StringBuilder sb) {
            if (n instanceof final Node.Const k && (k.value() == 0.0 && Double.doubleToRawLongBits(k.value()) == 0L))
                return "((ff) (0.0f, 0.0f))";
            if (n instanceof final Node.IntToDouble i) return ffCoord("(" + this.evInt32(i.value(), sb) + ")", 1.0);
            if (n instanceof final Node.StaticCall s && s.owner().equals("$op") && s.name().equals("dmul")
                    && s.args().get(0) instanceof final Node.IntToDouble i && s.args().get(1) instanceof final Node.Const k)
                return ffCoord("(" + this.evInt32(i.value(), sb) + ")", k.value());
            return null;
        }

        private static String ffCoord(final String axis, final double scale) {
            if (scale == 0.0) return "((ff) (0.0f, 0.0f))";
            if (scale == 1.0) return "ff_int(" + axis + ")";
            final float hi = (float) scale;
            if (hi == scale) return "ff_mulf(ff_int(" + axis + "), " + flit(hi) + ")";
            // Scale not exact in fp32: pass it as a hi/lo pair.
            return "ff_mulc(ff_int(" + axis + "), " + flit(hi) + ", " + flit((float) (scale - hi)) + ")";
        }

        private V scale4(final V n, final StringBuilder sb) {
            return this.tmp(sb, n.v() + " * 4.0f", n.e() + " * 4.0f");
        }

        private V mulOrAdd(final V a, final boolean mul, final double arg, final StringBuilder sb) {
            final V k = constant(arg);
            final String n0 = "t" + this.tmp;
            if (mul) {
                final V v = this.tmp(sb, a.v() + " * " + k.v(), "0.0f");
                sb.append("  ").append(v.e()).append(" = ").append(a.e()).append(" * fabs(").append(k.v()).append(") + fabs(")
                        .append(a.v()).append(") * ").append(k.e()).append(" + ").append(a.e()).append(" * ").append(k.e())
                        .append(" + RND(").append(n0).append(");\n");
                return v;
            }
            final V v = this.tmp(sb, a.v() + " + " + k.v(), "0.0f");
            sb.append("  ").append(v.e()).append(" = ").append(a.e()).append(" + ").append(k.e()).append(" + RND(")
                    .append(n0).append(");\n");
            return v;
        }

        private V ap2(final Node.Ap2 a, final StringBuilder sb) {
            // Constant operand: emit the add or multiply against the constant directly.
            if (a.type() == Node.Ap2Type.ADD || a.type() == Node.Ap2Type.MUL) {
                final Node.Const k = a.a() instanceof Node.Const c1 ? c1 : a.b() instanceof Node.Const c2 ? c2 : null;
                if (k != null) {
                    final Node other = a.a() == k ? a.b() : a.a();
                    return this.mulOrAdd(this.ev(other, sb), a.type() == Node.Ap2Type.MUL, k.value(), sb);
                }
            }
            final V x = this.ev(a.a(), sb);
            if (a.type() == Node.Ap2Type.ADD) {
                final V y = this.ev(a.b(), sb);
                final String n0 = "t" + this.tmp;
                final V v = this.tmp(sb, x.v() + " + " + y.v(), "0.0f");
                sb.append("  ").append(v.e()).append(" = ").append(x.e()).append(" + ").append(y.e()).append(" + RND(").append(n0).append(");\n");
                return v;
            }
            final V out = this.decl(sb);
            switch (a.type()) {
                case MUL: {
                    final double bmax = Math.max(Math.abs(a.b().min()), Math.abs(a.b().max()));
                    // x == 0 short-circuits to 0 without evaluating b.
                    sb.append("  if (").append(x.v()).append(" == 0.0f) { ").append(out.v()).append(" = 0.0f; ");
                    if (bmax < 1.2676506002282294E30) {    // 2^100
                        sb.append(out.e()).append(" = ").append(x.e()).append(" * ").append(up(bmax)).append("; } else {\n");
                    } else {
                        // b's range is too large to bound; flagged when x carries any error.
                        sb.append(out.e()).append(" = 0.0f; if (").append(x.e()).append(" > 0.0f) c->unc |= 256; } else {\n");
                    }
                    final V y = this.ev(a.b(), sb);
                    sb.append("  ").append(out.v()).append(" = ").append(x.v()).append(" * ").append(y.v()).append(";\n");
                    sb.append("  ").append(out.e()).append(" = fabs(").append(x.v()).append(") * ").append(y.e())
                            .append(" + fabs(").append(y.v()).append(") * ").append(x.e()).append(" + ").append(x.e())
                            .append(" * ").append(y.e()).append(" + RND(").append(out.v()).append(");\n  }\n");
                    break;
                }
                case MIN: {
                    // x below b's minimum: the result is x without evaluating b.
                    sb.append("  if (").append(x.v()).append(" < ").append(flit(ceilF(a.b().min()))).append(") { ")
                            .append(out.v()).append(" = ").append(x.v()).append("; ").append(out.e())
                            .append(" = ").append(x.e()).append("; } else {\n");
                    final V y = this.ev(a.b(), sb);
                    sb.append("  ").append(out.v()).append(" = jminf(").append(x.v()).append(", ").append(y.v()).append("); ")
                            .append(out.e()).append(" = MINE(").append(x.v()).append(", ").append(y.v()).append(", ")
                            .append(x.e()).append(", ").append(y.e()).append(");\n  }\n");
                    break;
                }
                case MAX: {
                    // x above b's maximum: the result is x without evaluating b.
                    sb.append("  if (").append(x.v()).append(" > ").append(flit(floorF(a.b().max()))).append(") { ")
                            .append(out.v()).append(" = ").append(x.v()).append("; ").append(out.e())
                            .append(" = ").append(x.e()).append("; } else {\n");
                    final V y = this.ev(a.b(), sb);
                    sb.append("  ").append(out.v()).append(" = jmaxf(").append(x.v()).append(", ").append(y.v()).append("); ")
                            .append(out.e()).append(" = MAXE(").append(x.v()).append(", ").append(y.v()).append(", ")
                            .append(x.e()).append(", ").append(y.e()).append(");\n  }\n");
                    break;
                }
                default:
                    throw new IllegalStateException();
            }
            return out;
        }

        private V mapped(final Node.Mapped m, final StringBuilder sb) {
            final V a = this.ev(m.input(), sb);
            final String x = a.v(), ex = a.e();
            return switch (m.type()) {
                case ABS -> this.tmp(sb, "fabs(" + x + ")", ex);
                case SQUARE -> {
                    final String n0 = "t" + this.tmp;
                    final V v = this.tmp(sb, x + " * " + x, "0.0f");
                    sb.append("  ").append(v.e()).append(" = 2.0f * fabs(").append(x).append(") * ").append(ex)
                            .append(" + ").append(ex).append(" * ").append(ex).append(" + RND(").append(n0).append(");\n");
                    yield v;
                }
                case CUBE -> {
                    final String sq = "q" + this.tmp;
                    sb.append("  float ").append(sq).append(" = ").append(x).append(" * ").append(x).append(";\n");
                    final String n0 = "t" + this.tmp;
                    final V v = this.tmp(sb, sq + " * " + x, "0.0f");
                    sb.append("  ").append(v.e()).append(" = 3.0f * ").append(sq).append(" * ").append(ex)
                            .append(" + 3.0f * fabs(").append(x).append(") * ").append(ex).append(" * ").append(ex)
                            .append(" + ").append(ex).append(" * ").append(ex).append(" * ").append(ex)
                            .append(" + RND(").append(sq).append(") * fabs(").append(x).append(") + RND(").append(n0).append(");\n");
                    yield v;
                }
                case HALF_NEGATIVE -> this.tmp(sb, x + " > 0 ? " + x + " : " + x + " * 0.5f", ex);
                case QUARTER_NEGATIVE -> this.tmp(sb, x + " > 0 ? " + x + " : " + x + " * 0.25f", ex);
                case INVERT -> {
                    // The error bound is infinite unless |x| exceeds its own error.
                    final String n0 = "t" + this.tmp;
                    final V v = this.tmp(sb, "(float) (1.0 / (double) " + x + ")", "0.0f");
                    sb.append("  ").append(v.e()).append(" = fabs(").append(x).append(") > SAFE(").append(ex)
                            .append(") ? SAFE(").append(ex).append(" / (fabs(").append(x).append(") * (fabs(")
                            .append(x).append(") - SAFE(").append(ex).append(")))) + RND(").append(n0).append(") : INFINITY;\n");
                    yield v;
                }
                case SQUEEZE -> {
                    // Squeeze is evaluated in double, then rounded to fp32.
                    final String n0 = "t" + this.tmp;
                    final V v = this.tmp(sb, "(float) jsqueeze((double) " + x + ")", "0.0f");
                    sb.append("  ").append(v.e()).append(" = 0.5f * ").append(ex).append(" + RND(").append(n0).append(");\n");
                    yield v;
                }
            };
        }


        /** {@code u} marks an input too close to a bound to decide; both branches then run and their hull is taken. */
        private V rangeChoice(Node.RangeChoice r, StringBuilder sb) {
            V in = ev(r.input(), sb);
            float lo = ceilF(r.minInclusive());
            float hi = ceilF(r.maxExclusive());
            String elo = up(Math.abs(r.minInclusive() - lo));
            String ehi = up(Math.abs(r.maxExclusive() - hi));
            String u = "q" + tmp;
            String pick = "q" + (tmp + 1);
            tmp += 2;
            sb.append("  int ").append(u).append(" = ").append(in.e()).append(" > 0.0f && (fabs(").append(in.v()).append(" - ").append(flit(lo)).append(") <= SAFE(").append(in.e()).append(" + ").append(elo).append(") || fabs(")
                    .append(in.v()).append(" - ").append(flit(hi)).append(") <= SAFE(").append(in.e()).append(" + ").append(ehi).append("));\n");
            sb.append("  int ").append(pick).append(" = ").append(in.v()).append(" >= ").append(flit(lo)).append(" && ").append(in.v()).append(" < ").append(flit(hi)).append(";\n");
            V va = decl(sb);
            V vb = decl(sb);
            V out = decl(sb);
            sb.append("  if (").append(pick).append(" || ").append(u).append(") {\n");
            V a = ev(r.inRange(), sb);
            sb.append("  ").append(va.v()).append(" = ").append(a.v()).append("; ").append(va.e()).append(" = ").append(a.e()).append(";\n  }\n");
            sb.append("  if (!").append(pick).append(" || ").append(u).append(") {\n");
            V b = ev(r.outRange(), sb);
            sb.append("  ").append(vb.v()).append(" = ").append(b.v()).append("; ").append(vb.e()).append(" = ").append(b.e()).append(";\n  }\n");
            sb.append("  if (").append(u).append(") { HULL(").append(va.v()).append(", ").append(va.e()).append(", ")
                    .append(vb.v()).append(", ").append(vb.e()).append(", ").append(out.v()).append(", ").append(out.e()).append("); } else if (")
                    .append(pick).append(") { ").append(out.v()).append(" = ").append(va.v()).append("; ").append(out.e()).append(" = ").append(va.e()).append("; } else { ")
                    .append(out.v()).append(" = ").append(vb.v()).append("; ").append(out.e()).append(" = ").append(vb.e()).append("; }\n");
            return out;
        }

        /** Rarity at the input; when the input's error bound can change it, the noise at the other rarity is taken
         *  too and both are hulled, and the cell is flagged uncertain if both ends of the bound change it. */
        private V weird(Node.Weird w, StringBuilder sb) {
            V in = ev(w.input(), sb);
            if (w.spec() < 0) {
                return new V("0.0f", "0.0f");
            }
            String fn = w.type1() ? "rarity3D" : "rarity2D";
            String r = "q" + tmp;
            String rl = "q" + (tmp + 1);
            String rh = "q" + (tmp + 2);
            String r2 = "q" + (tmp + 3);
            tmp += 4;
            sb.append("  double ").append(r).append(" = ").append(fn).append("((double) ").append(in.v()).append(");\n");
            sb.append("  double ").append(rl).append(" = ").append(fn).append("((double) ").append(in.v()).append(" - (double) SAFE(").append(in.e()).append("));\n");
            sb.append("  double ").append(rh).append(" = ").append(fn).append("((double) ").append(in.v()).append(" + (double) SAFE(").append(in.e()).append("));\n");
            sb.append("  if (").append(rl).append(" != ").append(r).append(" && ").append(rh).append(" != ").append(r).append(") c->unc |= 1;\n");
            sb.append("  double ").append(r2).append(" = ").append(rl).append(" != ").append(r).append(" ? ").append(rl).append(" : ").append(rh).append(";\n");
            V n = noise32(w.spec(), "ff_divf(ff_int(c->bx), (float) " + r + ")", "ff_divf(ff_int(c->by), (float) " + r + ")", "ff_divf(ff_int(c->bz), (float) " + r + ")", "0.0f", "0.0f", "0.0f", sb);
            String n0 = "t" + tmp;
            V v = tmp(sb, "(float) " + r + " * fabs(" + n.v() + ")", "0.0f");
            sb.append("  ").append(v.e()).append(" = (float) ").append(r).append(" * ").append(n.e()).append(" + RND(").append(n0).append(");\n");
            V out = decl(sb);
            sb.append("  if (").append(r2).append(" != ").append(r).append(") {\n");
            V m = noise32(w.spec(), "ff_divf(ff_int(c->bx), (float) " + r2 + ")", "ff_divf(ff_int(c->by), (float) " + r2 + ")", "ff_divf(ff_int(c->bz), (float) " + r2 + ")", "0.0f", "0.0f", "0.0f", sb);
            String m0 = "t" + tmp;
            V v2 = tmp(sb, "(float) " + r2 + " * fabs(" + m.v() + ")", "0.0f");
            sb.append("  ").append(v2.e()).append(" = (float) ").append(r2).append(" * ").append(m.e()).append(" + RND(").append(m0).append(");\n");
            sb.append("  HULL(").append(v.v()).append(", ").append(v.e()).append(", ").append(v2.v()).append(", ").append(v2.e())
                    .append(", ").append(out.v()).append(", ").append(out.e()).append(");\n  } else { ").append(out.v()).append(" = ").append(v.v()).append("; ")
                    .append(out.e()).append(" = ").append(v.e()).append("; }\n");
            return out;
        }

        private V marker(Node.Marker m, StringBuilder sb) {
            switch (m.type()) {
                case FLAT_CACHE -> {
                    Integer f = flatIndex.get(m);
                    if (f == null) {
                        throw new Unsupported("flat cache not collected");
                    }
                    return readRounded(sb, "c->flat[" + f + " * c->fstride + ((c->bx >> 2) - c->qx0) * c->nqz + ((c->bz >> 2) - c->qz0)]");
                }
                case INTERPOLATED -> {
                    if (mode == CMode.CORNER) {
                        throw new Unsupported("interpolated inside an interpolated root");
                    }
                    Integer r = lerpIndex.get(m);
                    if (r == null) {
                        throw new Unsupported("interpolated marker without a column root");
                    }
                    String n0 = "t" + tmp;
                    String e0 = "e" + tmp;
                    tmp++;
                    sb.append("  float ").append(e0).append(";\n  float ").append(n0).append(" = ").append(mode == CMode.VEIN ? "lerpvc32" : "lerp3c32").append("(c, ").append(r).append(", &").append(e0).append(");\n");
                    return new V(n0, e0);
                }
                case CACHE_ONCE -> {
                    return ev(m.child(), sb);
                }
                case CACHE_2D -> {
                    if (!deps.of(m.child()).isXzOrConst())
                        throw new Unsupported("cache_2d over a y-dependent function (order-sensitive): " + deps.firstReadingY(m.child()));
                    return ev(m.child(), sb);
                }
                default -> throw new Unsupported("cache_all_in_cell");
            }
        }

        /** Stores the spline's coordinates into c->cv/c->ce and calls its certified spline function. */
        private V spline32(Node.Spline s, StringBuilder sb) {
            if (s.spline() instanceof Node.SplineConst k) {
                return new V(flit(k.value()), "0.0f");
            }
            Map<Node, Boolean> coords = new LinkedHashMap<>();
            splineCoords(s.spline(), coords);
            for (Node c : coords.keySet()) {
                int idx = coordIndex.computeIfAbsent(c, k -> coordIndex.size());
                V v = ev(c, sb);
                sb.append("  c->cv[").append(idx).append("] = ").append(v.v()).append("; c->ce[").append(idx).append("] = ").append(v.e()).append(";\n");
            }
            int id = registerSpline((Node.SplineMulti) s.spline());
            certifiedSplines = true;
            String n0 = "t" + tmp;
            String e0 = "e" + tmp;
            tmp++;
            sb.append("  float ").append(e0).append(";\n  float ").append(n0).append(" = ").append(splineFn("sp32_", id)).append("(c, ").append(id).append(", &").append(e0).append(");\n");
            return new V(n0, e0);
        }

        private V noise32(int spec, String x, String y, String z, String ex, String ey, String ez, StringBuilder sb) {
            usedSpecs.set(spec);
            String n0 = "t" + tmp;
            String e0 = "e" + tmp;
            tmp++;
            sb.append("  float ").append(e0).append(";\n  float ").append(n0).append(" = nn32(c, ").append(spec).append(", ").append(x).append(", ").append(y).append(", ").append(z).append(", ").append(ex).append(", ").append(ey).append(", ").append(ez).append(", &").append(e0).append(");\n");
            return new V(n0, e0);
        }
	}

    private static final Set<String> INSIDE_ONLY = Set.of("final_density", "vein_toggle", "vein_ridged", "vein_gap", "barrier");

    /** Whether every flat_cache under the field has a child that depends on x and z only, or on nothing. */
    public boolean flatCachesXz(String field) {
        Node root = router.get(field);
        if (root == null) {
            return true;
        }
        Set<Node> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        ArrayDeque<Node> stack = new ArrayDeque<>();
        stack.push(root);
        seen.add(root);
        while (!stack.isEmpty()) {
            Node n = stack.pop();
            if (n instanceof Node.Marker m) {
                if (m.type() == Node.MarkerType.FLAT_CACHE && !pointDeps.of(m.child()).isXzOrConst()) {
                    return false;
                }
            }
            for (Node c : RefCount.children(n)) {
                if (seen.add(c)) {
                    stack.push(c);
                }
            }
        }
        return true;
    }

    /**
     * Finds, per router field, the cache_2d markers over a y-dependent child, records the path to the first one of
     * each field, and recognises the two known kinds.
     */
    private void classifyCache2d() {
        Set<String> fields = new TreeSet<>();
        Set<Object> markers = new HashSet<>();
        StringBuilder paths = new StringBuilder();
        for (Map.Entry<String, Node> e : router.entrySet()) {
            boolean inside = INSIDE_ONLY.contains(e.getKey());
            Map<Node, Node> parent = new IdentityHashMap<>();
            ArrayDeque<Node> stack = new ArrayDeque<>();
            stack.push(e.getValue());
            parent.put(e.getValue(), e.getValue());
            boolean shown = false;
            while (!stack.isEmpty()) {
                Node n = stack.pop();
                if (n instanceof Node.Marker m
                        && m.type() == Node.MarkerType.CACHE_2D && !(inside ? deps : pointDeps).of(m.child()).isXzOrConst()) {
                    fields.add(e.getKey());
                    markers.add(m.vanilla() != null ? m.vanilla() : m);
                    if (!shown) {
                        shown = true;
                        List<String> chain = new ArrayList<>();
                        for (Node p = n; p != e.getValue(); p = parent.get(p)) {
                            chain.add(0, p instanceof Node.Marker mm ? mm.type().name().toLowerCase(Locale.ROOT)
                                    : p.getClass().getSimpleName());
                        }
                        String v = String.valueOf(m.vanilla());
                        paths.append("; ").append(e.getKey()).append(": ").append(String.join(" > ", chain))
                                .append(" (").append(v.length() > 160 ? v.substring(0, 160) + "..." : v).append(')');
                    }
                }
                // Inside-only fields are not searched below their flat caches.
                if (inside && n instanceof Node.Marker m && m.type() == Node.MarkerType.FLAT_CACHE) {
                    continue;
                }
                for (Node c : RefCount.children(n)) {
                    if (!parent.containsKey(c)) {
                        parent.put(c, n);
                        stack.push(c);
                    }
                }
            }
        }
        this.c2dPaths = paths.toString();
        if (!fields.isEmpty() && Set.of("preliminary_surface_level.density", "preliminary_surface_level.upper_bound",
                "preliminary_surface_level").containsAll(fields)) {
            c2dKind = C2d.WALK;
        } else if (fields.equals(Set.of("fluid_level_floodedness")) && markers.size() == 1) {
            c2dKind = C2d.FLOODED;
        }
        this.c2dFields = fields + (markers.size() > 1 ? " (" + markers.size() + " of them)" : "");
    }

    private boolean certifiedSplines;
    private static final String CERT_PRELUDE = """
            #define RND(w) (fabs(w) * 0x1p-23f + 0x1p-126f)
            /* safety factor applied where bounds meet decisions: the bounds' own float roundings and second-order terms */
            #define SAFE(e) ((e) * 1.0005f + 0x1p-126f)
            /* min and max carry the larger error, or only the winner's when the order is certain */
            #define MINE(x, y, ex, ey) (fabs((x) - (y)) > SAFE((ex) + (ey)) ? ((x) < (y) ? (ex) : (ey)) : fmax((ex), (ey)))
            #define MAXE(x, y, ex, ey) (fabs((x) - (y)) > SAFE((ex) + (ey)) ? ((x) > (y) ? (ex) : (ey)) : fmax((ex), (ey)))
            /* float-float (hi + lo, about 44 bits): the certified noise lattice; the products' low parts exact through fma */
            typedef float2 ff;
            ff ff_fast(float a, float b) { float s = a + b; return (ff) (s, b - (s - a)); }
            ff ff_two(float a, float b) { float s = a + b; float bb = s - a; return (ff) (s, (a - (s - bb)) + (b - bb)); }
            ff ff_add(ff a, ff b) { ff s = ff_two(a.x, b.x); return ff_fast(s.x, s.y + (a.y + b.y)); }
            ff ff_int(int i) { float h = (float) i; return (ff) (h, (float) (i - (int) h)); }
            ff ff_mulf(ff a, float b) { float p = a.x * b; return ff_fast(p, fma(a.x, b, -p) + a.y * b); }
            ff ff_mulc(ff a, float ch, float cl) { float p = a.x * ch; return ff_fast(p, fma(a.x, ch, -p) + (a.x * cl + a.y * ch)); }
            ff ff_divf(ff a, float r) { float q = a.x / r; return ff_fast(q, (fma(-q, r, a.x) + a.y) / r); }
            /* the distance of a double from its float rounding, rounded up */
            float rerr(double d, float f) { double x = fabs(d - (double) f); float y = (float) x; return (double) y < x ? nextafter(y, INFINITY) : y; }
            /* one of two values (either may be the exact one): their midpoint, within half their distance plus the larger error */
            #define HULL(a, ea, b, eb, o, eo) { float hd_ = (a) - (b); (o) = 0.5f * (a) + 0.5f * (b); (eo) = 0.5f * fabs(hd_) + fmax((ea), (eb)) + RND(hd_) + RND(o); }
            /* |d noise / d lattice coordinate| per axis: interpolated gradients (at most 1) plus smoothstep slope (1.875) times corner differences (4) */
            #define NOISE_LIP 8.5f
            float gradf_e(int h, float x, float y, float z, float ex, float ey, float ez, float* e) {
              uint s = (uint) (h & 15) * 2u;
              uint cx = (GXC >> s) & 3u, cy = (GYC >> s) & 3u, cz = (GZC >> s) & 3u;
              float a = gmf(cx, x), b = gmf(cy, y), d = gmf(cz, z);
              float t = a + b; float r = t + d;
              *e = (cx ? ex : 0.0f) + (cy ? ey : 0.0f) + (cz ? ez : 0.0f) + RND(t) + RND(r);
              return r;
            }
            /* smoothf (d^3 (d (6 d - 15) + 10)) with each rounding carried to the result by its sensitivity; slope at most 1.875 on [0, 1] */
            float smoothf_e(float d, float ed, float* e) {
              float d2 = d * d; float d3 = d2 * d; float a = d * 6.0f; float b = a - 15.0f; float cc = d * b; float q = cc + 10.0f; float s = d3 * q;
              float ad = fabs(d), ad3 = fabs(d3), aq = fabs(q);
              *e = 1.875f * ed + (RND(a) + RND(b)) * ad3 * ad + (RND(cc) + RND(q)) * ad3 + RND(d2) * ad * aq + RND(d3) * aq + RND(s);
              return s;
            }
            /* lerpf with t's, a's and b's errors (t in [0, 1]) */
            float lerpf_e(float t, float et, float a, float ea, float b, float eb, float* e) {
              float d = b - a; float m = t * d; float w = a + m;
              float at = fabs(t);
              *e = fabs(1.0f - t) * ea + at * eb + fabs(d) * et + RND(d) * at + RND(m) + RND(w);
              return w;
            }
            float cornersf_e(__global const uchar* p, int ix, int iy, int iz, float x, float y, float z, float ys, float ex, float ey, float ez, float eys, float* eo) {
              int X = ix & 255, Y = iy & 255, Z = iz & 255;
              int A = p[X], B = p[X + 1];
              int AA = p[A + Y], AB = p[A + Y + 1], BA = p[B + Y], BB = p[B + Y + 1];
              float x1 = x - 1.0f, y1 = y - 1.0f, z1 = z - 1.0f;
              float ex1 = ex + RND(x1), ey1 = ey + RND(y1), ez1 = ez + RND(z1);
              float e0, e1, e2, e3, e4, e5, e6, e7;
              float d0 = gradf_e(p[AA + Z], x, y, z, ex, ey, ez, &e0);
              float d1 = gradf_e(p[BA + Z], x1, y, z, ex1, ey, ez, &e1);
              float d2 = gradf_e(p[AB + Z], x, y1, z, ex, ey1, ez, &e2);
              float d3 = gradf_e(p[BB + Z], x1, y1, z, ex1, ey1, ez, &e3);
              float d4 = gradf_e(p[AA + Z + 1], x, y, z1, ex, ey, ez1, &e4);
              float d5 = gradf_e(p[BA + Z + 1], x1, y, z1, ex1, ey, ez1, &e5);
              float d6 = gradf_e(p[AB + Z + 1], x, y1, z1, ex, ey1, ez1, &e6);
              float d7 = gradf_e(p[BB + Z + 1], x1, y1, z1, ex1, ey1, ez1, &e7);
              float esx, esy, esz;
              float sx = smoothf_e(x, ex, &esx), sy = smoothf_e(ys, eys, &esy), sz = smoothf_e(z, ez, &esz);
              float el0, el1, el2, el3, ek0, ek1;
              float l0 = lerpf_e(sx, esx, d0, e0, d1, e1, &el0), l1 = lerpf_e(sx, esx, d2, e2, d3, e3, &el1);
              float l2 = lerpf_e(sx, esx, d4, e4, d5, e5, &el2), l3 = lerpf_e(sx, esx, d6, e6, d7, e7, &el3);
              float k0 = lerpf_e(sy, esy, l0, el0, l1, el1, &ek0), k1 = lerpf_e(sy, esy, l2, el2, l3, el3, &ek1);
              return lerpf_e(sz, esz, k0, ek0, k1, ek1, eo);
            }
            /* a / (rh + rl): the quotient's residual exact through fma, the low parts' terms in float */
            ff ff_divc(ff a, float rh, float rl) { float q = a.x / rh; float r = fma(-q, rh, a.x); r = (r + a.y) - q * rl; return ff_fast(q, r / rh); }
            /* a times a power of two (exact) */
            ff ff_scale(ff a, float p2) { return (ff) (a.x * p2, a.y * p2); }
            """;

    // the certified spline segment (@SG@) and spline (@SP@) over the certified spline values (@SV@)
    private static final String CERT_SPLINE = "/* segment i of spline s (-1 and n - 1: the linear ends) at f in vanilla's float evaluation; *L its slope bound, *R one\n"
            + "   evaluation's rounding, *ec the children's errors carried */\n"
            + "NI float @SG@(Ctx* c, int s, int i, float f, float* L, float* R, float* ec) {\n"
            + "  __global const int* hd = c->oi + SPL_I + 4 * s;\n"
            + "  int n = hd[1];\n"
            + "  __global const float* loc = c->of + SPL_F + hd[2];\n"
            + "  __global const float* der = loc + n;\n"
            + "  if (i < 0 || i == n - 1) {\n"
            + "    int j = i < 0 ? 0 : n - 1;\n"
            + "    float ev; float v = @SV@(c, s, j, &ev);\n"
            + "    float d = der[j];\n"
            + "    *ec = ev;\n"
            + "    if (d == 0.0f) { *L = 0.0f; *R = 0.0f; return v; }\n"
            + "    float dd = f - loc[j]; float m = d * dd; float r = v + m;\n"
            + "    *L = fabs(d); *R = RND(dd) * fabs(d) + RND(m) + RND(r);\n"
            + "    return r;\n"
            + "  }\n"
            + "  float f1 = loc[i], f2 = loc[i + 1];\n"
            + "  float q1 = f - f1, q2 = f2 - f1; float f3 = fdivx(q1, q2);\n"
            + "  float f4 = der[i], f5 = der[i + 1];\n"
            + "  float e6, e7; float f6 = @SV@(c, s, i, &e6); float f7 = @SV@(c, s, i + 1, &e7);\n"
            + "  float df = f7 - f6;\n"
            + "  float a8 = f4 * q2; float f8 = a8 - df;\n"
            + "  float a9 = -f5 * q2; float f9 = a9 + df;\n"
            + "  float m1 = f3 * df; float l1 = f6 + m1;\n"
            + "  float d98 = f9 - f8; float m2 = f3 * d98; float il = f8 + m2;\n"
            + "  float omf = 1.0f - f3; float g = f3 * omf; float h = g * il; float out = l1 + h;\n"
            + "  float Lt = fabs(df) + fmax(fabs(f8), fabs(f9)) + 0.25f * fabs(d98);\n"
            + "  float e3 = RND(q1) / q2 + fabs(f3) * RND(q2) / q2 + RND(f3);\n"
            + "  /* the slope with the exact children: df, f8 and f9 move by at most e6 + e7, d98 by twice that */\n"
            + "  *L = (Lt + 2.5f * (e6 + e7)) / q2;\n"
            + "  *R = 1.25f * RND(df) + RND(m1) + RND(l1) + 0.25f * (RND(a8) + RND(f8) + RND(a9) + RND(f9) + RND(d98) + RND(m2) + RND(il))\n"
            + "    + fabs(il) * (RND(omf) + RND(g)) + RND(h) + RND(out) + Lt * e3;\n"
            + "  *ec = 1.25f * (e6 + e7);\n"
            + "  return out;\n"
            + "}\n"
            + "NI float @SP@(Ctx* c, int s, float* e) {\n"
            + "  __global const int* hd = c->oi + SPL_I + 4 * s;\n"
            + "  int n = hd[1];\n"
            + "  __global const float* loc = c->of + SPL_F + hd[2];\n"
            + "  float f = c->cv[hd[0]]; float ef = c->ce[hd[0]];\n"
            + "  /* vanilla rounds the exact coordinate to float: ours differs from that by at most our error plus that rounding */\n"
            + "  float din = ef == 0.0f ? 0.0f : ef + RND(f);\n"
            + "  int i = sfindg(loc, n, f);\n"
            + "  float L, R, ec;\n"
            + "  float out = @SG@(c, s, i, f, &L, &R, &ec);\n"
            + "  /* the same float evaluation of the same inputs */\n"
            + "  if (din == 0.0f && ec == 0.0f) { *e = 0.0f; return out; }\n"
            + "  if (din > 0.0f) {\n"
            + "    /* vanilla's input may lie in a neighbouring segment: the exact spline is continuous at the knots (and at the linear\n"
            + "       ends), so the input's error moves it by at most the steepest segment's slope, and vanilla's evaluation rounds as\n"
            + "       that segment's does */\n"
            + "    float w = din * 1.001f + 0x1p-126f;\n"
            + "    int lo = sfindg(loc, n, f - w), hi = sfindg(loc, n, f + w);\n"
            + "    for (int j = lo; j <= hi; j++) {\n"
            + "      if (j == i) continue;\n"
            + "      float fj = j < 0 ? loc[0] : j == n - 1 ? loc[n - 1] : fmin(fmax(f, loc[j]), loc[j + 1]);\n"
            + "      float Lj, Rj, ecj; @SG@(c, s, j, fj, &Lj, &Rj, &ecj);\n"
            + "      L = fmax(L, Lj); R = fmax(R, Rj);\n"
            + "    }\n"
            + "  }\n"
            + "  *e = L * din + ec + 2.01f * R;\n"
            + "  return out;\n"
            + "}\n";

    // the cell fill's certified trilinear interpolations over float corners
    private static final String LERP3C32 = "/* the cell fill's lerp3 over float corners: a convex combination (the weights exact), so the corners' errors interpolated with\n"
            + "   the same weights, plus the lerps' roundings (the error lerps' own roundings are within SAFE's margin) */\n"
            + "float lerpr(float t, float a, float b, float* r) { float d = b - a; float m = t * d; float w = a + m; *r += RND(d) * fabs(t) + RND(m) + RND(w); return w; }\n"
            + "float cerr8(Ctx* c, __global const float* q, float x, float y, float z, int* unc) {\n"
            + "  float n = fmin(fmin(fmin(q[0], q[c->csx]), fmin(q[1], q[c->csx + 1])), fmin(fmin(q[c->csz], q[c->csx + c->csz]), fmin(q[c->csz + 1], q[c->csx + c->csz + 1])));\n"
            + "  if (n < 0.0f) {\n"
            + "    *unc |= 512 | (int) -n; /* an uncertain corner (and the largest reason a corner had) */\n"
            + "    return fmax(fmax(fmax(q[0], q[c->csx]), fmax(q[1], q[c->csx + 1])), fmax(fmax(q[c->csz], q[c->csx + c->csz]), fmax(q[c->csz + 1], q[c->csx + c->csz + 1])));\n"
            + "  }\n"
            + "  float a = q[0] + x * (q[c->csx] - q[0]), b = q[1] + x * (q[c->csx + 1] - q[1]);\n"
            + "  float a2 = q[c->csz] + x * (q[c->csx + c->csz] - q[c->csz]), b2 = q[c->csz + 1] + x * (q[c->csx + c->csz + 1] - q[c->csz + 1]);\n"
            + "  float k0 = a + y * (b - a), k1 = a2 + y * (b2 - a2);\n"
            + "  return k0 + z * (k1 - k0);\n"
            + "}\n"
            + "float lerp3c32(Ctx* c, int ri, float* e) {\n"
            + "  __global const float* p = c->cr32 + c->cbase + ri * c->rstride;\n"
            + "  __global const float* q = c->cre32 + c->cbase + ri * c->rstride;\n"
            + "  float x = (float) c->dx, y = (float) c->dy, z = (float) c->dz;\n"
            + "  float r = 0.0f;\n"
            + "  float a = lerpr(x, p[0], p[c->csx], &r), b = lerpr(x, p[1], p[c->csx + 1], &r);\n"
            + "  float a2 = lerpr(x, p[c->csz], p[c->csx + c->csz], &r), b2 = lerpr(x, p[c->csz + 1], p[c->csx + c->csz + 1], &r);\n"
            + "  float k0 = lerpr(y, a, b, &r), k1 = lerpr(y, a2, b2, &r);\n"
            + "  float w = lerpr(z, k0, k1, &r);\n"
            + "  *e = cerr8(c, q, x, y, z, &c->unc) + r;\n"
            + "  return w;\n"
            + "}\n"
            + "float lerpvc32(Ctx* c, int ri, float* e) {\n"
            + "  __global const float* p = c->cr32 + c->cbase + ri * c->rstride;\n"
            + "  __global const float* q = c->cre32 + c->cbase + ri * c->rstride;\n"
            + "  float x = (float) c->dx, y = (float) c->dy, z = (float) c->dz;\n"
            + "  float r = 0.0f;\n"
            + "  float xz00 = lerpr(y, p[0], p[1], &r);\n"
            + "  float xz10 = lerpr(y, p[c->csx], p[c->csx + 1], &r);\n"
            + "  float xz01 = lerpr(y, p[c->csz], p[c->csz + 1], &r);\n"
            + "  float xz11 = lerpr(y, p[c->csx + c->csz], p[c->csx + c->csz + 1], &r);\n"
            + "  float z0 = lerpr(x, xz00, xz10, &r), z1 = lerpr(x, xz01, xz11, &r);\n"
            + "  float w = lerpr(z, z0, z1, &r);\n"
            + "  *e = cerr8(c, q, x, y, z, &c->unc) + r;\n"
            + "  return w;\n"
            + "}\n";

    // Java's (int) Math.floor of a double
    static final String JFLOOR = "int jfloor(double d) { int i = (int) d; return d < (double) i ? i - 1 : i; }\n";

    // the positional Xoroshiro128++ random: seeding at a block, next, nextInt(bound) and nextFloat
    static final String XO = "typedef struct { ulong lo, hi; } Xo;\n"
            + "Xo xo_at(ulong seedLo, ulong seedHi, int x, int y, int z) {\n"
            + "  long a = (long) (int) ((uint) x * 3129871u);\n"
            + "  ulong i = (ulong) a ^ ((ulong) (long) z * 116129781UL) ^ (ulong) (long) y;\n"
            + "  ulong m = i * i * 42317861UL + i * 11UL;\n"
            + "  ulong s = (m >> 16) | ((m & 0x8000000000000000UL) ? 0xFFFF000000000000UL : 0UL);\n"
            + "  Xo r; r.lo = s ^ seedLo; r.hi = seedHi;\n"
            + "  if ((r.lo | r.hi) == 0UL) { r.lo = (ulong) -7046029254386353131L; r.hi = 7640891576956012809UL; }\n"
            + "  return r;\n"
            + "}\n"
            + "ulong xo_next(Xo* r) {\n"
            + "  ulong i = r->lo, j = r->hi;\n"
            + "  ulong k = rotate(i + j, (ulong) 17) + i;\n"
            + "  j ^= i;\n"
            + "  r->lo = rotate(i, (ulong) 49) ^ j ^ (j << 21);\n"
            + "  r->hi = rotate(j, (ulong) 28);\n"
            + "  return k;\n"
            + "}\n"
            + "int xo_nextInt(Xo* r, int bound) {\n"
            + "  ulong i = (ulong) (uint) xo_next(r);\n"
            + "  ulong j = i * (ulong) bound;\n"
            + "  ulong k = j & 0xFFFFFFFFUL;\n"
            + "  if (k < (ulong) bound) {\n"
            + "    uint l = (uint) (-bound) % (uint) bound;\n"
            + "    while (k < (ulong) l) { i = (ulong) (uint) xo_next(r); j = i * (ulong) bound; k = j & 0xFFFFFFFFUL; }\n"
            + "  }\n"
            + "  return (int) (j >> 32);\n"
            + "}\n"
            + "float xo_nextFloat(Xo* r) { return (float) (xo_next(r) >> 40) * 5.9604645E-8f; }\n";


    // The certified fp32 noise functions: the octave lattice, perlin octave sums, normal noise and blended noise, each value
    // with a bound on its error from vanilla's.
    private String certifiedNoiseFunctions() {
        if (!tables) throw new Unsupported("certified fp32 needs the noise tables");
        if (!exactPow2) throw new Unsupported("a noise octave's input factor is not a float");

        String s = "#define BL_LIM 141.0f\n";
        s += "/* one lattice coordinate of an octave: vanilla's wrap(x * f) + offset (in double) as float-float, its cell and fraction; the noise is\n"
                + "   continuous across cells, so a cell other than vanilla's (a coordinate within its error of an integer) only moves the point by that\n"
                + "   error, which the caller bounds; a coordinate within its error of the wrap's step (vanilla's own discontinuity) marks the cell */\n"
                + "int lat2(ff x, float f, float oh, float ol, float ein, ff* frac, float* el, int* unc) {\n"
                + "  ff d = ff_mulf(x, f);\n"
                + "  float k = floor(d.x * 0x1p-25f + 0.5f);\n"
                + "  float ea = (fabs(d.x) + 256.0f) * 0x1p-40f;\n"
                + "  if (k != 0.0f || fabs(d.x) > 0x1.fffp23f) {\n"
                + "    /* beyond 2^24: vanilla subtracts k * 2^25 exactly; at its steps (k +- 1/2) * 2^25 the exact k may differ */\n"
                + "    if (fabs(fabs(d.x * 0x1p-25f - k) - 0.5f) * 0x1p25f <= 2.0f * (ea + ein) + 4.0f) *unc |= 1;\n"
                + "    d = ff_add(d, (ff) (-k * 0x1p25f, 0.0f));\n"
                + "  }\n"
                + "  ff p = ff_add(d, (ff) (oh, ol));\n"
                + "  float fl = floor(p.x);\n"
                + "  if (p.x == fl && p.y < 0.0f) fl -= 1.0f;\n"
                + "  *frac = ff_fast(p.x - fl, p.y);\n"
                + "  *el = ea;\n"
                + "  return (int) fl;\n"
                + "}\n"
                + "/* lat2 with the fraction rounded to a float */\n"
                + "int lat(ff x, float f, float oh, float ol, float ein, float* frac, float* el, int* unc) {\n"
                + "  ff fr;\n"
                + "  int i = lat2(x, f, oh, ol, ein, &fr, el, unc);\n"
                + "  *frac = fr.x;\n"
                + "  return i;\n"
                + "}\n";
        s += "NI float perlin_sum32(Ctx* c, int start, int count, ff x, ff y, ff z, float ec, float* e) {\n"
                + "  float sum = 0.0f, es = 0.0f;\n"
                + "  for (int i = start; i < start + count; i++) {\n"
                + "    __global const float* o = c->of + OF_OCT + i * OF_STRIDE;\n"
                + "    float A = o[0], VF = o[1], f = o[2];\n"
                + "    float fx, fy, fz, elx, ely, elz;\n"
                + "    float ein = f * ec;\n"
                + "    int ix = lat(x, f, o[3], o[4], ein, &fx, &elx, &c->unc), iy = lat(y, f, o[5], o[6], ein, &fy, &ely, &c->unc);\n"
                + "    int iz = lat(z, f, o[7], o[8], ein, &fz, &elz, &c->unc);\n"
                + "    float ev;\n"
                + "    float v = cornersf_e(c->pm + c->oi[OI_OCT + i], ix, iy, iz, fx, fy, fz, fy, RND(fx), RND(fy), RND(fz), RND(fy), &ev);\n"
                + "    /* the lattice point's distance from vanilla's: the float-float coordinates' (and vanilla's double) rounding, and the input's error */\n"
                + "    ev += NOISE_LIP * 1.0001f * (elx + ely + elz + f * ec);\n"
                + "    float t = A * v; float u2 = t * VF; float s2 = sum + u2;\n"
                + "    es += fabs(A * VF) * ev + fabs(v) * (fabs(VF) * RND(A) + fabs(A) * RND(VF)) + RND(t) * fabs(VF) + RND(u2) + RND(s2);\n"
                + "    sum = s2;\n"
                + "  }\n"
                + "  *e = es;\n"
                + "  return sum;\n"
                + "}\n"
                + "NI float nn32(Ctx* c, int s, ff x, ff y, ff z, float ex, float ey, float ez, float* e) {\n"
                + "  __global const int* r = c->oi + s * 4;\n"
                + "  float ec = ex + ey + ez;\n"
                + "  float ea, eb;\n"
                + "  float a = perlin_sum32(c, r[0], r[1], x, y, z, ec, &ea);\n"
                + "  ff x2 = ff_mulc(x, INFH, INFL), y2 = ff_mulc(y, INFH, INFL), z2 = ff_mulc(z, INFH, INFL);\n"
                + "  float b = perlin_sum32(c, r[2], r[3], x2, y2, z2, ec * INFUP, &eb);\n"
                + "  float SVF = c->of[s];\n"
                + "  float sm = a + b; float out = sm * SVF;\n"
                + "  *e = (ea + eb + RND(sm)) * fabs(SVF) + fabs(sm) * RND(SVF) + RND(out);\n"
                + "  return out;\n"
                + "}\n"
                + "/*\n"
                + " * ImprovedNoise.noise(wrap(x * f), wrap(y * f), wrap(z * f), yScale, yMax) of a blended octave, certified, with no double: the\n"
                + " * lattice in float-float as lat's (o: the octave's x, y, z offsets as hi, lo); ys, ym: vanilla's yScale and yMax. The smear's\n"
                + " * step floor(d7 / yScale + 1e-7) is decided in float-float (its 1e-7 decides it when yMax / yScale is a whole number, as at\n"
                + " * every corner of a cell height that is a multiple of the smear); the cell is marked when the step is in doubt, or the point is\n"
                + " * near the cell's y edge or yMax near the fraction (where a smeared octave jumps). An octave whose yScale exceeds 1 keeps the\n"
                + " * step at 0 (d7 < 1): continuous in y, as an octave of a normal noise.\n"
                + " */\n"
                + "NI float bl_oct(Ctx* c, __global const uchar* pm, __global const float* o, ff x, ff y, ff z, float f, ff ys, ff ym, float* e) {\n"
                + "  float fx, fz, elx, ely, elz;\n"
                + "  ff fyf;\n"
                + "  int ix = lat(x, f, o[0], o[1], 0.0f, &fx, &elx, &c->unc);\n"
                + "  int iy = lat2(y, f, o[2], o[3], 0.0f, &fyf, &ely, &c->unc);\n"
                + "  int iz = lat(z, f, o[4], o[5], 0.0f, &fz, &elz, &c->unc);\n"
                + "  float fy = fyf.x, fys = fy, ey6 = 0.0f;\n"
                + "  if (ys.x <= 1.0001f && ys.x != 0.0f) {\n"
                + "    if (fy <= ely || fy >= 1.0f - ely) c->unc |= 1;\n"
                + "    /* d7 = yMax when 0 <= yMax < fy, else fy; yMax's sign is vanilla's (a product and quotient of the same signs) */\n"
                + "    float em = fabs(ym.x) * 0x1p-38f;\n"
                + "    ff dm = ff_add(ym, (ff) (-fyf.x, -fyf.y));\n"
                + "    if (fabs(dm.x) <= em + ely) c->unc |= 1;\n"
                + "    int useMax = ym.x >= 0.0f && dm.x < 0.0f;\n"
                + "    ff d7 = useMax ? ym : fyf;\n"
                + "    float e7 = useMax ? em : ely;\n"
                + "    ff q = ff_add(ff_divc(d7, ys.x, ys.y), (ff) (1.0E-7f, 0.0f));\n"
                + "    float n = floor(q.x);\n"
                + "    if (q.x == n && q.y < 0.0f) n -= 1.0f;\n"
                + "    float qf = (q.x - n) + q.y;\n"
                + "    float eq = e7 / ys.x + fabs(q.x) * 0x1p-40f + 0x1p-60f;\n"
                + "    if (qf <= eq || qf >= 1.0f - eq) c->unc |= 1;\n"
                + "    ff d6 = ff_mulf(ys, n);\n"
                + "    fys = ff_add(fyf, (ff) (-d6.x, -d6.y)).x;\n"
                + "    ey6 = fabs(d6.x) * 0x1p-40f + 0x1p-60f;\n"
                + "  }\n"
                + "  float ev;\n"
                + "  float v = cornersf_e(pm, ix, iy, iz, fx, fys, fz, fy, RND(fx), RND(fys) + ey6, RND(fz), RND(fy), &ev);\n"
                + "  *e = ev + NOISE_LIP * 1.0001f * (elx + ely + elz);\n"
                + "  return v;\n"
                + "}\n"
                + "NI float bn32(Ctx* c, int s, int bx, int by, int bz, float* eo) {\n"
                + "  __global const float* k = c->of + OF_BL + s * OF_BL_STRIDE;\n"
                + "  __global const int* p = c->oi + OI_BL + s * 40;\n"
                + "  /* vanilla's doubles d0 = bx * xzMultiplier, d1, d2, d3 = d0 / xzFactor, d4, d5 in float-float (within 2^-44 of them, inside\n"
                + "     lat's budget), its d6 and d7 from the table */\n"
                + "  ff d0 = ff_mulc(ff_int(bx), k[0], k[1]), d1 = ff_mulc(ff_int(by), k[2], k[3]), d2 = ff_mulc(ff_int(bz), k[0], k[1]);\n"
                + "  ff d3 = ff_divc(d0, k[4], k[5]), d4 = ff_divc(d1, k[6], k[7]), d5 = ff_divc(d2, k[4], k[5]);\n"
                + "  ff d6 = (ff) (k[8], k[9]), d7 = (ff) (k[10], k[11]);\n"
                + "  float d8 = 0.0f, d9 = 0.0f, d10 = 0.0f, e8 = 0.0f, e9 = 0.0f, e10 = 0.0f;\n"
                + "  float d11 = 1.0f;\n"
                + "  for (int i = 0; i < 8; i++) {\n"
                + "    if (p[i] >= 0) {\n"
                + "      float ev;\n"
                + "      float v = bl_oct(c, c->pm + p[i], k + 12 + i * 6, d3, d4, d5, d11, ff_scale(d7, d11), ff_scale(d4, d11), &ev);\n"
                + "      float q = v / d11; float s2 = d10 + q;\n"
                + "      e10 += ev / d11 + RND(q) + RND(s2);\n"
                + "      d10 = s2;\n"
                + "    }\n"
                + "    d11 /= 2.0f;\n"
                + "  }\n"
                + "  float tq = d10 / 10.0f; float tp = tq + 1.0f; float d16 = tp / 2.0f;\n"
                + "  float e16 = (e10 / 10.0f + RND(tq) + RND(tp)) / 2.0f + RND(d16);\n"
                + "  int flag1 = d16 >= 1.0f; int flag2 = d16 <= 0.0f;\n"
                + "  d11 = 1.0f;\n"
                + "  for (int j = 0; j < 16; j++) {\n"
                + "    ff ys = ff_scale(d6, d11), ym = ff_scale(d1, d11);\n"
                + "    int a = 8 + j, b = 24 + j;\n"
                + "    if (!flag1 && p[a] >= 0) {\n"
                + "      float ev; float v = bl_oct(c, c->pm + p[a], k + 12 + a * 6, d0, d1, d2, d11, ys, ym, &ev);\n"
                + "      float q = v / d11; float s2 = d8 + q; e8 += ev / d11 + RND(q) + RND(s2); d8 = s2;\n"
                + "    }\n"
                + "    if (!flag2 && p[b] >= 0) {\n"
                + "      float ev; float v = bl_oct(c, c->pm + p[b], k + 12 + b * 6, d0, d1, d2, d11, ys, ym, &ev);\n"
                + "      float q = v / d11; float s2 = d9 + q; e9 += ev / d11 + RND(q) + RND(s2); d9 = s2;\n"
                + "    }\n"
                + "    d11 /= 2.0f;\n"
                + "  }\n"
                + "  float lo = d8 / 512.0f, hi = d9 / 512.0f, elo = e8 / 512.0f + RND(lo), ehi = e9 / 512.0f + RND(hi);\n"
                + "  float r, er;\n"
                + "  if (d16 < 0.0f) {\n"
                + "    r = lo; er = elo + (d16 + e16 >= 0.0f ? e16 * (fabs(lo) + BL_LIM) : 0.0f);\n"
                + "  } else if (d16 > 1.0f) {\n"
                + "    r = hi; er = ehi + (d16 - e16 <= 1.0f ? e16 * (fabs(hi) + BL_LIM) : 0.0f);\n"
                + "  } else {\n"
                + "    float df = hi - lo; float m = d16 * df; r = lo + m;\n"
                + "    er = (1.0f - d16) * elo + d16 * ehi + fabs(df) * e16 + RND(df) * d16 + RND(m) + RND(r);\n"
                + "    /* at d16 = 0 (1) vanilla never computed hi (lo); the exact d16 may lie inside, where the missing side counts */\n"
                + "    if (flag1 || flag2) er += e16 * (fabs(lo) + fabs(hi) + BL_LIM);\n"
                + "  }\n"
                + "  float out = r / 128.0f;\n"
                + "  *eo = er / 128.0f + RND(out);\n"
                + "  return out;\n"
                + "}\n";
        s = s.replace("OD_OCT", Integer.toString(odOct)).replace("OI_OCT", Integer.toString(oiOct)).replace("OF_OCT", Integer.toString(ofOct))
                .replace("OF_BL_STRIDE", Integer.toString(OF_BL_STRIDE))
                .replace("OF_BL", Integer.toString(ofBl)).replace("OD_BL", Integer.toString(odBl)).replace("OI_BL", Integer.toString(oiBl))
                .replace("INFUP", flit(ceilF(NoiseSpec.INPUT_FACTOR)))
                .replace("INFH", flit(1.0181268F))       // the normal noise's input factor as float-float: high part
                .replace("INFL", flit(4.285772e-08F))    // and low part
                .replace("OF_STRIDE", Integer.toString(OF_STRIDE));
        return s;
    }

    /**
     * The OpenCL spline evaluators for every depth up to maxSplineDepth: each value comes with an error bound.
     */
    private String certifiedSplineFunctions() {
        splineTables();
        StringBuilder sb = new StringBuilder();
        for (int d = 1; d <= maxSplineDepth; d++) {
            /* knot k's value of spline s: a child spline's evaluation one depth lower, or the stored constant */
            sb.append("NI float sv32_").append(d)
                    .append("(Ctx* c, int s, int k, float* e) {\n  __global const int* hd = c->oi + SPL_I + 4 * s;\n");
            if (d > 1)
                sb.append("  int ch = c->oi[SPL_I + hd[3] + k];\n  if (ch >= 0) return sp32_").append(d - 1)
                        .append("(c, ch, e);\n");
            sb.append("  *e = 0.0f;\n  return c->of[SPL_F + hd[2] + 2 * hd[1] + k];\n}\n");
            sb.append("/* segment i of spline s (-1 and n - 1: the linear ends) at f in vanilla's float evaluation; *L its slope bound, *R one\n   evaluation's rounding, *ec the children's errors carried */\nNI float @SG@(Ctx* c, int s, int i, float f, float* L, float* R, float* ec) {\n  __global const int* hd = c->oi + SPL_I + 4 * s;\n  int n = hd[1];\n  __global const float* loc = c->of + SPL_F + hd[2];\n  __global const float* der = loc + n;\n  if (i < 0 || i == n - 1) {\n    int j = i < 0 ? 0 : n - 1;\n    float ev; float v = @SV@(c, s, j, &ev);\n    float d = der[j];\n    *ec = ev;\n    if (d == 0.0f) { *L = 0.0f; *R = 0.0f; return v; }\n    float dd = f - loc[j]; float m = d * dd; float r = v + m;\n    *L = fabs(d); *R = RND(dd) * fabs(d) + RND(m) + RND(r);\n    return r;\n  }\n  float f1 = loc[i], f2 = loc[i + 1];\n  float q1 = f - f1, q2 = f2 - f1; float f3 = fdivx(q1, q2);\n  float f4 = der[i], f5 = der[i + 1];\n  float e6, e7; float f6 = @SV@(c, s, i, &e6); float f7 = @SV@(c, s, i + 1, &e7);\n  float df = f7 - f6;\n  float a8 = f4 * q2; float f8 = a8 - df;\n  float a9 = -f5 * q2; float f9 = a9 + df;\n  float m1 = f3 * df; float l1 = f6 + m1;\n  float d98 = f9 - f8; float m2 = f3 * d98; float il = f8 + m2;\n  float omf = 1.0f - f3; float g = f3 * omf; float h = g * il; float out = l1 + h;\n  float Lt = fabs(df) + fmax(fabs(f8), fabs(f9)) + 0.25f * fabs(d98);\n  float e3 = RND(q1) / q2 + fabs(f3) * RND(q2) / q2 + RND(f3);\n  /* the slope with the exact children: df, f8 and f9 move by at most e6 + e7, d98 by twice that */\n  *L = (Lt + 2.5f * (e6 + e7)) / q2;\n  *R = 1.25f * RND(df) + RND(m1) + RND(l1) + 0.25f * (RND(a8) + RND(f8) + RND(a9) + RND(f9) + RND(d98) + RND(m2) + RND(il))\n    + fabs(il) * (RND(omf) + RND(g)) + RND(h) + RND(out) + Lt * e3;\n  *ec = 1.25f * (e6 + e7);\n  return out;\n}\n"
                            .replace("@SG@", "sg32_" + d).replace("@SP@", "sp32_" + d).replace("@SV@", "sv32_" + d));
            /* spline s evaluated at its coordinate (c->cv, c->ce), with its error bound in *e */
            sb.append("NI float @SP@(Ctx* c, int s, float* e) {\n  __global const int* hd = c->oi + SPL_I + 4 * s;\n  int n = hd[1];\n  __global const float* loc = c->of + SPL_F + hd[2];\n  float f = c->cv[hd[0]]; float ef = c->ce[hd[0]];\n  /* vanilla rounds the exact coordinate to float: ours differs from that by at most our error plus that rounding */\n  float din = ef == 0.0f ? 0.0f : ef + RND(f);\n  int i = sfindg(loc, n, f);\n  float L, R, ec;\n  float out = @SG@(c, s, i, f, &L, &R, &ec);\n  /* the same float evaluation of the same inputs */\n  if (din == 0.0f && ec == 0.0f) { *e = 0.0f; return out; }\n  if (din > 0.0f) {\n    /* vanilla's input may lie in a neighbouring segment: the exact spline is continuous at the knots (and at the linear\n       ends), so the input's error moves it by at most the steepest segment's slope, and vanilla's evaluation rounds as\n       that segment's does */\n    float w = din * 1.001f + 0x1p-126f;\n    int lo = sfindg(loc, n, f - w), hi = sfindg(loc, n, f + w);\n    for (int j = lo; j <= hi; j++) {\n      if (j == i) continue;\n      float fj = j < 0 ? loc[0] : j == n - 1 ? loc[n - 1] : fmin(fmax(f, loc[j]), loc[j + 1]);\n      float Lj, Rj, ecj; @SG@(c, s, j, fj, &Lj, &Rj, &ecj);\n      L = fmax(L, Lj); R = fmax(R, Rj);\n    }\n  }\n  *e = L * din + ec + 2.01f * R;\n  return out;\n}\n"
                    .replace("@SP@", "sp32_" + d).replace("@SG@", "sg32_" + d));
        }
        return sb.toString();
    }

    /**
     * The OpenCL aquifer and ore-vein decisions: each raises a bit of c->unc where its comparison lies within the
     * inputs' error and the roundings.
     */
    private String certifiedDecisionCode() {
        return """
                /* a double comparison's margin: the inputs' error and the comparison's own roundings */
                #define CLOSE(v, err) (fabs(v) <= (err) + 1e-12 * fabs(v) + 1e-300)
                double pressure32(Ctx* c, double* barrier, double* eb, FS a, FS b, int y, double* ep) {
                  *ep = 0.0;
                  int ba = fs_at(a, y), bb = fs_at(b, y);
                  if ((IS_LAVA(ba) && IS_WATER(bb)) || (IS_WATER(ba) && IS_LAVA(bb))) return 2.0;
                  int j = abs(a.level - b.level);
                  if (j == 0) return 0.0;
                  double d0 = 0.5 * (double) (a.level + b.level);
                  double d1 = (double) y + 0.5 - d0;
                  double d2 = (double) j / 2.0;
                  double d9 = d2 - fabs(d1);
                  double d10;
                  if (d1 > 0.0) { double d11 = 0.0 + d9; d10 = d11 > 0.0 ? d11 / 1.5 : d11 / 2.5; }
                  else { double d15 = 3.0 + d9; d10 = d15 > 0.0 ? d15 / 3.0 : d15 / 10.0; }
                  double d12;
                  if (!(d10 < -2.0) && !(d10 > 2.0)) {
                    if (isnan(*barrier)) { float e; *barrier = (double) bk32_barrier(c, &e); *eb = (double) SAFE(e); if (!(e < 1e30f)) c->unc |= 4; }
                    d12 = *barrier;
                    *ep = 2.0 * *eb;
                  } else d12 = 0.0;
                  return 2.0 * (d12 + d10);
                }
                NI int aquifer_decide32(Ctx* c, double density, double ed, __global const int* cells, int cbase, int bcx, int bcz, int lmax, int lqOn, int* flag) {
                  int x = c->bx, y = c->by, z = c->bz;
                  if (CLOSE(density, ed)) c->unc |= 2;
                  if (density > 0.0) { *flag = 0; return ID_NONE; }
                  int gfl = fs_at(picker(y), y);
                  if (y > cells[cbase + SKIP_AT]) { *flag = 0; return gfl; }
                  if (IS_LAVA(gfl)) { *flag = 0; return ID_LAVA; }
                  /* 6 or more above every fluid level of the cells the chunk's blocks can see (lmax): each of them is air at y, and each pressure
                     is 2 * d10 with d10 <= -2.6 (the barrier unread), never raising the density: vanilla returns air (no fluid, no mark). Not
                     where Better Caves' liquid regions apply (lqOn): the air becomes liquid there, and the mark needs vanilla's flag */
                  if (!lqOn && y >= lmax + 6) { *flag = 0; return ID_AIR; }
                  int l = jfloordiv(x - 5, 16), i1 = jfloordiv(y + 1, 12), j1 = jfloordiv(z - 5, 16);
                  int k1 = 0x7fffffff, l1 = 0x7fffffff, i2 = 0x7fffffff, m4 = 0x7fffffff;
                  int a1 = 0, a2 = 0, a3 = 0, a4 = 0;
                  for (int i3 = 0; i3 <= 1; i3++) {
                    for (int j3 = -1; j3 <= 1; j3++) {
                      for (int k3 = 0; k3 <= 1; k3++) {
                        int ci = ((i1 + j3 - MINGY) * 3 + (j1 + k3 - (bcz - 1))) * 3 + (l + i3 - (bcx - 1));
                        __global const int* cl = cells + cbase + ci * 5;
                        int ex = cl[0] - x, ey = cl[1] - y, ez = cl[2] - z;
                        int l5 = ex * ex + ey * ey + ez * ez;
                        if (k1 >= l5) { a4 = a3; a3 = a2; a2 = a1; a1 = ci; m4 = i2; i2 = l1; l1 = k1; k1 = l5; }
                        else if (l1 >= l5) { a4 = a3; a3 = a2; a2 = ci; m4 = i2; i2 = l1; l1 = l5; }
                        else if (i2 >= l5) { a4 = a3; a3 = ci; m4 = i2; i2 = l5; }
                        else if (m4 >= l5) { a4 = ci; m4 = l5; }
                      }
                    }
                  }
                  double flow = similarity(100, 144);
                  FS s1 = cell_fs(cells, cbase, a1);
                  double d1 = similarity(k1, l1);
                  int bs = fs_at(s1, y);
                  if (d1 <= 0.0) { *flag = d1 >= flow && !fs_eq(s1, cell_fs(cells, cbase, a2)) ? 1 : 0; return bs; }
                  if (IS_WATER(bs) && IS_LAVA(fs_at(picker(y - 1), y - 1))) { *flag = 1; return bs; }
                  double barrier = NAN, eb = 0.0, ep;
                  FS s2 = cell_fs(cells, cbase, a2);
                  double d2 = d1 * pressure32(c, &barrier, &eb, s1, s2, y, &ep);
                  if (CLOSE(density + d2, ed + d1 * ep)) c->unc |= 4;
                  if (density + d2 > 0.0) { *flag = 0; return ID_NONE; }
                  FS s3 = cell_fs(cells, cbase, a3);
                  double d0 = similarity(k1, i2);
                  if (d0 > 0.0) {
                    double d3 = d1 * d0 * pressure32(c, &barrier, &eb, s1, s3, y, &ep);
                    if (CLOSE(density + d3, ed + d1 * d0 * ep)) c->unc |= 4;
                    if (density + d3 > 0.0) { *flag = 0; return ID_NONE; }
                  }
                  double d4 = similarity(l1, i2);
                  if (d4 > 0.0) {
                    double d5 = d1 * d4 * pressure32(c, &barrier, &eb, s2, s3, y, &ep);
                    if (CLOSE(density + d5, ed + d1 * d4 * ep)) c->unc |= 4;
                    if (density + d5 > 0.0) { *flag = 0; return ID_NONE; }
                  }
                  *flag = !fs_eq(s1, s2) || (d4 >= flow && !fs_eq(s2, s3)) || (d0 >= flow && !fs_eq(s1, s3))
                    || (d0 >= flow && similarity(k1, m4) >= flow && !fs_eq(s1, cell_fs(cells, cbase, a4))) ? 1 : 0;
                  return bs;
                }
                int aquifer_disabled32(Ctx* c, double density, double ed, int* flag) {
                  *flag = 0;
                  if (CLOSE(density, ed)) c->unc |= 2;
                  if (density > 0.0) return ID_NONE;
                  return fs_at(picker(c->by), c->by);
                }
                NI int vein_rule32(Ctx* c, ulong oreLo, ulong oreHi) {
                  float et; float tg = vn32_toggle(c, &et);
                  double d0 = (double) tg, e0 = (double) SAFE(et);
                  if (!(et < 1e30f)) c->unc |= 8;
                  int y = c->by;
                  /* the sign picks copper or iron; it only matters where either type's y range admits y (outside both, both return null) */
                  if (CLOSE(d0, e0) && ((y >= 0 && y <= 50) || (y >= -60 && y <= -8))) c->unc |= 8;
                  int copper = d0 > 0.0;
                  int maxY = copper ? 50 : -8, minY = copper ? 0 : -60;
                  double d1 = fabs(d0);
                  int j = maxY - y, k = y - minY;
                  if (k < 0 || j < 0) return ID_NONE;
                  int l = min(j, k);
                  double d2 = jclampedMap((double) l, 0.0, 20.0, -0.2, 0.0);
                  if (CLOSE(d1 + d2 - (double) 0.4f, e0)) c->unc |= 16;
                  if (d1 + d2 < (double) 0.4f) return ID_NONE;
                  Xo r = xo_at(oreLo, oreHi, c->bx, y, c->bz);
                  if (xo_nextFloat(&r) > 0.7f) return ID_NONE;
                  float er; float rg = vn32_ridged(c, &er);
                  if (!(er < 1e30f) || CLOSE((double) rg, (double) SAFE(er))) c->unc |= 32;
                  if ((double) rg >= 0.0) return ID_NONE;
                  double d3 = jclampedMap(d1, (double) 0.4f, (double) 0.6f, (double) 0.1f, (double) 0.3f);
                  double nf = (double) xo_nextFloat(&r);
                  /* clampedMap's slope here is 1 (with float-rounded ends: within 1.0001) */
                  if (CLOSE(nf - d3, e0 * 1.0001)) c->unc |= 64;
                  if (nf < d3) {
                    float eg; float gp = vn32_gap(c, &eg);
                    if (!(eg < 1e30f) || CLOSE((double) gp + 0.30000001192092896, (double) SAFE(eg))) c->unc |= 128;
                    if ((double) gp > (double) -0.3f) {
                      return xo_nextFloat(&r) < 0.02f ? (copper ? %d : %d) : (copper ? %d : %d);
                    }
                  }
                  return copper ? %d : %d;
                }
                """
                .formatted(ID_RAW_COPPER, ID_RAW_IRON, ID_COPPER_ORE, ID_DEEPSLATE_IRON_ORE, ID_GRANITE, ID_TUFF);
    }

    /** Builds the OpenCL source of the corner, block and recheck kernels. */
    private String certifiedKernels() {
        StringBuilder k = new StringBuilder();
        int cw = cellWidth;
        int per = 16 / cw;                          // owned cells per 16x16 column
        int pc = (per + 1) * (per + 1);             // per-column grid points (+1 dup edge)
        int nh = Math.max(1, hoisted.size());
        int nb = Math.max(1, blockHoisted.size());
        int h = height;
        int nr = roots.size();
        int cells = per * per * (cellCountY);
        int cellBlocks = cw * cw * cellHeight;
        k.append("#define CELLS ").append(cells).append("\n#define CELL_BLOCKS ").append(cellBlocks)
                .append("\n#define RECHECK_REASONS ").append(RECHECK_REASONS.length).append("\n");

        k.append("__kernel void k_zero(__global int* a, int na, __global int* b, int nb, __global int* c, int nc) {\n")
                .append("  int g = get_global_id(0); if (g < na) a[g] = 0; if (g < nb) b[g] = 0; if (g < nc) c[g] = 0;\n}\n");

        k.append("__kernel void k_corner32(")
                .append("__global const uchar* pm, __global const double* od, __global const int* oi, __global const float* of, __global const R* flat, int qx0, int qz0, int nqx, int nqz")
                .append(", __global const R* hz, __global float* corners, __global float* cornersE,")
                .append(" int bx0, int bz0, int ncx, int ncz, int ncy) {\n");
        k.append("  int g = get_global_id(0); if (g >= ncx * ncz * ncy) return;\n");
        k.append("  int col = g / ncy; int cy = g % ncy;\n")
                .append(ctxInit())
                .append("  c->pm = pm; c->od = od; c->oi = oi; c->of = of; c->flat = flat; c->qx0 = qx0; c->qz0 = qz0; c->nqz = nqz; c->fstride = nqx * nqz;\n")
                .append("  reset32(c);\n");
        k.append("  c->bps = 0; c->bpn = 0; c->bjs = 0; c->bjn = 0; c->epn = 0; c->ovr = 0;\n");
        k.append("  c->hz = hz; c->hbase = col * ").append(nh).append(";\n");
        k.append("  c->bx = bx0 + (col / ncz) * ").append(cw).append("; c->bz = bz0 + (col % ncz) * ").append(cw)
                .append("; c->by = (cy + ").append(cellNoiseMinY).append(") * ").append(cellHeight).append(";\n");
        if (!perChunkCorners) {
            for (int i = 0; i < nr; i++) {
                k.append("  float e").append(i).append("; float v").append(i).append(" = cr32_").append(i).append("(c, &e").append(i).append(");\n");
            }
            for (int i = 0; i < nr; i++) {
                k.append("  corners[").append(i).append(" * ncx * ncz * ncy + g] = v").append(i)
                        .append("; cornersE[").append(i).append(" * ncx * ncz * ncy + g] = c->unc ? -(float) c->unc : !(e").append(i).append(" < 1e30f) ? -1.0f : SAFE(e").append(i).append(");\n");
            }
        }
        k.append("}\n");

        // Per-chunk corners: one work item per (listed chunk, grid column, corner row), stored with a
        // pc-column stride per chunk and root.
        k.append("__kernel void k_corner32_pc(")
                .append("__global const uchar* pm, __global const double* od, __global const int* oi, __global const float* of, __global const R* flat, int qx0, int qz0, int nqx, int nqz")
                .append(", __global const R* hz, __global float* corners, __global float* cornersE,")
                .append(" int bx0, int bz0, int ncz, int ncy, int hchunks, int n,")
                .append(" __global const int* lst, __global const int* bp, __global const int* bj, __global const int* bidx,")
                .append(" __global const float* bk, __global const int* ek) {\n");
        k.append("  int g = get_global_id(0); if (g >= n * ").append(pc).append(" * ncy) return;\n");
        k.append("  int li = g / (").append(pc).append(" * ncy); int rem = g % (").append(pc)
                .append(" * ncy); int col = rem / ncy; int cy = rem % ncy;\n");
        k.append("  int b = lst[li]; int lcx = col / ").append(per + 1).append(", lcz = col % ").append(per + 1)
                .append("; int ix = b / hchunks, iz = b % hchunks;\n")
                .append(ctxInit())
                .append("  c->pm = pm; c->od = od; c->oi = oi; c->of = of; c->flat = flat; c->qx0 = qx0; c->qz0 = qz0; c->nqz = nqz; c->fstride = nqx * nqz;\n")
                .append("  reset32(c);\n");
        k.append("  c->bp = bp; c->bj = bj; c->bk = bk; c->bps = bidx[li * 8]; c->bpn = bidx[li * 8 + 1];")
                .append(" c->bjs = bidx[li * 8 + 2]; c->bjn = bidx[li * 8 + 3]; c->ek = ek; c->epn = bidx[li * 8 + 4]; c->ovr = 0;\n");
        k.append("  c->hz = hz; c->hbase = ((ix * ").append(per).append(" + lcx) * ncz + iz * ").append(per).append(" + lcz) * ").append(nh).append(";\n");
        k.append("  c->bx = bx0 + ix * 16 + lcx * ").append(cw).append("; c->bz = bz0 + iz * 16 + lcz * ").append(cw)
                .append("; c->by = (cy + ").append(cellNoiseMinY).append(") * ").append(cellHeight).append(";\n");
        if (perChunkCorners) {
            for (int i = 0; i < nr; i++) {
                k.append("  float e").append(i).append("; float v").append(i).append(" = cr32_").append(i).append("(c, &e").append(i).append(");\n");
            }
            for (int i = 0; i < nr; i++) {
                String idx = "((li * " + nr + " + " + i + ") * " + pc + " + col) * ncy + cy";
                k.append("  corners[").append(idx).append("] = v").append(i)
                        .append("; cornersE[").append(idx).append("] = c->unc ? -(float) c->unc : !(e").append(i).append(" < 1e30f) ? -1.0f : SAFE(e").append(i).append(");\n");
            }
        }
        k.append("}\n");

        k.append("__kernel void k_block32(")
                .append("__global const uchar* pm, __global const double* od, __global const int* oi, __global const float* of, __global const R* flat, int qx0, int qz0, int nqx, int nqz")
                .append(", __global const float* corners, __global const float* cornersE,")
                .append(" __global uchar* out, __global float* dens,")
                .append(" int bx0, int bz0, int nbz, int ncx, int ncz, int ncy, int n, __global const int* lst, __global const int* cells, int cx0, int cz0, int hchunks,")
                .append(" ulong oreLo, ulong oreHi,")
                .append(" __global const int* bp, __global const int* bj, __global const int* bidx, __global const float* bk, __global const int* ek,")
                .append(" __global const R* bh, __global int* cflag, __global int* rlist, __global int* rcount, int rcap, __global const int* levels")
                .append(lqArg()).append(") {\n");
        k.append("  int g = get_global_id(0); if (g >= n * ").append(256 * h).append(") return;\n");
        k.append("  int li = g / ").append(256 * h).append("; int r = g % ").append(256 * h)
                .append("; int Y = r % ").append(h).append("; int t = r / ").append(h).append("; int lz = t & 15; int lx = t >> 4;\n");
        k.append("  int b = lst[li]; int X = (b / hchunks) * 16 + lx; int Z = (b % hchunks) * 16 + lz;\n")
                .append(ctxInit())
                .append("  c->pm = pm; c->od = od; c->oi = oi; c->of = of; c->flat = flat; c->qx0 = qx0; c->qz0 = qz0; c->nqz = nqz; c->fstride = nqx * nqz;\n")
                .append("  reset32(c);\n");
        k.append("  c->bp = bp; c->bj = bj; c->bk = bk; c->bps = bidx[li * 8]; c->bpn = bidx[li * 8 + 1];")
                .append(" c->bjs = bidx[li * 8 + 2]; c->bjn = bidx[li * 8 + 3]; c->ek = ek; c->epn = bidx[li * 8 + 4]; c->ovr = 0;\n");
        k.append("  int cellX = X / ").append(cw).append(", cellY = Y / ").append(cellHeight).append(", cellZ = Z / ").append(cw).append(";\n");
        if (!perChunkCorners) {
            k.append("  c->cr32 = corners; c->cre32 = cornersE; c->rstride = ncx * ncz * ncy; c->csx = ncz * ncy; c->csz = ncy; c->cbase = (cellX * ncz + cellZ) * ncy + cellY;\n");
        } else {
            k.append("  c->cr32 = corners; c->cre32 = cornersE; c->rstride = ").append(pc).append(" * ncy; c->csx = ")
                    .append(per + 1).append(" * ncy; c->csz = ncy;\n");
            k.append("  c->cbase = li * ").append(nr * pc).append(" * ncy + ((lx / ").append(cw).append(") * ")
                    .append(per + 1).append(" + lz / ").append(cw).append(") * ncy + cellY;\n");
        }
        k.append("  c->dx = (R) ((double) (X % ").append(cw).append(") / (double) ").append(cw).append(");\n");
        k.append("  c->dy = (R) ((double) (Y % ").append(cellHeight).append(") / (double) ").append(cellHeight).append(");\n");
        k.append("  c->dz = (R) ((double) (Z % ").append(cw).append(") / (double) ").append(cw).append(");\n");
        k.append("  c->bx = bx0 + X; c->by = ").append(minY).append(" + Y; c->bz = bz0 + Z;\n");
        k.append("  c->bh = bh; c->bhbase = (X * nbz + Z) * ").append(nb).append(";\n");
        k.append("  float ed; float d = bk32_final(c, &ed);\n");
        k.append("  if (!(ed < 1e30f)) c->unc |= 2;\n"); // density sign ambiguous
        k.append("#ifdef PERTURB\n  d += (Y & 1 ? 0.999f : -0.999f) * ed;\n#endif\n");
        k.append("#ifdef WRITE_DENSITY\n  long di = (long) b * (256 * H_) + (lx * 16 + lz) * H_ + Y; dens[3 * di] = d; dens[3 * di + 1] = c->unc ? INFINITY : SAFE(ed);\n#endif\n"
                .replace("H_", Integer.toString(h)));
        k.append("  int bcx = cx0 + b / hchunks; int bcz = cz0 + b % hchunks;\n");
        k.append("  int flag = 0;\n");
        if (aquifers) {
            // bcx/bcz are the absolute chunk coordinates of the block's chunk
            k.append("  int id = aquifer_decide32(c, (double) d, (double) SAFE(ed), cells, b * ").append(cellInts())
                    .append(", bcx, bcz, levels[b], ").append(liquidRegions ? "lq[li * LQ_STRIDE] != LQ_NONE && c->by <= lq[li * LQ_STRIDE]" : "0")
                    .append(", &flag);\n");
        } else {
            k.append("  int id = aquifer_disabled32(c, (double) d, (double) SAFE(ed), &flag);\n");
        }
        k.append(lqLine());
        if (veins) {
            k.append("  if (id == ID_NONE) { id = vein_rule32(c, oreLo, oreHi); if (id == ID_NONE) id = ")
                    .append(ID_STONE).append("; }\n");
        } else {
            k.append("  if (id == ID_NONE) id = ").append(ID_STONE).append(";\n");
        }
        k.append("  if (c->ovr && (id == ID_WATER || id == ID_LAVA)) id = bidx[li * 8 + 5];\n");
        k.append("#ifdef WRITE_DENSITY\n  dens[3 * di + 2] = as_float(c->unc); /* why the block's cell is rechecked (bits: 1 value, 2 density sign, 4 aquifer, 8+ veins) */\n#endif\n");
        // Uncertain blocks queue their whole cell once for the recheck pass and count the reasons.
        k.append("  if (c->unc) {\n");
        k.append("    int ci = ((li * ").append(per).append(" + lx / ").append(cw).append(") * ").append(per).append(" + lz / ").append(cw).append(") * ").append(cellCountY).append(" + cellY;\n");
        k.append("    if (atomic_cmpxchg(&cflag[ci], 0, 1) == 0) { int s = atomic_inc(rcount); if (s < rcap) rlist[s] = ci; for (int rb = 0; rb < RECHECK_REASONS; rb++) if ((c->unc >> rb) & 1) atomic_inc(&rcount[2 + rb]); }\n");
        k.append("  }\n");
        k.append(canonLine());
        k.append("  out[g] = (uchar) (id | (flag << 7));\n}\n");

        k.append("__kernel void k_recheck_mark(__global const int* rlist, __global int* rcount, int rcap,")
                .append(" __global int* cmark, __global int* clist, int ncy) {\n");
        k.append("  int g = get_global_id(0); int kk = g / 8; if (kk >= min(rcount[0], rcap)) return; int corner = g % 8;\n");
        k.append("  int ci = rlist[kk]; int cellY = ci % ").append(cellCountY).append("; int t = ci / ").append(cellCountY)
                .append("; int cellZ = t % ").append(per).append("; t /= ").append(per).append("; int cellX = t % ").append(per)
                .append("; int li = t / ").append(per).append(";\n");
        k.append("  int idx = (li * ").append(pc).append(" + (cellX + ((corner >> 2) & 1)) * ").append(per + 1)
                .append(" + cellZ + ((corner >> 1) & 1)) * ncy + cellY + (corner & 1);\n");
        k.append("  if (atomic_cmpxchg(&cmark[idx], 0, 1) == 0) clist[atomic_inc(&rcount[1])] = idx;\n}\n");
        k.append("__kernel void k_recheck_corners(")
                .append("__global const uchar* pm, __global const double* od, __global const int* oi, __global const float* of, __global const R* flat, int qx0, int qz0, int nqx, int nqz")
                .append(", __global const R* hz, __global R* cval,")
                .append(" int bx0, int bz0, int ncz, int ncy, int hchunks, __global const int* lst,")
                .append(" __global const int* clist, __global const int* rcount, int ccap,")
                .append(" __global const int* bp, __global const int* bj, __global const int* bidx, __global const float* bk, __global const int* ek) {\n");
        k.append("  int g = get_global_id(0); int ri = g / ccap; int kk = g % ccap; if (ri >= ").append(nr).append(" || kk >= rcount[1]) return;\n");
        k.append("  int idx = clist[kk]; int cy = idx % ncy; int t = idx / ncy; int col = t % ").append(pc)
                .append("; int li = t / ").append(pc).append(";\n");
        k.append("  int b = lst[li]; int ix = b / hchunks, iz = b % hchunks;\n")
                .append(ctxInit())
                .append("  c->pm = pm; c->od = od; c->oi = oi; c->of = of; c->flat = flat; c->qx0 = qx0; c->qz0 = qz0; c->nqz = nqz; c->fstride = nqx * nqz;\n");
        k.append("  c->bp = bp; c->bj = bj; c->bk = bk; c->bps = bidx[li * 8]; c->bpn = bidx[li * 8 + 1];")
                .append(" c->bjs = bidx[li * 8 + 2]; c->bjn = bidx[li * 8 + 3]; c->ek = ek; c->epn = bidx[li * 8 + 4]; c->ovr = 0;\n");
        k.append("  int colX = ix * ").append(per).append(" + col / ").append(per + 1).append(", colZ = iz * ").append(per).append(" + col % ").append(per + 1).append(";\n");
        k.append("  c->hz = hz; c->hbase = (colX * ncz + colZ) * ").append(nh).append(";\n");
        k.append("  c->bx = bx0 + colX * ").append(cw).append("; c->bz = bz0 + colZ * ").append(cw)
                .append("; c->by = (cy + ").append(cellNoiseMinY).append(") * ").append(cellHeight).append(";\n");
        k.append("  R v = 0;\n  switch (ri) {\n");
        for (int i = 0; i < nr; i++) {
            k.append("    case ").append(i).append(": v = cr_").append(i).append("(c); break;\n");
        }
        k.append("  }\n  cval[((long) (li * ").append(nr).append(" + ri) * ").append(pc).append(" + col) * ncy + cy] = v;\n");
        k.append("}\n");

        k.append("__kernel void k_recheck_blocks(")
                .append("__global const uchar* pm, __global const double* od, __global const int* oi, __global const float* of, __global const R* flat, int qx0, int qz0, int nqx, int nqz")
                .append(", __global const R* cval, __global uchar* out,")
                .append(" int bx0, int bz0, int nbz, int ncy, int hchunks, __global const int* lst,")
                .append(" __global const int* rlist, __global const int* rcount, int rcap,")
                .append(" __global const int* cells, int cx0, int cz0, ulong oreLo, ulong oreHi,")
                .append(" __global const int* bp, __global const int* bj, __global const int* bidx, __global const float* bk, __global const int* ek, __global const R* bh")
                .append(lqArg()).append(") {\n");
        k.append("  int g = get_global_id(0); int kk = g / CELL_BLOCKS; if (kk >= min(*rcount, rcap)) return; int q = g % CELL_BLOCKS;\n");
        k.append("  int iy = q % ").append(cellHeight).append("; int t = q / ").append(cellHeight)
                .append("; int izc = t % ").append(cw).append("; int ixc = t / ").append(cw).append(";\n");
        k.append("  int ci = rlist[kk]; int cellY = ci % ").append(cellCountY).append("; t = ci / ").append(cellCountY)
                .append("; int cellZ = t % ").append(per).append("; t /= ").append(per).append("; int cellX = t % ").append(per)
                .append("; int li = t / ").append(per).append(";\n");
        k.append("  int b = lst[li]; int lx = cellX * ").append(cw).append(" + ixc, lz = cellZ * ").append(cw).append(" + izc;")
                .append(" int X = (b / hchunks) * 16 + lx, Z = (b % hchunks) * 16 + lz;")
                .append(" int Y = cellY * ").append(cellHeight).append(" + iy;\n");
        k.append(ctxInit())
                .append("  c->pm = pm; c->od = od; c->oi = oi; c->of = of; c->flat = flat; c->qx0 = qx0; c->qz0 = qz0; c->nqz = nqz; c->fstride = nqx * nqz;\n");
        k.append("  c->bp = bp; c->bj = bj; c->bk = bk; c->bps = bidx[li * 8]; c->bpn = bidx[li * 8 + 1];")
                .append(" c->bjs = bidx[li * 8 + 2]; c->bjn = bidx[li * 8 + 3]; c->ek = ek; c->epn = bidx[li * 8 + 4]; c->ovr = 0;\n");
        k.append("  c->cr = cval; c->rstride = ").append(pc).append(" * ncy; c->csx = ").append(per + 1).append(" * ncy; c->csz = ncy;")
                .append(" c->cbase = li * ").append(nr * pc).append(" * ncy + (cellX * ").append(per + 1).append(" + cellZ) * ncy + cellY;\n");
        k.append("  c->dx = (R) ((double) ixc / (double) ").append(cw).append("); c->dy = (R) ((double) iy / (double) ")
                .append(cellHeight).append("); c->dz = (R) ((double) izc / (double) ").append(cw).append(");\n");
        k.append("  c->bx = bx0 + X; c->by = ").append(minY).append(" + Y; c->bz = bz0 + Z;\n");
        k.append("  c->bh = bh; c->bhbase = (X * nbz + Z) * ").append(nb).append(";\n");
        k.append("  R d = bk_final(c);\n");
        k.append("  int bcx = cx0 + b / hchunks; int bcz = cz0 + b % hchunks;\n");
        k.append("  int flag = 0;\n");
        if (aquifers) {
            k.append("  int id = aquifer_decide(c, (double) d, cells, b * ").append(cellInts())
                    .append(", bcx, bcz, &flag);\n");
        } else {
            k.append("  int id = aquifer_disabled(c, (double) d, &flag);\n");
        }
        k.append(lqLine());
        if (veins) {
            k.append("  if (id == ID_NONE) { id = vein_rule(c, oreLo, oreHi); if (id == ID_NONE) id = ")
                    .append(ID_STONE).append("; }\n");
        } else {
            k.append("  if (id == ID_NONE) id = ").append(ID_STONE).append(";\n");
        }
        k.append("  if (c->ovr && (id == ID_WATER || id == ID_LAVA)) id = bidx[li * 8 + 5];\n");
        k.append(canonLine());
        k.append("  out[(long) li * ").append(256 * h).append(" + (lx * 16 + lz) * ").append(h).append(" + Y] = (uchar) (id | (flag << 7));\n}\n");
        return k.toString();
    }

    private static void splineCoords(Node.SplineSpec s, Map<Node, Boolean> out) {
        if (s instanceof Node.SplineMulti m) {
            out.put(m.coordinate(), Boolean.TRUE);
            for (Node.SplineSpec v : m.values()) splineCoords(v, out);
        }
    }

    /**
     * Registers a spline (and its nested sub-splines, post-order) and returns its id. Splines are
     * keyed by identity; the nesting depth of each one is recorded.
     */
    private int registerSpline(Node.SplineMulti m) {
        Integer id = splineIndex.get(m);
        if (id != null) return id;
        int depth = 1;
        for (Node.SplineSpec v : m.values())
            if (v instanceof Node.SplineMulti mm) depth = Math.max(depth, splineDepths.get(registerSpline(mm)) + 1);
        id = splines.size();
        splines.add(m);
        splineIndex.put(m, id);
        splineDepths.add(depth);
        maxSplineDepth = Math.max(maxSplineDepth, depth);
        return id;
    }

    private String splineFn(String prefix, int id) {
        return prefix + String.valueOf(splineDepths.get(id));
    }

    String lit(double v) {
        return prec == Prec.F64 ? dlit(v) : flit((float) v);
    }

    static String dlit(double v) {
        if (Double.isNaN(v)) return "((double) NAN)";
        if (Double.isInfinite(v)) return v > 0 ? "((double) INFINITY)" : "(-(double) INFINITY)";
        return "(" + Double.toHexString(v) + ")";
    }

    static String flit(float v) {
        if (Float.isNaN(v)) return "NAN";
        if (Float.isInfinite(v)) return v > 0 ? "INFINITY" : "(-INFINITY)";
        return "(" + Float.toHexString(v) + "f)";
    }

    // ---- Perlin-noise sampling ----

    /**
     * Emits the call for a noise sample: the table-driven {@code nn} when tables
     * are enabled, the per-spec {@code nn_<spec>} otherwise.
     */
    private String noise(int spec, String x, String y, String z) {
        usedSpecs.set(spec);
        return tables ? "nn(c, " + spec + ", " + x + ", " + y + ", " + z + ")"
                : "nn_" + spec + "(c, " + x + ", " + y + ", " + z + ")";
    }

    /** Where a unique permutation's bytes start (append-only during emit). */
    private int permOf(int[] p) {
        // dedup is by identity, so a shared permutation table is written once
        Integer off = permOffset.get(p);
        if (off == null) {
            off = perm.size();
            // each table is written as 512 bytes
            for (int i = 0; i < 512; i++) perm.write(p[i] & 0xff);
            permOffset.put(p, off);
        }
        return off;
    }

    /**
     * Writes one f64 constant as a (hi,lo) pair of fp32: the high part is its
     * round-to-nearest float and the low its residual.
     */
    private static void splitFloat(double v, float[] out, int at) {
        float hi = (float) v;
        out[at] = hi;
        out[at + 1] = (float) (v - hi);
    }

    /**
     * Writes the Perlin and blended specs into the {@code oi}/{@code od}/{@code of}
     * tables and returns loop-driven evaluators reading them.
     */
    private String tableNoiseFunctions() {
        // oct record layout: xo,yo,zo, amp, inputFactor, valueFactor
        int nspecs = specs.size();
        List<Integer> oi_oct_l = new ArrayList<>();
        List<double[]> od_oct = new ArrayList<>(); // 6 f64 [xo,yo,zo,amp,if,vf]
        int[] oi_spec = new int[nspecs * 4];       // first offset, first count, second offset, second count
        for (int s = 0; s < nspecs; s++) {
            NoiseSpec spec = specs.get(s);
            NoiseSpec.Perlin[] branches = {spec.first, spec.second};
            for (int b = 0; b < 2; b++) {
                NoiseSpec.Perlin p = branches[b];
                oi_spec[s * 4 + b * 2] = od_oct.size();
                oi_spec[s * 4 + b * 2 + 1] = p.count;
                for (int i = 0; i < p.count; i++) {
                    od_oct.add(new double[]{p.xo[i], p.yo[i], p.zo[i], p.amp[i],
                            p.inputFactor[i], p.valueFactor[i]});
                    oi_oct_l.add(permOf(p.perm[i]));
                }
            }
        }
        int nOct = od_oct.size();
        int nBl = blendedSpecs.size();
        // a blended record is 125 od (5 constants, then x,y,z offsets of 40 octaves)
        // and 40 oi (permutation offsets of the 8 main, 16 min and 16 max octaves,
        // -1 where absent)
        oiOct = nspecs * 4;
        oiBl = oiOct + nOct;
        odOct = nspecs;                 // 6 per oct
        odBl = odOct + nOct * 6;        // 125 per blend
        ofOct = nspecs;                 // 9 per oct: amp, vf, if, then xo/yo/zo hi/lo
        ofBl = ofOct + nOct * OF_STRIDE;        // 252 per blend: 6 hi/lo constants, then
                                        //   hi/lo x,y,z offsets of 40 octaves
        oi = new int[Math.max(4, oiBl + nBl * 40)];
        od = new double[Math.max(4, odBl + nBl * 125)];
        of = new float[Math.max(4, ofBl + nBl * OF_BL_STRIDE)];
        System.arraycopy(oi_spec, 0, oi, 0, oi_spec.length);
        for (int s = 0; s < nspecs; s++) {
            od[s] = specs.get(s).valueFactor;
            of[s] = (float) specs.get(s).valueFactor;
        }
        for (int o = 0; o < nOct; o++) {
            oi[oiOct + o] = oi_oct_l.get(o);
            double[] d = od_oct.get(o);
            System.arraycopy(d, 0, od, odOct + o * 6, 6);
            int k = ofOct + o * OF_STRIDE;
            of[k] = (float) d[3]; of[k + 1] = (float) d[5];
            // the input factor, tracking whether it is exact in fp32
            of[k + 2] = (float) d[4]; exactPow2 &= (float) d[4] == d[4];
            for (int a = 0; a < 3; a++) {
                float hi = (float) d[a]; of[k + 3 + a * 2] = hi;
                of[k + 4 + a * 2] = (float) (d[a] - hi);
            }
        }
        for (int b = 0; b < nBl; b++) {
            BlendedSpec bs = blendedSpecs.get(b);
            int k = odBl + b * 125;
            od[k] = bs.xzMultiplier;
            od[k + 1] = bs.yMultiplier;
            od[k + 2] = bs.xzFactor;
            od[k + 3] = bs.yFactor;
            od[k + 4] = bs.smearScaleMultiplier;
            int[][][] perms = {bs.mainPerm, bs.minPerm, bs.maxPerm};
            double[][][] offs = {{bs.mainXo, bs.mainYo, bs.mainZo},
                    {bs.minXo, bs.minYo, bs.minZo}, {bs.maxXo, bs.maxYo, bs.maxZo}};
            // fp32 hi/lo splits of the constants, then of the octave offsets
            int f = ofBl + b * OF_BL_STRIDE;
            double sm_ = bs.yMultiplier * bs.smearScaleMultiplier;
            double[] consts = {bs.xzMultiplier, bs.yMultiplier, bs.xzFactor,
                    bs.yFactor, sm_, sm_ / bs.yFactor};
            for (int a = 0; a < consts.length; a++) splitFloat(consts[a], of, f + a * 2);
            int i = 0;
            for (int g = 0; g < 3; g++)
                for (int n = 0; n < perms[g].length; n++, i++) {
                    oi[oiBl + b * 40 + i] = perms[g][n] == null ? -1 : permOf(perms[g][n]);
                    od[k + 5 + i * 3] = offs[g][0][n];
                    od[k + 5 + i * 3 + 1] = offs[g][1][n];
                    od[k + 5 + i * 3 + 2] = offs[g][2][n];
                    for (int a = 0; a < 3; a++) splitFloat(offs[g][a][n], of, f + 12 + i * 6 + a * 2);
                }
        }
        boolean f64 = prec == Prec.F64;
        String imp = f64 ? "imp_noise" : "imp_noise_f";
        String impY = f64 ? "imp_noiseY" : "imp_noiseY_f";
        String amp = f64 ? "o[3]" : "c->of[" + ofOct + " + i * 9]";
        String vf = f64 ? "o[5]" : "c->of[" + ofOct + " + i * 9 + 1]";
        String svf = f64 ? "c->od[s]" : "c->of[s]";
        String z = lit(0.0);
        // the input coordinates are scaled in double before the noise call
        String src = """
                NI R perlin_sum(Ctx* c, int start, int count, double x, double y, double z) {
                  R sum = ZERO;
                  for (int i = start; i < start + count; i++) {
                    __global const double* o = c->od + OD_OCT + i * 6;
                    double f = o[4];
                    R v = IMP(c->pm + c->oi[OI_OCT + i], o[0], o[1], o[2], jwrap(x * f), jwrap(y * f), jwrap(z * f));
                    sum += AMP * v * VF;
                  }
                  return sum;
                }
                NI R nn(Ctx* c, int s, double x, double y, double z) {
                  __global const int* r = c->oi + s * 4;
                  R a = perlin_sum(c, r[0], r[1], x, y, z);
                  double x2 = x * INF, y2 = y * INF, z2 = z * INF;
                  R b = perlin_sum(c, r[2], r[3], x2, y2, z2);
                  return (a + b) * SVF;
                }
                NI R bn(Ctx* c, int s, int bx, int by, int bz) {
                  __global const double* k = c->od + OD_BL + s * 125;
                  __global const int* p = c->oi + OI_BL + s * 40;
                  double d0 = (double) bx * k[0];
                  double d1 = (double) by * k[1];
                  double d2 = (double) bz * k[0];
                  double d3 = d0 / k[2]; double d4 = d1 / k[3]; double d5 = d2 / k[2];
                  double d6 = k[1] * k[4]; double d7 = d6 / k[3];
                  R d8 = ZERO, d9 = ZERO, d10 = ZERO;
                  double d11 = 1.0;
                  for (int i = 0; i < 8; i++) {
                    if (p[i] >= 0) {
                      d10 += IMPY(c->pm + p[i], k[5 + i * 3], k[6 + i * 3], k[7 + i * 3], jwrap(d3 * d11), jwrap(d4 * d11), jwrap(d5 * d11), d7 * d11, d4 * d11) / (R) d11;
                    }
                    d11 /= 2.0;
                  }
                  R d16 = (d10 / TEN + ONE) / TWO;
                  int flag1 = d16 >= 1; int flag2 = d16 <= 0;
                  d11 = 1.0;
                  for (int j = 0; j < 16; j++) {
                    double d12 = jwrap(d0 * d11); double d13 = jwrap(d1 * d11); double d14 = jwrap(d2 * d11); double d15 = d6 * d11; double ym = d1 * d11;
                    int a = 8 + j, b = 24 + j;
                    if (!flag1 && p[a] >= 0) d8 += IMPY(c->pm + p[a], k[5 + a * 3], k[6 + a * 3], k[7 + a * 3], d12, d13, d14, d15, ym) / (R) d11;
                    if (!flag2 && p[b] >= 0) d9 += IMPY(c->pm + p[b], k[5 + b * 3], k[6 + b * 3], k[7 + b * 3], d12, d13, d14, d15, ym) / (R) d11;
                    d11 /= 2.0;
                  }
                  R lo = d8 / F512; R hi = d9 / F512; R r;
                  if (d16 < 0) r = lo; else if (d16 > 1) r = hi; else r = lo + d16 * (hi - lo);
                  return r / F128;
                }
                """.replace("ZERO", z).replace("TEN", lit(10.0)).replace("ONE", lit(1.0)).replace("TWO", lit(2.0))
                .replace("F512", lit(512.0)).replace("F128", lit(128.0)).replace("IMPY", impY).replace("IMP", imp)
                .replace("AMP", amp).replace("SVF", svf).replace("VF", vf)
                .replace("INF", dlit(NoiseSpec.INPUT_FACTOR))
                .replace("OD_OCT", Integer.toString(odOct)).replace("OI_OCT", Integer.toString(oiOct))
                .replace("OD_BL", Integer.toString(odBl)).replace("OI_BL", Integer.toString(oiBl));
        return src;
    }

    private String noiseFunctions() {
        if (tables) return tableNoiseFunctions();
        StringBuilder sb = new StringBuilder();
        String R = R();
        // only the specs marked as used
        for (int s = usedSpecs.nextSetBit(0); s >= 0; s = usedSpecs.nextSetBit(s + 1)) {
            NoiseSpec spec = specs.get(s);
            sb.append("NI ").append(R).append(" nn_").append(s).append("(Ctx* c, double x, double y, double z) {\n");
            perlin(sb, spec.first, "x", "y", "z", "a");
            sb.append("  double x2 = x * ").append(dlit(NoiseSpec.INPUT_FACTOR)).append("; double y2 = y * ")
                    .append(dlit(NoiseSpec.INPUT_FACTOR)).append("; double z2 = z * ")
                    .append(dlit(NoiseSpec.INPUT_FACTOR)).append(";\n");
            perlin(sb, spec.second, "x2", "y2", "z2", "b");
            sb.append("  return (a + b) * ").append(lit(spec.valueFactor)).append(";\n}\n");
        }
        for (int s = usedBlended.nextSetBit(0); s >= 0; s = usedBlended.nextSetBit(s + 1)) {
            blended(sb, s, blendedSpecs.get(s));
        }
        return sb.toString();
    }

    /**
     * Emits the cumulative Perlin sum for one {@link NoiseSpec.Perlin} branch as a sequence
     * of statements accumulating into {@code <sum>}, with the per-octave constants inlined;
     * the input is scaled in double before the noise call.
     */
    private void perlin(StringBuilder sb, NoiseSpec.Perlin p, String x, String y, String z, String sum) {
        String R = R();
        String fn = prec == Prec.F64 ? "imp_noise" : "imp_noise_f";
        sb.append("  ").append(R).append(" ").append(sum).append(" = ").append(lit(0.0)).append(";\n");
        for (int i = 0; i < p.count; i++) {
            double f = p.inputFactor[i];
            sb.append("  ").append(sum).append(" += ").append(lit(p.amp[i])).append(" * ").append(fn).append("(c->pm + ")
                    .append(permOf(p.perm[i])).append(", ").append(dlit(p.xo[i])).append(", ").append(dlit(p.yo[i])).append(", ").append(dlit(p.zo[i])).append(", jwrap(")
                    .append(x).append(" * ").append(dlit(f)).append("), jwrap(").append(y).append(" * ").append(dlit(f)).append("), jwrap(").append(z).append(" * ").append(dlit(f)).append(")) * ")
                    .append(lit(p.valueFactor[i])).append(";\n");
        }
    }

    /**
     * Emits {@code bn_<specId>}, the unrolled evaluator of one blended noise spec over
     * the block coordinates, skipping absent octaves.
     */
    private void blended(StringBuilder sb, int specId, BlendedSpec b) {
        String R = R();
        String fn = prec == Prec.F64 ? "imp_noiseY" : "imp_noiseY_f";
        sb.append("NI ").append(R).append(" bn_").append(specId).append("(Ctx* c, int bx, int by, int bz) {\n");
        sb.append("  double d0 = (double) bx * ").append(dlit(b.xzMultiplier)).append(";\n");
        sb.append("  double d1 = (double) by * ").append(dlit(b.yMultiplier)).append(";\n");
        sb.append("  double d2 = (double) bz * ").append(dlit(b.xzMultiplier)).append(";\n");
        sb.append("  double d3 = d0 / ").append(dlit(b.xzFactor)).append("; double d4 = d1 / ").append(dlit(b.yFactor)).append("; double d5 = d2 / ").append(dlit(b.xzFactor)).append(";\n");
        sb.append("  double d6 = ").append(dlit(b.yMultiplier)).append(" * ").append(dlit(b.smearScaleMultiplier)).append("; double d7 = d6 / ").append(dlit(b.yFactor)).append(";\n");
        sb.append("  ").append(R).append(" d8 = ").append(lit(0.0)).append(", d9 = ").append(lit(0.0)).append(", d10 = ").append(lit(0.0)).append(";\n");
        double d11 = 1.0;
        for (int i = 0; i < 8; i++) {
            if (b.mainPerm[i] != null) {
                String k = dlit(d11);
                sb.append("  d10 += ").append(fn).append("(c->pm + ").append(permOf(b.mainPerm[i])).append(", ").append(dlit(b.mainXo[i])).append(", ").append(dlit(b.mainYo[i])).append(", ").append(dlit(b.mainZo[i]))
                        .append(", jwrap(d3 * ").append(k).append("), jwrap(d4 * ").append(k).append("), jwrap(d5 * ").append(k).append("), d7 * ").append(k).append(", d4 * ").append(k).append(") / ").append(lit(d11)).append(";\n");
            }
            d11 /= 2.0;
        }
        sb.append("  ").append(R).append(" d16 = (d10 / ").append(lit(10.0)).append(" + ").append(lit(1.0)).append(") / ").append(lit(2.0)).append(";\n");
        sb.append("  int flag1 = d16 >= 1; int flag2 = d16 <= 0;\n");
        d11 = 1.0;
        for (int j = 0; j < 16; j++) {
            String k = dlit(d11);
            boolean min = b.minPerm[j] != null, max = b.maxPerm[j] != null;
            if (min || max) {
                sb.append("  { double d12 = jwrap(d0 * ").append(k).append("); double d13 = jwrap(d1 * ").append(k).append("); double d14 = jwrap(d2 * ").append(k).append("); double d15 = d6 * ").append(k).append("; double ym = d1 * ").append(k).append(";\n");
                if (min) sb.append("    if (!flag1) d8 += ").append(fn).append("(c->pm + ").append(permOf(b.minPerm[j])).append(", ").append(dlit(b.minXo[j])).append(", ").append(dlit(b.minYo[j])).append(", ").append(dlit(b.minZo[j])).append(", d12, d13, d14, d15, ym) / ").append(lit(d11)).append(";\n");
                if (max) sb.append("    if (!flag2) d9 += ").append(fn).append("(c->pm + ").append(permOf(b.maxPerm[j])).append(", ").append(dlit(b.maxXo[j])).append(", ").append(dlit(b.maxYo[j])).append(", ").append(dlit(b.maxZo[j])).append(", d12, d13, d14, d15, ym) / ").append(lit(d11)).append(";\n");
                sb.append("  }\n");
            }
            d11 /= 2.0;
        }
        sb.append("  ").append(R).append(" lo = d8 / ").append(lit(512.0)).append("; ").append(R).append(" hi = d9 / ").append(lit(512.0)).append("; ").append(R).append(" r;\n");
        sb.append("  if (d16 < 0) r = lo; else if (d16 > 1) r = hi; else r = lo + d16 * (hi - lo);\n");
        sb.append("  return r / ").append(lit(128.0)).append(";\n}\n");
    }

    /**
     * Appends the spline tables to {@code oi} and {@code of}, once: per spline, its
     * 4 int header {@code chan, n, fOff, iOff}, its floats ({@code loc[n] | der[n] | val[n]})
     * and its child spline indices (-1 = constant; the constant is in {@code val}).
     */
    private void splineTables() {
        if (splOi >= 0) return;
        int ns = splines.size();
        int irec = 4 * ns;            // channel, n, fOff, iOff per spline; child spline ids after
        int fv = 0;                   // loc[] then der[] then val[]
        for (Node.SplineMulti m : splines) {
            irec += m.locations().length;
            fv += 3 * m.locations().length;
        }
        int io = oi.length, fo = of.length;
        oi = Arrays.copyOf(oi, io + irec);
        of = Arrays.copyOf(of, fo + fv);
        int ic = 4 * ns, fc = 0;
        for (int i = 0; i < ns; i++) {
            Node.SplineMulti m = splines.get(i);
            int n = m.locations().length;
            oi[io + 4 * i] = coordIndex.get(m.coordinate());
            oi[io + 4 * i + 1] = n;
            oi[io + 4 * i + 2] = fc;
            oi[io + 4 * i + 3] = ic;
            for (int k = 0; k < n; k++) {
                of[fo + fc + k] = m.locations()[k];
                of[fo + fc + n + k] = m.derivatives()[k];
                Node.SplineSpec v = m.values().get(k);
                if (v instanceof Node.SplineConst c) {
                    of[fo + fc + 2 * n + k] = c.value();
                    oi[io + ic + k] = -1;
                } else {
                    oi[io + ic + k] = splineIndex.get((Node.SplineMulti) v);
                }
            }
            fc += 3 * n;
            ic += n;
        }
        splOi = io;
        splOf = fo;
    }

    /**
     * Stages the spline tables and emits one level-specialized evaluator per spline
     * depth ({@code spl_1} reads only constant values; {@code spl_d} calls
     * {@code spl_{d-1}} for child splines).
     */
    private String splineFunctions() {
        splineTables();
        StringBuilder sb = new StringBuilder();
        sb.append("#define SPL_I ").append(splOi).append("\n#define SPL_F ").append(splOf).append('\n');
        // binary search: last i with loc[i] <= f over the runtime-length spline, loc in global memory
        sb.append("int sfindg(__global const float* loc, int n, float f) {\n")
                .append("  int min = 0; int i = n;\n")
                .append("  while (i > 0) { int j = i >> 1; int k = min + j; int lt = f < loc[k]; min = lt ? min : k + 1; i = lt ? j : i - j - 1; }\n")
                .append("  return min - 1;\n}\n");
        for (int d = 1; d <= maxSplineDepth; d++) {
            // level d reads a constant value, or calls spl_{d-1} for a child spline
            String V = d == 1 ? "val[K]" : "(ch[K] < 0 ? val[K] : spl_" + (d - 1) + "(c, ch[K]))";
            sb.append("NI float spl_").append(d).append("(Ctx* c, int s) {\n");
            String fn = "  __global const int* h = c->oi + SPL_I + 4 * s;\n"
                    + "  int n = h[1];\n"
                    + "  __global const float* loc = c->of + SPL_F + h[2];\n"
                    + "  __global const float* der = loc + n;\n"
                    + "  __global const float* val = der + n;\n"
                    + "  __global const int* ch = c->oi + SPL_I + h[3];\n"
                    + "  float f = c->cv[h[0]];\n"
                    + "  int i = sfindg(loc, n, f);\n"
                    + "  if (i < 0) return lin_ext(f, loc[0], @V0@, der[0]);\n"
                    + "  if (i == n - 1) return lin_ext(f, loc[n - 1], @VN@, der[n - 1]);\n"
                    + "  float f1 = loc[i]; float f2 = loc[i + 1];\n"
                    + "  float f3 = fdivx(f - f1, f2 - f1);\n"
                    + "  float f4 = der[i]; float f5 = der[i + 1];\n"
                    + "  float f6 = @VI@; float f7 = @VI1@;\n"
                    + "  float f8 = f4 * (f2 - f1) - (f7 - f6);\n"
                    + "  float f9 = -f5 * (f2 - f1) + (f7 - f6);\n"
                    + "  return lerpf(f3, f6, f7) + f3 * (1.0f - f3) * lerpf(f3, f8, f9);\n"
                    + "}\n";
            fn = fn.replace("@V0@", V.replace("K", "0")).replace("@VN@", V.replace("K", "n - 1"))
                    .replace("@VI@", V.replace("K", "i")).replace("@VI1@", V.replace("K", "i + 1"));
            sb.append(fn);
        }
        return sb.toString();
    }



    private String prelude() {
        // Gradient table packed per axis as two-bit codes: 0 for 0, 1 for +1, 2 for -1.
        int[][] g = {
                { 1, 1, 0 }, { -1, 1, 0 }, { 1, -1, 0 }, { -1, -1, 0 },
                { 1, 0, 1 }, { -1, 0, 1 }, { 1, 0, -1 }, { -1, 0, -1 },
                { 0, 1, 1 }, { 0, -1, 1 }, { 0, 1, -1 }, { 0, -1, -1 },
                { 1, 1, 0 }, { 0, -1, 1 }, { -1, 1, 0 }, { 0, -1, -1 },
        };
        long[] packed = new long[3];
        for (int i = 0; i < 16; i++) {
            for (int a = 0; a < 3; a++) {
                long code = g[i][a] == 0 ? 0 : (g[i][a] > 0 ? 1L : 2L);
                packed[a] |= code << (2 * i);
            }
        }

        StringBuilder sb = new StringBuilder();
        if (nonce != null) sb.append("// nonce ").append(nonce).append("\n");
        sb.append("#pragma OPENCL EXTENSION cl_khr_fp64 : enable\n")
          // No contraction into fused multiply-add, so the rounding follows the JVM's.
          .append("#pragma OPENCL FP_CONTRACT OFF\n");
        // NI marks helpers that are kept as calls when noinline is on.
        sb.append(noinline ? "#define NI __attribute__((noinline))\n" : "#define NI\n")
          // R = the generated math's real type (double or float).
          .append("typedef ").append(R()).append(" R;\n")
          .append("#define GXC ").append(packed[0]).append("u\n")
          .append("#define GYC ").append(packed[1]).append("u\n")
          .append("#define GZC ").append(packed[2]).append("u\n")
          .append("int jfloor(double d) { int i = (int) d; return d < (double) i ? i - 1 : i; }\n")
          .append("long jlfloor(double d) { long i = (long) d; return d < (double) i ? i - 1L : i; }\n")
          // Identity below 1.6E7 in magnitude, otherwise wrapped modulo 3.3554432E7.
          .append("double jwrap(double v) { if (v > -1.6E7 && v < 1.6E7) return v; return v - (double) jlfloor(v / 3.3554432E7 + 0.5) * 3.3554432E7; }\n")
          // Java's Math.min/max: a NaN first operand is returned, and -0.0 counts as less than 0.0.
          .append("double jmind(double a, double b) { if (a != a) return a; if (a == 0.0 && b == 0.0 && as_long(b) == (long) 0x8000000000000000UL) return b; return a <= b ? a : b; }\n")
          .append("double jmaxd(double a, double b) { if (a != a) return a; if (a == 0.0 && b == 0.0 && as_long(a) == (long) 0x8000000000000000UL) return b; return a >= b ? a : b; }\n")
          .append("float jminf(float a, float b) { if (a != a) return a; if (a == 0.0f && b == 0.0f && as_int(b) == (int) 0x80000000u) return b; return a <= b ? a : b; }\n")
          .append("float jmaxf(float a, float b) { if (a != a) return a; if (a == 0.0f && b == 0.0f && as_int(a) == (int) 0x80000000u) return b; return a >= b ? a : b; }\n");
        if (prec == Prec.F64) sb.append("#define jmin jmind\n#define jmax jmaxd\n");
        else sb.append("#define jmin jminf\n#define jmax jmaxf\n");
        sb.append("R jclamp(R v, R lo, R hi) { return v < lo ? lo : jmin(v, hi); }\n")
          // squeeze: clamp to [-1, 1], then d / 2 - d^3 / 24
          .append("R jsqueeze(R v) { R d0 = jclamp(v, (R) -1.0, (R) 1.0); return d0 / (R) 2.0 - d0 * d0 * d0 / (R) 24.0; }\n")
          // Mth.clampedMap
          .append("double jclampedMap(double v, double a, double b, double from, double to) {\n")
          .append("  double t = (v - a) / (b - a);\n  if (t < 0.0) return from;\n  return t > 1.0 ? to : from + t * (to - from);\n}\n")
          // rarity value factors, 3D and 2D
          .append("double rarity3D(double v) { if (v < -0.5) return 0.75; else if (v < 0.0) return 1.0; else return v < 0.5 ? 1.5 : 2.0; }\n")
          .append("double rarity2D(double v) { if (v < -0.75) return 0.5; else if (v < -0.5) return 0.75; else if (v < 0.5) return 1.0; else return v < 0.75 ? 2.0 : 3.0; }\n")
          // fade and lerp, in double and in float
          .append("double smoothd(double d) { return d * d * d * (d * (d * 6.0 - 15.0) + 10.0); }\n")
          .append("double lerpd(double t, double a, double b) { return a + t * (b - a); }\n")
          .append("float smoothf(float d) { return d * d * d * (d * (d * 6.0f - 15.0f) + 10.0f); }\n")
          .append("float lerpf(float t, float a, float b) { return a + t * (b - a); }\n")
          // gradient dot products read through the packed two-bit codes
          .append("/* g * v for a gradient component g in {-1, 0, 1}: exactly vanilla's (double) g * v, sign of zero included */\n")
          .append("double gmd(uint code, double v) { return code == 1u ? v : (code == 2u ? -v : copysign(0.0, v)); }\n")
          .append("float gmf(uint code, float v) { return code == 1u ? v : (code == 2u ? -v : copysign(0.0f, v)); }\n")
          .append("double gradd(int h, double x, double y, double z) {\n")
          .append("  uint s = (uint) (h & 15) * 2u;\n")
          .append("  return gmd((GXC >> s) & 3u, x) + gmd((GYC >> s) & 3u, y) + gmd((GZC >> s) & 3u, z);\n}\n")
          .append("float gradf(int h, float x, float y, float z) {\n")
          .append("  uint s = (uint) (h & 15) * 2u;\n")
          .append("  return gmf((GXC >> s) & 3u, x) + gmf((GYC >> s) & 3u, y) + gmf((GZC >> s) & 3u, z);\n}\n")
          // the eight corner gradients over the permutation table, faded and lerped; ys is the y fade input
          .append("double cornersd(__global const uchar* p, int ix, int iy, int iz, double x, double y, double z, double ys) {\n")
          .append("  int X = ix & 255, Y = iy & 255, Z = iz & 255;\n")
          .append("  int A = p[X], B = p[X + 1];\n")
          .append("  int AA = p[A + Y], AB = p[A + Y + 1], BA = p[B + Y], BB = p[B + Y + 1];\n")
          .append("  double x1 = x - 1.0, y1 = y - 1.0, z1 = z - 1.0;\n")
          .append("  double d0 = gradd(p[AA + Z], x, y, z);\n")
          .append("  double d1 = gradd(p[BA + Z], x1, y, z);\n")
          .append("  double d2 = gradd(p[AB + Z], x, y1, z);\n")
          .append("  double d3 = gradd(p[BB + Z], x1, y1, z);\n")
          .append("  double d4 = gradd(p[AA + Z + 1], x, y, z1);\n")
          .append("  double d5 = gradd(p[BA + Z + 1], x1, y, z1);\n")
          .append("  double d6 = gradd(p[AB + Z + 1], x, y1, z1);\n")
          .append("  double d7 = gradd(p[BB + Z + 1], x1, y1, z1);\n")
          .append("  double sx = smoothd(x), sy = smoothd(ys), sz = smoothd(z);\n")
          .append("  double l0 = lerpd(sx, d0, d1), l1 = lerpd(sx, d2, d3), l2 = lerpd(sx, d4, d5), l3 = lerpd(sx, d6, d7);\n")
          .append("  return lerpd(sz, lerpd(sy, l0, l1), lerpd(sy, l2, l3));\n}\n")
          .append("float cornersf(__global const uchar* p, int ix, int iy, int iz, float x, float y, float z, float ys) {\n")
          .append("  int X = ix & 255, Y = iy & 255, Z = iz & 255;\n")
          .append("  int A = p[X], B = p[X + 1];\n")
          .append("  int AA = p[A + Y], AB = p[A + Y + 1], BA = p[B + Y], BB = p[B + Y + 1];\n")
          .append("  float x1 = x - 1.0f, y1 = y - 1.0f, z1 = z - 1.0f;\n")
          .append("  float d0 = gradf(p[AA + Z], x, y, z);\n")
          .append("  float d1 = gradf(p[BA + Z], x1, y, z);\n")
          .append("  float d2 = gradf(p[AB + Z], x, y1, z);\n")
          .append("  float d3 = gradf(p[BB + Z], x1, y1, z);\n")
          .append("  float d4 = gradf(p[AA + Z + 1], x, y, z1);\n")
          .append("  float d5 = gradf(p[BA + Z + 1], x1, y, z1);\n")
          .append("  float d6 = gradf(p[AB + Z + 1], x, y1, z1);\n")
          .append("  float d7 = gradf(p[BB + Z + 1], x1, y1, z1);\n")
          .append("  float sx = smoothf(x), sy = smoothf(ys), sz = smoothf(z);\n")
          .append("  float l0 = lerpf(sx, d0, d1), l1 = lerpf(sx, d2, d3), l2 = lerpf(sx, d4, d5), l3 = lerpf(sx, d6, d7);\n")
          .append("  return lerpf(sz, lerpf(sy, l0, l1), lerpf(sy, l2, l3));\n}\n")
          .append("double imp_noise(__global const uchar* p, double xo, double yo, double zo, double x, double y, double z) {\n")
          .append("  double dx = x + xo, dy = y + yo, dz = z + zo;\n")
          .append("  int ix = jfloor(dx), iy = jfloor(dy), iz = jfloor(dz);\n")
          .append("  double fx = dx - (double) ix, fy = dy - (double) iy, fz = dz - (double) iz;\n")
          .append("  return cornersd(p, ix, iy, iz, fx, fy, fz, fy);\n}\n")
          .append("float imp_noise_f(__global const uchar* p, double xo, double yo, double zo, double x, double y, double z) {\n")
          .append("  double dx = x + xo, dy = y + yo, dz = z + zo;\n")
          .append("  int ix = jfloor(dx), iy = jfloor(dy), iz = jfloor(dz);\n")
          // the fractional parts are taken in double, then narrowed to float
          .append("  float fx = (float) (dx - (double) ix), fy = (float) (dy - (double) iy), fz = (float) (dz - (double) iz);\n")
          .append("  return cornersf(p, ix, iy, iz, fx, fy, fz, fy);\n}\n")
          .append("/* a call: the blended noise asks it at three places, inlined in each it made a tenth of the program (same device time) */\n")
          .append("NI double imp_noiseY(__global const uchar* p, double xo, double yo, double zo, double x, double y, double z, double yScale, double yMax) {\n")
          .append("  double dx = x + xo, dy = y + yo, dz = z + zo;\n")
          .append("  int ix = jfloor(dx), iy = jfloor(dy), iz = jfloor(dz);\n")
          .append("  double fx = dx - (double) ix, fy = dy - (double) iy, fz = dz - (double) iz;\n")
          .append("  double d6;\n")
          .append("  if (yScale != 0.0) { double d7 = (yMax >= 0.0 && yMax < fy) ? yMax : fy; d6 = (double) jfloor(d7 / yScale + (double) 1.0E-7f) * yScale; }\n")
          .append("  else d6 = 0.0;\n")
          .append("  return cornersd(p, ix, iy, iz, fx, fy - d6, fz, fy);\n}\n")
          .append("float imp_noiseY_f(__global const uchar* p, double xo, double yo, double zo, double x, double y, double z, double yScale, double yMax) {\n")
          .append("  double dx = x + xo, dy = y + yo, dz = z + zo;\n")
          .append("  int ix = jfloor(dx), iy = jfloor(dy), iz = jfloor(dz);\n")
          .append("  double fx = dx - (double) ix, fy = dy - (double) iy, fz = dz - (double) iz;\n")
          .append("  double d6;\n")
          .append("  if (yScale != 0.0) { double d7 = (yMax >= 0.0 && yMax < fy) ? yMax : fy; d6 = (double) jfloor(d7 / yScale + (double) 1.0E-7f) * yScale; }\n")
          .append("  else d6 = 0.0;\n")
          .append("  return cornersf(p, ix, iy, iz, (float) fx, (float) (fy - d6), (float) fz, (float) fy);\n}\n")
          .append("int sfind(__constant const float* loc, int n, float f) {\n")
          .append("  int min = 0; int i = n;\n")
          .append("  while (i > 0) { int j = i / 2; int k = min + j; if (f < loc[k]) { i = j; } else { min = k + 1; i -= j + 1; } }\n")
          .append("  return min - 1;\n}\n")
          // linearExtend: a slope-0 bound returns the endpoint itself, not value + 0*dx (the sum rounds
          // -0.0f to +0.0f, so an unconditional multiply flips the sign of an all-endpoints-zero spline)
          .append("float lin_ext(float f, float loc, float value, float d) { return d == 0.0f ? value : value + d * (f - loc); }\n")
          .append(prec == Prec.F64
                  ? "float fdivx(float a, float b) { return (float) ((double) a / (double) b); }\n"
                  : "float fdivx(float a, float b) { return a / b; }\n")
          .append("double lerp3d(double x, double y, double z, double v000, double v100, double v010, double v110, double v001, double v101, double v011, double v111) {\n")
          .append("  return lerpd(z, lerpd(y, lerpd(x, v000, v100), lerpd(x, v010, v110)), lerpd(y, lerpd(x, v001, v101), lerpd(x, v011, v111)));\n}\n")
          .append("float lerp3f(float x, float y, float z, float v000, float v100, float v010, float v110, float v001, float v101, float v011, float v111) {\n")
          .append("  return lerpf(z, lerpf(y, lerpf(x, v000, v100), lerpf(x, v010, v110)), lerpf(y, lerpf(x, v001, v101), lerpf(x, v011, v111)));\n}\n");
        // The interpolation helpers, aliased by precision.
        if (prec == Prec.F64) sb.append("#define lerp3 lerp3d\n#define lerpR lerpd\n");
        else sb.append("#define lerp3 lerp3f\n#define lerpR lerpf\n");
        // Xoroshiro positional seeding and stepping.
        sb.append("typedef struct { ulong lo, hi; } Xo;\n")
          // seed at (x, y, z): Mth.getSeed mixed into the low word; an all-zero state is replaced by the defaults
          .append("Xo xo_at(ulong seedLo, ulong seedHi, int x, int y, int z) {\n")
          .append("  long a = (long) (int) ((uint) x * 3129871u);\n")
          .append("  ulong i = (ulong) a ^ ((ulong) (long) z * 116129781UL) ^ (ulong) (long) y;\n")
          .append("  ulong m = i * i * 42317861UL + i * 11UL;\n")
          .append("  ulong s = (m >> 16) | ((m & 0x8000000000000000UL) ? 0xFFFF000000000000UL : 0UL);\n")
          .append("  Xo r; r.lo = s ^ seedLo; r.hi = seedHi;\n")
          .append("  if ((r.lo | r.hi) == 0UL) { r.lo = (ulong) -7046029254386353131L; r.hi = 7640891576956012809UL; }\n")
          .append("  return r;\n}\n")
          // XoroshiroRandom.next
          .append("ulong xo_next(Xo* r) {\n")
          .append("  ulong i = r->lo, j = r->hi;\n")
          .append("  ulong k = rotate(i + j, (ulong) 17) + i;\n")
          .append("  j ^= i;\n")
          .append("  r->lo = rotate(i, (ulong) 49) ^ j ^ (j << 21);\n")
          .append("  r->hi = rotate(j, (ulong) 28);\n")
          .append("  return k;\n}\n")
          // nextInt(bound): Lemire multiply-and-reject in unsigned 32-bit
          .append("int xo_nextInt(Xo* r, int bound) {\n")
          .append("  ulong i = (ulong) (uint) xo_next(r);\n")
          .append("  ulong j = i * (ulong) bound;\n")
          .append("  ulong k = j & 0xFFFFFFFFUL;\n")
          .append("  if (k < (ulong) bound) {\n")
          .append("    uint l = (uint) (-bound) % (uint) bound;\n")
          .append("    while (k < (ulong) l) { i = (ulong) (uint) xo_next(r); j = i * (ulong) bound; k = j & 0xFFFFFFFFUL; }\n")
          .append("  }\n")
          .append("  return (int) (j >> 32);\n}\n")
          // nextFloat(): 24 bits, times 5.9604645E-8f
          .append("float xo_nextFloat(Xo* r) { return (float) (xo_next(r) >> 40) * 5.9604645E-8f; }\n")
          // the extern samplers' device source
          .append(ExternSamplers.gpuSource());
        return sb.toString();
    }

    /** The exact double expression for j when it is built only from constants, block coordinates
     *  and double add, subtract and multiply; null otherwise. */
    static String exactDouble(Node j) {
        return switch (j) {
            case Node.Const k -> dlit(k.value());
            case Node.IntToDouble i when i.value() instanceof INode.IntCoord ic -> "(double) c->" + (ic.axis() == 0 ? "bx" : ic.axis() == 1 ? "by" : "bz");
            case Node.StaticCall s when s.owner().equals("$op") && s.args().size() == 2 && (s.name().equals("dadd") || s.name().equals("dsub") || s.name().equals("dmul")) -> {
                String a = s.args().get(0) instanceof Node na ? exactDouble(na) : null;
                String b = s.args().get(1) instanceof Node nb ? exactDouble(nb) : null;
                yield a == null || b == null ? null : "(" + a + (s.name().equals("dadd") ? " + " : s.name().equals("dsub") ? " - " : " * ") + b + ")";
            }
            default -> null;
        };
    }

    /**
     * The OpenCL function behind an extern sampler call with a constant id and a GPU form of
     * kind 1 or 2; null for any other call or kind.
     */
    static String extern(Node.StaticCall c) {
        if (!c.owner().equals("dev/milemex/generatoraccelerator2/dfc/runtime/ExternSamplers")
                || c.args().size() != 4 || !(c.args().get(0) instanceof INode.IntConst i)) return null;
        var form = ExternSamplers.gpu(i.value());
        if (form == null) return null;
        return switch (form.kind()) {
            case ExternSamplers.GpuForm.FNL_CELLULAR -> "fnl_cellular";
            case ExternSamplers.GpuForm.LITHO_CELLULAR -> "litho_cellular";
            default -> null;
        };
    }

    /** Extern sampler ids referenced by the emitted source, in first-use order. */
    private final Map<Integer, String> externArgs = new LinkedHashMap<>();
    public final Map<Integer, int[]> externOffsets = new LinkedHashMap<>();

    private final Map<float[], Integer> externTablesAt = new IdentityHashMap<>();
    /** Records the call's extern id and returns its placeholder in the source. */
    String externTables(Node.StaticCall c) {
        int index = ((INode.IntConst) c.args().get(0)).value();
        externArgs.putIfAbsent(index, null);
        return "@EXTERN" + index + "@";
    }

    // OpenCL source of the beard: vanilla pieces and junctions over the beard kernel, then other
    // mods' pieces over their terrain adaptation tables, which may set the water/lava override flag.
    static final String BEARD =
            "double bury(double a, double b, double cz) { double d = sqrt(a * a + b * b + cz * cz); return jclampedMap(d, 0.0, 6.0, 1.0, 0.0); }\n"
          + "double fast_inv_sqrt(double n) { double d0 = 0.5 * n; long i = as_long(n); i = 6910469410427058090L - (i >> 1); double x = as_double(i); return x * (1.5 - d0 * x * x); }\n"
          + "/* EnhancedTerrainAdaptation.computeDensityFactor of YUNG's API (t[7] == 0) and Integrated API, over the batch's adaptation table */\n"
          + "double enh_factor(__global const int* ek, __global const int* t, int dx, int dy, int dz, int yRel) {\n"
          + "  int size = t[0]; int rad = size / 2;\n"
          + "  int i = dx + rad, j = dy + rad, k = dz + rad;\n"
          + "  if (!(i >= 0 && i < size && j >= 0 && j < size && k >= 0 && k < size)) return 0.0;\n"
          + "  float kv = as_float(ek[t[1] + (k * size * size + i * size + j)]);\n"
          + "  double d0 = (double) yRel + 0.5;\n"
          + "  double d1 = (double) dx * (double) dx + d0 * d0 + (double) dz * (double) dz;\n"
          + "  if (t[7] == 0) {\n"
          + "    double d2 = fabs((d0 * fast_inv_sqrt(d1 / 2.0)) / 2.0);\n"
          + "    int mod = d0 > 0.0 ? t[2] : t[3];\n"
          + "    return (d2 * (double) kv) * (double) mod;\n"
          + "  }\n"
          + "  double d2 = ((-d0) * fast_inv_sqrt(d1 / 2.0)) / 2.0;\n"
          + "  if (d2 > 0.0 && !t[5]) return 0.0;\n"
          + "  if (d2 < 0.0 && !t[4]) return 0.0;\n"
          + "  return d2 * (double) kv;\n"
          + "}\n"
          + "double beard_c(__global const float* bk, int a, int b, int cz, int l1) {\n"
          + "  int i = a + 12, j = b + 12, k = cz + 12;\n"
          + "  if (i >= 0 && i < 24 && j >= 0 && j < 24 && k >= 0 && k < 24) {\n"
          + "    double d0 = (double) l1 + 0.5;\n"
          + "    double d1 = (double) a * (double) a + d0 * d0 + (double) cz * (double) cz;\n"
          + "    double d2 = -d0 * fast_inv_sqrt(d1 / 2.0) / 2.0;\n"
          + "    return d2 * (double) bk[k * 576 + i * 24 + j];\n"
          + "  }\n"
          + "  return 0.0;\n"
          + "}\n"
          + "NI double beard(Ctx* c) {\n"
          + "  int x = c->bx, y = c->by, z = c->bz;\n"
          + "  double d0 = 0.0;\n"
          + "  for (int p = c->bps; p < c->bps + c->bpn; p++) {\n"
          + "    __global const int* r = c->bp + p * 8;\n"
          + "    int i1 = max(0, max(r[0] - x, x - r[3]));\n"
          + "    int j1 = max(0, max(r[2] - z, z - r[5]));\n"
          + "    int k1 = r[1] + r[7];\n"
          + "    int l1 = y - k1;\n"
          + "    int adj = r[6];\n"
          + "    int i2 = adj == 0 ? 0 : (adj == 1 || adj == 2) ? l1 : adj == 3 ? max(0, max(k1 - y, y - r[4])) : max(0, max(r[1] - y, y - r[4]));\n"
          + "    double v;\n"
          + "    if (adj == 0) v = 0.0;\n"
          + "    else if (adj == 1) v = bury((double) i1, (double) i2 / 2.0, (double) j1);\n"
          + "    else if (adj == 2 || adj == 3) v = beard_c(c->bk, i1, i2, j1, l1) * 0.8;\n"
          + "    else v = bury((double) i1 / 2.0, (double) i2 / 2.0, (double) j1 / 2.0) * 0.8;\n"
          + "    d0 += v;\n"
          + "  }\n"
          + "  for (int q = c->bjs; q < c->bjs + c->bjn; q++) {\n"
          + "    __global const int* r = c->bj + q * 3;\n"
          + "    int j2 = x - r[0], k2 = y - r[1], l2 = z - r[2];\n"
          + "    d0 += beard_c(c->bk, j2, k2, l2, k2) * 0.4;\n"
          + "  }\n"
          + "  /* other mods' pieces and junctions after the vanilla pieces (beardifier.EnhancedBeard): their adaptation's kernel, scaled as\n"
          + "     vanilla's beard, YUNG's API with its top and bottom actions, Integrated API with its carve/beard switches and direction */\n"
          + "  for (int p = c->bps + c->bpn; p < c->bps + c->bpn + c->epn; p++) {\n"
          + "    __global const int* r = c->bp + p * 8;\n"
          + "    int a = r[6];\n"
          + "    if (a < 0) continue;\n"
          + "    __global const int* t = c->ek + a * 10;\n"
          + "    int inv = r[7] & 2;\n"
          + "    double v;\n"
          + "    if (r[7] & 1) {\n"
          + "      int j2 = x - r[0], k2 = inv ? r[1] - y : y - r[1], l2 = z - r[2];\n"
          + "      v = enh_factor(c->ek, t, j2, k2, l2, k2) * 0.4;\n"
          + "    } else {\n"
          + "      int i1 = max(0, max(r[0] - x, x - r[3]));\n"
          + "      int j1 = max(0, max(r[1] - y, y - r[4]));\n"
          + "      int k1 = max(0, max(r[2] - z, z - r[5]));\n"
          + "      int yRel = inv ? r[4] - y : y - r[1];\n"
          + "      v = enh_factor(c->ek, t, i1, j1, k1, yRel) * 0.8;\n"
          + "    }\n"
          + "    d0 += v;\n"
          + "    if (v != 0.0 && t[8] != 0) c->ovr = 1;\n"
          + "  }\n"
          + "  return d0;\n"
          + "}\n";

    /** lerp3c: trilinear read of one interpolator at the current cell; lerpvc: the same read
     *  done axis by axis (y, then x, then z). */
    static final String LERP3C =
              "R lerp3c(Ctx* c, int r) {\n"
            + "  __global const R* p = c->cr + c->cbase + r * c->rstride;\n"
            + "  return lerp3(c->dx, c->dy, c->dz, p[0], p[c->csx], p[1], p[c->csx + 1], p[c->csz], p[c->csx + c->csz], p[c->csz + 1], p[c->csx + c->csz + 1]);\n"
            + "}\n"
            + "/* an interpolator read outside the cell fill: NoiseInterpolator.updateForY, updateForX, updateForZ */\n"
            + "R lerpvc(Ctx* c, int r) {\n"
            + "  __global const R* p = c->cr + c->cbase + r * c->rstride;\n"
            + "  R xz00 = lerpR(c->dy, p[0], p[1]);\n"
            + "  R xz10 = lerpR(c->dy, p[c->csx], p[c->csx + 1]);\n"
            + "  R xz01 = lerpR(c->dy, p[c->csz], p[c->csz + 1]);\n"
            + "  R xz11 = lerpR(c->dy, p[c->csx + c->csz], p[c->csx + c->csz + 1]);\n"
            + "  R z0 = lerpR(c->dx, xz00, xz10);\n"
            + "  R z1 = lerpR(c->dx, xz01, xz11);\n"
            + "  return lerpR(c->dz, z0, z1);\n"
            + "}\n";

    /** Replaces water or lava by another block id where the beard set the override flag. */
    private static final String OVERRIDE_LINE =
              "  if (c->ovr && (id == ID_WATER || id == ID_LAVA)) id = bidx[li * 8 + 5];\n";

    /** Appends each extern's constants to the shared arrays and substitutes their offsets into the source. */
    private String resolveExterns(String src) {
        for (int e : externArgs.keySet()) {
            ExternSamplers.GpuForm form = ExternSamplers.gpu(e);
            int io = oi.length;
            oi = Arrays.copyOf(oi, io + form.ints().length);
            System.arraycopy(form.ints(), 0, oi, io, form.ints().length);
            int fo = of.length;
            of = Arrays.copyOf(of, fo + form.floats().length);
            System.arraycopy(form.floats(), 0, of, fo, form.floats().length);
            // A table shared by several externs is appended only once.
            Integer to = externTablesAt.get(form.table());
            if (to == null) {
                to = of.length;
                of = Arrays.copyOf(of, to.intValue() + form.table().length);
                System.arraycopy(form.table(), 0, of, to, form.table().length);
                externTablesAt.put(form.table(), to);
            }
            externOffsets.put(e, new int[]{io, fo, to});
            src = src.replace("@EXTERN" + e + "@", "c->oi + " + io + ", c->of + " + fo + ", c->of + " + to);
        }
        return src;
    }

    private String lqArg() { return liquidRegions ? ", __global const int* lq" : ""; }

    /** Liquid-region substitution: when the column has a liquid level and the cell lies at or below it,
     *  the column's entry either clears the id, keeps it where the entry's flags allow it, or replaces
     *  it with the recorded liquid id. */
    private String lqLine() {
        if (!liquidRegions) return "";
        return "  if (lq[li * LQ_STRIDE] != LQ_NONE && id != ID_NONE && c->by <= lq[li * LQ_STRIDE]) { int lqe = lq[li * LQ_STRIDE + 1 + (lx << 4 | lz)]; int liq = lqe & 0xff; if (liq == 0xff) id = ID_NONE; else if (!((id == ID_AIR && (lqe & 1024)) || (id == ID_WATER && (lqe & 256)) || (id == ID_LAVA && (lqe & 512)))) id = liq; }\n";
    }

    /** Mojang-named {@code Owner.method(desc)} key for a static call. */
    private static String staticKey(String owner, String name, String desc) {
        return Names.mojangClass(owner) + "." + Names.mojangMethod(name) + Names.mojangDesc(desc);
    }

}
