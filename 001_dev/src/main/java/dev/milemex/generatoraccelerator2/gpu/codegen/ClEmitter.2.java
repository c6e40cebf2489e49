package dev.milemex.generatoraccelerator2.gpu.codegen;

import dev.milemex.generatoraccelerator2.dfc.analysis.CoordDeps;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import dev.milemex.generatoraccelerator2.dfc.runtime.SurfaceLevels;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public final class ClEmitter {

    public enum Prec { F64, F32 }

    enum Mode { FLAT, HOIST, CORNER, BLOCK, VEIN, APOINT, XZBLOCK }
    public final Prec prec;

    /** collect the hoisted and block-hoisted subtrees while building the source. */
    final boolean hoist;

    /** also emit the climate-only APOINT roots. */
    public boolean biomes = true;

    /** also emit the certified float functions next to the double program (double precision only). */
    public boolean certify;
    /** set when a corner root reads the beardifier. */
    public boolean perChunkCorners;
    /** set when a flat channel depends on more than x, z or constants. */
    public boolean surfacePerChunk;
    /** when set, the preliminary surface level is emitted as its density and upper bound roots. */
    public SurfaceLevels.Top surfaceTop;

    public final List<Node> roots = new ArrayList<>();
    /** the block mode's density root, emitted next to the barrier. */
    final Node cellRoot;
    /** flat mode channels */
    public final List<Node.Marker> flats = new ArrayList<>();
    /** cross-row subtrees hoisted out of the channels */
    public final List<Node> hoisted = new ArrayList<>();
    /** block-level subgraphs hoisted to (x, z) columns */
    public final List<Node> blockHoisted = new ArrayList<>();

    /** the coordinate dependency walk. */
    private final CoordDeps deps = new CoordDeps(true);

    public static final String[] APOINT_ROOTS = {"erosion", "depth", "fluid_level_floodedness",
            "fluid_level_spread", "lava", "temperature", "vegetation", "continents", "ridges"};

    private static final Set<String> CLIMATE_ONLY =
            Set.of("temperature", "vegetation", "continents", "ridges");

    private final Map<Node, Integer> coordIndex = new IdentityHashMap<>();
    private final StringBuilder helperProtos = new StringBuilder(), helpers = new StringBuilder();
    private final Map<Mode, Integer> memoCounts = new EnumMap<>(Mode.class);
    /** one flag per APOINT slot; reset_APOINT_Y clears the slots not flagged. */
    private final List<Boolean> apointXz = new ArrayList<>();

    private String source;
    /** extra program text appended after the kernels. */
    public Function<ClEmitter, String> extra;

    private enum CMode { CORNER, BLOCK, VEIN }

    private final Map<CMode, Integer> cmemoCounts = new EnumMap<>(CMode.class);
    private final StringBuilder chelperProtos = new StringBuilder(), chelpers = new StringBuilder();

    public C2d c2dKind;

    public enum C2d { WALK, FLOODED }

    /**
     * Builds the OpenCL program text once and caches it.
     */
    public String source() {
        // The program text is built once per emitter; later changes to prec, biomes, certify,
        // surfaceTop or the root lists have no effect after the first call.
        if (source != null) return source;
        classifyCache2d();
        // The block mode evaluates two roots, the cell density and the barrier. Their order
        // matches the names "final" and "barrier" passed to rootFunctions below.
        List<Node> blockRoots = List.of(cellRoot, routerRoot("barrier"));
        List<Node> veinRoots = List.of(routerRoot("vein_toggle"), routerRoot("vein_ridged"), routerRoot("vein_gap"));
        List<Node> apointRoots = new ArrayList<>();
        List<String> apointNames = new ArrayList<>();
        // A SurfaceLevels.Top splits the preliminary surface level into two APOINT roots in place
        // of one. The kernels have to use whichever names were emitted: surface_density and
        // surface_upper, or surface_level.
        if (surfaceTop != null) {
            apointRoots.add(routerRoot("preliminary_surface_level.density"));
            apointNames.add("surface_density");
            apointRoots.add(routerRoot("preliminary_surface_level.upper_bound"));
            apointNames.add("surface_upper");
        } else {
            apointRoots.add(routerRoot("preliminary_surface_level"));
            apointNames.add("surface_level");
        }
        // The surface roots always take the first APOINT slots. The remaining roots follow in
        // APOINT_ROOTS order, minus the climate-only ones when biomes is off.
        for (String nv : APOINT_ROOTS) {
            // climate-only roots are dropped when biomes are off
            if (biomes || !CLIMATE_ONLY.contains(nv)) {
                apointRoots.add(routerRoot(nv));
                apointNames.add(nv);
            }
        }
        // A single seen map is shared across all root groups, so a flat marker reached from
        // several groups is collected only once. The flats list keeps first-encounter order.
        Map<Node, Boolean> seen = new IdentityHashMap<>();
        for (List<Node> g : List.of(roots, blockRoots, veinRoots, apointRoots))
            for (Node r : g) collectFlats(r, seen);
        // Any flat channel that depends on y, or on something other than x, z and constants, makes
        // the whole surface per chunk. The flag is only ever set here, never cleared.
        for (Node.Marker m : flats) surfacePerChunk |= !deps.of(m.child()).isXzOrConst();
        Map<Node, Boolean> seenB = new IdentityHashMap<>();
        // Only the corner roots are checked. A beardifier read means the corner values cannot be
        // shared between chunks.
        for (Node r : roots) perChunkCorners |= readsBeardifier(r, seenB);
        // Hoisting runs after collectFlats, so the flats are already known while the hoisted
        // subtrees are chosen.
        if (hoist) {
            Map<Node, Boolean> seenH = new IdentityHashMap<>();
            for (Node r : roots) collectHoisted(r, seenH);
        }
        if (hoist) {
            Map<Node, Boolean> seenX = new IdentityHashMap<>();
            collectBlockHoisted(cellRoot, seenX);
        }
        StringBuilder rootFns = new StringBuilder(), rootProtos = new StringBuilder();
        List<Node> flatChildren = new ArrayList<>();
        for (Node.Marker m : flats) flatChildren.add(m.child());
        // The emission order here fixes the order of memo slot allocation within each mode and the
        // order of the function text. Flat channels come first, ahead of the hoisted and corner
        // functions.
        rootFunctions(Mode.FLAT, "fl_", flatChildren, null, rootFns, rootProtos);
        rootFunctions(Mode.HOIST, "hz_", hoisted, null, rootFns, rootProtos);
        rootFunctions(Mode.CORNER, "cr_", roots, null, rootFns, rootProtos);
        rootFunctions(Mode.BLOCK, "bk_", blockRoots, new String[] {"final", "barrier"}, rootFns, rootProtos);
        rootFunctions(Mode.VEIN, "vn_", veinRoots, new String[] {"toggle", "ridged", "gap"}, rootFns, rootProtos);
        rootFunctions(Mode.APOINT, "ap_", apointRoots, apointNames.toArray(String[]::new), rootFns, rootProtos);
        rootFunctions(Mode.XZBLOCK, "xb_", blockHoisted, null, rootFns, rootProtos);
        if (certify) {
            // Certified float functions are produced only alongside a double program, because
            // their error bounds are measured against the double values.
            if (prec != Prec.F64) throw new IllegalStateException("certified fp32 is generated next to the double program");
            certifiedFunctions(rootFns, rootProtos);
        }
        StringBuilder src = new StringBuilder();
        src.append(prelude());
        // The certified helpers keep each float result together with a running absolute error
        // bound. RND(w) bounds a single float rounding of w as half an ulp (2^-23 relative) plus
        // the smallest normal to cover underflow. For w = 1.0, RND gives about 1.19e-7.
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
        // Every Mode gets a contiguous run of memo slots in the shared c->mk and c->mv arrays,
        // laid out in enum order; MB_<mode> is the run's first index. With counts FLAT 3, HOIST 0
        // and CORNER 2, MB_FLAT is 0, MB_HOIST is 3 and MB_CORNER is 3, and reset_CORNER clears
        // indices 3 and 4.
        int base = 0;
        StringBuilder resets = new StringBuilder();
        // The collect and rootFunctions passes above must finish before this loop, since
        // memoCounts is only complete once every root function has been generated.
        for (Mode mode : Mode.values()) {
            int n = memoCounts.getOrDefault(mode, 0);
            src.append("#define MB_").append(mode.name()).append(' ').append(base).append('\n');
            resets.append("void reset_").append(mode.name()).append("(Ctx* c) { for (int i = ").append(base)
                    .append("; i < ").append(base + n).append("; i++) c->mk[i] = 0; }\n");
            base += n;
            // At this point base is already past the APOINT run, so base - n is the run's first
            // slot and slot i of apointXz maps to c->mk[base - n + i].
            if (mode == Mode.APOINT) {
                // clears only the APOINT slots not flagged in apointXz
                StringBuilder ry = new StringBuilder("void reset_APOINT_Y(Ctx* c) {");
                for (int i = 0; i < apointXz.size(); i++)
                    if (!apointXz.get(i)) ry.append(" c->mk[").append(base - n + i).append("] = 0;");
                resets.append(ry).append(" }\n");
            }
        }
        // Both sizes are raised to at least 1 because a zero-length array in the Ctx struct is not
        // valid OpenCL C; with no memo slots NM is still 1.
        final int NB = Math.max(1, base), NC = Math.max(1, coordIndex.size());
        src.append("#define NM ").append(NB).append("\n#define NCV ").append(NC).append("\n");
        int fbase = 0;
        // reset32 always clears the uncertainty flags, but it only clears fk when certify is set,
        // because fk only exists then.
        StringBuilder reset32 = new StringBuilder("void reset32(Ctx* c) { c->unc = 0;");
        if (certify) {
            // The certified float memo slots follow the same contiguous per-mode layout as the
            // double ones, in CMode enum order, with MF_<mode> as the base index.
            for (CMode m : CMode.values()) {
                int n = cmemoCounts.getOrDefault(m, 0);
                src.append("#define MF_").append(m.name()).append(' ').append(fbase).append('\n');
                fbase += n;
            }
            // The loop bound is the true slot total, while NF below is raised to at least 1 for
            // the array size. When the total is 0, the loop does nothing.
            reset32.append(" for (int i = 0; i < ").append(fbase).append("; i++) c->fk[i] = 0;");
            src.append("#define NF ").append(Math.max(1, fbase)).append("\n");
        }
        reset32.append(" }\n");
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
        // These certified fields are added to Ctx only under certify. Code that reads fv, fe, fk,
        // ce, unc, cr32 or cre32 has to be emitted under the same flag.
        if (certify) src.append("""
                  float fv[NF]; float fe[NF]; uchar fk[NF]; float ce[NCV]; int unc; __global const float* cr32; __global const float* cre32;
                """);
        // The FLOODED cache fields are present only for that kind, so classifyCache2d must already
        // have set c2dKind before the struct is written.
        if (c2dKind == C2d.FLOODED) src.append("""
                  int c2h; R c2v;
                """);
        // The reset functions are emitted after the struct because they take Ctx*, and before any
        // code that calls them.
        src.append("} Ctx;\n");
        src.append(resets);
        if (certify) src.append(reset32);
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
        // These beardifier helpers are emitted in double regardless of prec. The 24-cubed kernel
        // table is indexed as k * 576 + i * 24 + j, with each offset shifted by 12 into the range
        // 0 to 23.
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
        // The emission order below follows declaration-before-use in OpenCL C. Primitive helpers
        // come first, then all prototypes, then bodies, then the decision code and kernels that
        // call them.
        src.append(noiseFunctions());
        if (certify) src.append(certifiedNoiseFunctions());
        src.append(splineFunctions());
        if (certify) src.append(certifiedSplineFunctions());
        // Prototypes precede every body, so the helper and root functions may call each other in
        // any order.
        src.append(helperProtos);
        src.append(chelperProtos);
        src.append(rootProtos);
        src.append(helpers);
        src.append(chelpers);
        src.append(rootFns);
        src.append(decisionCode());
        if (certify) src.append(certifiedDecisionCode());
        src.append(kernels());
        if (certify) src.append(certifiedKernels());
        // Extra text is appended last so that it can use everything defined above. It receives
        // this emitter so that it can read the emitted layout.
        if (extra != null) src.append(extra.apply(this));
        // Extern references are resolved over the complete text, so they may point to definitions
        // anywhere in the program.
        source = resolveExterns(src.toString());
        return source;
    }
}
