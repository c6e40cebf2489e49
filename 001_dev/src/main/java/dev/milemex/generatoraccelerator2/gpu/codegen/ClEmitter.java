package dev.milemex.generatoraccelerator2.gpu.codegen;

import dev.milemex.generatoraccelerator2.dfc.analysis.CoordDeps;
import dev.milemex.generatoraccelerator2.dfc.ir.BlendedSpec;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import dev.milemex.generatoraccelerator2.dfc.ir.NoiseSpec;
import dev.milemex.generatoraccelerator2.dfc.runtime.SurfaceLevels;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public final class ClEmitter {

    // block ids written by the generated kernels
    public static final int ID_AIR = 0;
    public static final int ID_STONE = 1;
    public static final int ID_WATER = 2;
    public static final int ID_LAVA = 3;
    public static final int ID_COPPER_ORE = 4;
    public static final int ID_RAW_COPPER = 5;
    public static final int ID_GRANITE = 6;
    public static final int ID_DEEPSLATE_IRON_ORE = 7;
    public static final int ID_RAW_IRON = 8;
    public static final int ID_TUFF = 9;
    public static final int ID_COUNT = 10;

    /** Floating-point precision of the emitted code. */
    public enum Prec { F64, F32 }

    enum Mode { FLAT, HOIST, CORNER, BLOCK, VEIN, APOINT,
        XZBLOCK }

    /** Thrown when the emitter cannot handle a given input. */
    public static final class Unsupported extends RuntimeException {
        public Unsupported(String msg) { super(msg); }
    }

    // ---- geometry ----
    final int cellsX = 3;
    final int cellsZ = 3;
    final int cellsY;
    final int minGridY;
    public final int cellsPerChunk;

    // ---- mode ----
    public final Prec prec;
    final boolean hoist;
    public boolean tables = true;
    public boolean noinline = true;
    public boolean aquifers = true;
    public boolean liquidRegions;
    public boolean veins = true;
    public boolean biomes = true;
    public boolean biomeRegions;
    public boolean biomeTargets;
    public boolean biomeHand;
    public boolean certify;

    public int motionMask;

    public int nonAirMask;

    public int fluidMask;

    public List<int[]> pickerIntervals;

    public boolean fluidLava;

    public boolean perChunkCorners;

    public boolean surfacePerChunk;

    public SurfaceLevels.Top surfaceTop;

    public String nonce;

    public int[] oi = new int[4];

    public double[] od = new double[4];

    public float[] of = new float[4];
    private int oiOct, oiBl, odOct, odBl, ofOct, ofBl;
    /**
     * Fixed strides into the float table: 9 per octave entry and 252 per blended entry.
     */
    private static final int OF_STRIDE = 9, OF_BL_STRIDE = 252;
    private boolean exactPow2 = true;

    final List<NoiseSpec> specs;

    final List<BlendedSpec> blendedSpecs;

    public final List<Node> roots = new ArrayList<>();
    final Map<Node.Marker, Integer> lerpIndex = new IdentityHashMap<>();

    final Node cellRoot;
    final Map<String, Node> router;

    public final List<Node.Marker> flats = new ArrayList<>();
    final Map<Node.Marker, Integer> flatIndex = new IdentityHashMap<>();

    public final List<Node> hoisted = new ArrayList<>();
    final Map<Node, Integer> hoistIndex = new IdentityHashMap<>();
    public final List<Node> blockHoisted = new ArrayList<>();
    final Map<Node, Integer> blockHoistIndex = new IdentityHashMap<>();
    private final CoordDeps deps = new CoordDeps(true);
    private final Map<Node, Boolean> expensive = new IdentityHashMap<>();

    // ---- y window ----
    public final int cellWidth;
    public final int cellHeight;
    final int cellNoiseMinY;
    public final int cellCountY;
    public final int minY;
    public final int height;
    final int seaLevel;

    public static final String[] APOINT_ROOTS = {"erosion", "depth", "fluid_level_floodedness",
            "fluid_level_spread", "lava", "temperature", "vegetation", "continents",
            "ridges"};
    private static final Set<String> CLIMATE_ONLY = Set.of("temperature",
            "vegetation", "continents", "ridges");
    private final List<Node.SplineMulti> splines = new ArrayList<>();
    private final Map<Node.SplineMulti, Integer> splineIndex = new IdentityHashMap<>();
    private final List<Integer> splineDepths = new ArrayList<>();
    private int maxSplineDepth;
    private int splOi = -1, splOf = -1;

    private final Map<Node, Integer> coordIndex = new IdentityHashMap<>();

    private final BitSet usedSpecs = new BitSet();

    private final BitSet usedBlended = new BitSet();
    private final StringBuilder helperProtos = new StringBuilder();
    private final StringBuilder helpers = new StringBuilder();
    private final Map<Mode, Integer> memoCounts = new EnumMap<>(Mode.class);
    private final List<Boolean> apointXz = new ArrayList<>();
    private final CoordDeps pointDeps = new CoordDeps(false);
    private final Map<Mode, Fn> fns = new EnumMap<>(Mode.class);
    private final ByteArrayOutputStream perm = new ByteArrayOutputStream();
    private final Map<int[], Integer> permOffset = new IdentityHashMap<>();
    private String source;
    public Function<ClEmitter, String> extra;

    // kernel parameter list and the context setup shared by the emitted kernels
    private static final String COMMON_ARGS =
            "__global const uchar* pm, __global const double* od, __global const int* oi,"
            + " __global const float* of, __global const R* flat, int qx0, int qz0, int nqx, int nqz";
    /**
     * fstride is the size of one plane of the flat buffer, one entry for each of the nqx by nqz
     * columns.
     */
    private static final String COMMON_INIT =
            "  c->pm = pm; c->od = od; c->oi = oi; c->of = of; c->flat = flat;"
            + " c->qx0 = qx0; c->qz0 = qz0; c->nqz = nqz; c->fstride = nqx * nqz;\n";
    public static final int META = 32;

    public ClEmitter(Prec prec, boolean hoist, List<NoiseSpec> specs, List<BlendedSpec> blendedSpecs,
                     List<Node.Marker> rootMarkers, Node cellRoot, Map<String, Node> router,
                     int cellWidth, int cellHeight, int minY, int height, int seaLevel) {
        this.prec = prec;
        this.hoist = hoist;
        this.specs = specs;
        this.blendedSpecs = blendedSpecs;
        // Root i keeps index i in lerpIndex, so the order of rootMarkers fixes each root's slot in
        // the emitted code.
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
        // floorDiv rounds toward negative infinity, so a minY below zero that is not a multiple of
        // cellHeight still lands on the cell containing it.
        this.cellNoiseMinY = Math.floorDiv(minY, cellHeight);
        // Integer division drops any partial top cell; height is expected to be a multiple of
        // cellHeight.
        this.cellCountY = height / cellHeight;
        // Vertical grid of 12-block cells, padded by one cell below; floorDiv keeps negative minY
        // on the lower cell (minY -64 gives -6 - 1 = -7).
        this.minGridY = Math.floorDiv(minY, 12) - 1;
        // Grid spans from minGridY through the cell holding minY + height plus one more; minY -64,
        // height 384 gives 320 / 12 = 26, so 26 + 1 + 7 + 1 = 35 cells.
        this.cellsY = Math.floorDiv(minY + height, 12) + 1 - minGridY + 1;
        // Three by three columns times cellsY, so 315 cells for the example above.
        this.cellsPerChunk = cellsX * cellsY * cellsZ;
    }

    String R() {
        // The emitted scalar type R follows the chosen precision.
        return prec == Prec.F64 ? "double" : "float";
    }

    public int terrainInts() {
        // Two ints per cell plus 27 trailing ints.
        return 2 * cellsPerChunk + 27;
    }

    public int cellInts() {
        // Five ints per cell plus one trailing int.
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
        // With no upper bound known, the surface level is read directly from its density root at
        // by = 0.
        if (surfaceTop == null) {
            return "  c->by = 0; reset_APOINT_Y(c);\n  int res = jfloor((double) ap_surface_level(c));\n";
        }
        int ch = surfaceTop.cellHeight(), lb = surfaceTop.lowerBound();
        // The start is snapped down to a multiple of the cell height, so an upper bound of 130
        // with ch 8 starts at 128.
        return "  c->by = 0; reset_APOINT_Y(c);\n  int top = jfloor((double) ap_surface_upper(c) / " + ch + ".0) * " + ch + ";\n"
                + "  int res = " + lb + ";\n"
                + "  for (int y = top; top > " + lb + " && y >= " + lb + "; y -= " + ch + ") {\n"
                + "    c->by = y; reset_APOINT_Y(c);\n"
                + "    if ((double) ap_surface_density(c) > 0.0) { res = y; break; }\n  }\n";
    }

    private Node routerRoot(String name) {
        Node n = router.get(name);
        // Fails code generation early when a required density root is absent, instead of emitting
        // code that reads a missing value.
        if (n == null) throw new Unsupported("router has no " + name);
        return n;
    }

}
