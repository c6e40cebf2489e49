package dev.milemex.generatoraccelerator2.gpu.codegen;

import dev.milemex.generatoraccelerator2.dfc.analysis.CoordDeps;
import dev.milemex.generatoraccelerator2.dfc.analysis.RefCount;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class ClEmitter {

    /** Thrown when the tree holds a node the emitter cannot translate. */
    public static final class Unsupported extends RuntimeException {
        public Unsupported(String message) {
            super(message);
        }
    }
    public float[] of = new float[4];
    final Map<Node.Marker, Integer> lerpIndex = new IdentityHashMap<>();
    final Map<Node.Marker, Integer> flatIndex = new IdentityHashMap<>();        final Map<String, Node> router;
    private final CoordDeps deps = new CoordDeps(true);
    /** c->cv slot per spline coordinate node. */
    private final Map<Node, Integer> coordIndex = new IdentityHashMap<>();
    /** Noise specs the emitted code calls. */
    private final BitSet usedSpecs = new BitSet();

    private final CoordDeps pointDeps = new CoordDeps(false);

    /** A value and its error bound, both as emitted C expressions. */
    private record V(String v, String e) {}

    private enum CMode {
        CORNER,
        BLOCK,
        VEIN
    }
    public C2d c2dKind;

    private final class CFn {
        final CMode mode;
        int tmp;

        /** {@code u} marks an input too close to a bound to decide; both branches then run and their hull is taken. */
        private V rangeChoice(Node.RangeChoice r, StringBuilder sb) {
            V in = ev(r.input(), sb);
            float lo = ceilF(r.minInclusive());
            float hi = ceilF(r.maxExclusive());
            String elo = up(Math.abs(r.minInclusive() - lo));
            String elh = up(Math.abs(r.maxExclusive() - hi));
            // Two scratch names are reserved here by advancing tmp by 2. Nested ev calls then
            // cannot reuse them.
            String u = "q" + tmp;
            String pick = "q" + (tmp + 1);
            tmp += 2;
            sb.append("  int ").append(u).append(" = ").append(in.e()).append(" > 0.0f && (fabs(").append(in.v()).append(" - ").append(flit(lo)).append(") <= SAFE(").append(in.e()).append(" + ").append(elo).append(") || fabs(")
                    .append(in.v()).append(" - ").append(flit(hi)).append(") <= SAFE(").append(in.e()).append(" + ").append(elh).append("));\n");
            sb.append("  int ").append(pick).append(" = ").append(in.v()).append(" >= ").append(flit(lo)).append(" && ").append(in.v()).append(" < ").append(flit(hi)).append(";\n");
            // The three outputs are declared before the branches so both conditional blocks can
            // assign them. The emitted C keeps them in scope after those blocks close.
            V va = decl(sb);
            V vb = decl(sb);
            V out = decl(sb);
            sb.append("  if (").append(pick).append(" || ").append(u).append(") {\n");
            V a = ev(r.inRange(), sb);
            sb.append("  ").append(va.v()).append(" = ").append(a.v()).append("; ").append(va.e()).append(" = ").append(a.e()).append(";\n  }\n");
            sb.append("  if (!").append(pick).append(" || ").append(u).append(") {\n");
            V b = ev(r.outRange(), sb);
            sb.append("  ").append(vb.v()).append(" = ").append(b.v()).append("; ").append(vb.e()).append(" = ").append(b.e()).append(";\n  }\n");
            // With u set, both va and vb were filled, and HULL covers whichever one is exact.
            // Otherwise only the chosen branch was computed, and only that branch is read.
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
            // rl and rh are the rarity at the two ends of the input's widened error interval. If
            // both differ from r, the interval spans two rarity steps, which a single hull of two
            // values cannot cover. That cell is therefore flagged in c->unc.
            sb.append("  double ").append(rl).append(" = ").append(fn).append("((double) ").append(in.v()).append(" - (double) SAFE(").append(in.e()).append("));\n");
            sb.append("  double ").append(rh).append(" = ").append(fn).append("((double) ").append(in.v()).append(" + (double) SAFE(").append(in.e()).append("));\n");
            sb.append("  if (").append(rl).append(" != ").append(r).append(" && ").append(rh).append(" != ").append(r).append(") c->unc |= 1;\n");
            // r2 is the one end that differs from r, or r itself when neither end does. In that
            // case the second noise evaluation below is skipped.
            sb.append("  double ").append(r2).append(" = ").append(rl).append(" != ").append(r).append(" ? ").append(rl).append(" : ").append(rh).append(";\n");
            // The block coordinates are divided in float-float by the rarity, so the lattice
            // position keeps about 44 bits.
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
                    // flat holds one block of fstride values per collected flat cache. Within a
                    // block it is indexed by quart column relative to (qx0, qz0), row length nqz.
                    // For example, bx = 37 with qx0 = 8 gives row 9 - 8 = 1.
                    return readRounded(sb, "c->flat[" + f + " * c->fstride + ((c->bx >> 2) - c->qx0) * c->nqz + ((c->bz >> 2) - c->qz0)]");
                }
                case INTERPOLATED -> {
                    // Corner roots are themselves what interpolation reads, so an interpolated
                    // marker there has no lerp source.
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
                    // Vein functions read their corners through lerpvc32, and all other modes
                    // through lerp3c32. Both take the column root slot r.
                    sb.append("  float ").append(e0).append(";\n  float ").append(n0).append(" = ").append(mode == CMode.VEIN ? "lerpvc32" : "lerp3c32").append("(c, ").append(r).append(", &").append(e0).append(");\n");
                    return new V(n0, e0);
                }
                case CACHE_ONCE -> {
                    return ev(m.child(), sb);
                }
                case CACHE_2D -> {
                    // A cache_2d over a y-dependent child returns whichever y filled it first. Its
                    // result would depend on evaluation order, so it is refused.
                    if (!deps.of(m.child()).isXzOrConst())
                        throw new Unsupported("cache_2d over a y-dependent function (order-sensitive): " + deps.firstReadingY(m.child()));
                    return ev(m.child(), sb);
                }
                default -> throw new Unsupported("cache_all_in_cell");
            }
        }

        /** Stores the spline's coordinates into c->cv/c->ce and calls its certified spline function. */
        private V spline32(Node.Spline s, StringBuilder sb) {
            // A constant spline needs no coordinates and no registered function. That is why the
            // cast to SplineMulti below only meets non-constant splines.
            if (s.spline() instanceof Node.SplineConst k) {
                return new V(flit(k.value()), "0.0f");
            }
            // The LinkedHashMap keeps the coordinates in first-seen order, so slots are assigned
            // deterministically.
            Map<Node, Boolean> coords = new LinkedHashMap<>();
            splineCoords(s.spline(), coords);
            for (Node c : coords.keySet()) {
                // The slot is keyed by node identity and shared by every function emitted here. A
                // coordinate reused by several splines therefore always lands in the same
                // c->cv/c->ce slot.
                int idx = coordIndex.computeIfAbsent(c, k -> coordIndex.size());
                V v = ev(c, sb);
                sb.append("  c->cv[").append(idx).append("] = ").append(v.v()).append("; c->ce[").append(idx).append("] = ").append(v.e()).append(";\n");
            }
            int id = registerSpline((Node.SplineMulti) s.spline());
            // This records that at least one certified spline was emitted.
            certifiedSplines = true;
            String n0 = "t" + tmp;
            String e0 = "e" + tmp;
            tmp++;
            sb.append("  float ").append(e0).append(";\n  float ").append(n0).append(" = ").append(splineFn("sp32_", id)).append("(c, ").append(id).append(", &").append(e0).append(");\n");
            return new V(n0, e0);
        }

        private V noise32(int spec, String x, String y, String z, String ex, String ey, String ez, StringBuilder sb) {
            // Marking the spec lets only the noise tables actually called be emitted.
            usedSpecs.set(spec);
            String n0 = "t" + tmp;
            String e0 = "e" + tmp;
            tmp++;
            sb.append("  float ").append(e0).append(";\n  float ").append(n0).append(" = nn32(c, ").append(spec).append(", ").append(x).append(", ").append(y).append(", ").append(z).append(", ").append(ex).append(", ").append(ey).append(", ").append(ez).append(", &").append(e0).append(");\n");
            return new V(n0, e0);
        }
    }

    public enum C2d { WALK, FLOODED }

    /**
     * These fields are searched with the cell-aware dependency analysis and are not searched below
     * their flat caches. Every other field uses the per-point analysis.
     */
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
        // The TreeSet keeps the field list sorted so the summary text is stable. markers dedupes
        // by the vanilla object when there is one, so one source function reached from several
        // places counts once.
        Set<String> fields = new TreeSet<>();
        Set<Object> markers = new HashSet<>();
        StringBuilder paths = new StringBuilder();
        for (Map.Entry<String, Node> e : router.entrySet()) {
            boolean inside = INSIDE_ONLY.contains(e.getKey());
            Map<Node, Node> parent = new IdentityHashMap<>();
            ArrayDeque<Node> stack = new ArrayDeque<>();
            stack.push(e.getValue());
            // The root maps to itself, which marks it visited and ends the path walk below. parent
            // doubles as the visited set.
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
                        // This walks parent links from the marker up to the field root, building
                        // the chain root-first.
                        for (Node p = n; p != e.getValue(); p = parent.get(p)) {
                            chain.add(0, p instanceof Node.Marker mm ? mm.type().name().toLowerCase(Locale.ROOT)
                                    : p.getClass().getSimpleName());
                        }
                        // Long vanilla descriptions are cut to 160 characters with "...".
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
        // WALK needs at least one offending field, all among the preliminary surface level
        // entries. FLOODED needs exactly fluid_level_floodedness with a single distinct marker. In
        // every other case c2dKind is left as it was.
        if (!fields.isEmpty() && Set.of("preliminary_surface_level.density", "preliminary_surface_level.upper_bound",
                "preliminary_surface_level").containsAll(fields)) {
            c2dKind = C2d.WALK;
        } else if (fields.equals(Set.of("fluid_level_floodedness")) && markers.size() == 1) {
            c2dKind = C2d.FLOODED;
        }
        this.c2dFields = fields + (markers.size() > 1 ? " (" + markers.size() + " of them)" : "");
    }

    private String c2dFields = "";
    private String c2dPaths = "";
    private boolean certifiedSplines;
    /**
     * RND is the worst rounding of one float result: 2^-23 relative plus the smallest normal, for
     * values near zero. ff_int splits an int into a float and the exact remainder, so ints above
     * 2^24 lose nothing. ff_divf and ff_divc recover the quotient residual exactly through fma.
     * rerr rounds its float upward when the float falls below the double distance, so the bound
     * never under-reports. HULL returns the midpoint of two candidates with half their distance
     * plus the larger error. For example, a = 1, b = 3 with errors 0.1 and 0.2 gives 2 with error
     * 1.2 plus roundings. NOISE_LIP is 1 + 1.875 * 4 = 8.5. In cornersf_e, ys is smoothed
     * separately from y, so the vertical fade can use a different coordinate than the gradients.
     * The x1, y1 and z1 offsets add their own subtraction rounding to the input errors.
     */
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
}
