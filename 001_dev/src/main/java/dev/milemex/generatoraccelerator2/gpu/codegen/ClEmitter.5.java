package dev.milemex.generatoraccelerator2.gpu.codegen;

import dev.milemex.generatoraccelerator2.dfc.analysis.CoordDeps;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Emits OpenCL source for the density function graph: the shared decision helpers plus one
 * memoised helper per shared node and evaluation mode, collected in helperProtos and helpers in
 * the order they are first reached.
 */
public final class ClEmitter {

    /**
     * Each mode names a separate memo slot range (MB_ plus the mode name) and a helper prefix from
     * the first letter of the name; APOINT and XZBLOCK share no prefix letter with another mode.
     */
    enum Mode {FLAT, HOIST, CORNER, BLOCK, VEIN, APOINT, XZBLOCK}

    final int minGridY;
    public final int cellsPerChunk;
    public boolean fluidLava;
    public boolean surfacePerChunk;
    /**
     * Four floats, all zero until set.
     */
    public float[] of = new float[4];
    /**
     * Node to slot in the per-corner hoist buffer c->hz; identity keyed, so two equal but distinct
     * nodes get separate slots.
     */
    final Map<Node, Integer> hoistIndex = new IdentityHashMap<>();
    /**
     * Node to slot in the block hoist buffer c->bh, read only when emitting in BLOCK mode.
     */
    final Map<Node, Integer> blockHoistIndex = new IdentityHashMap<>();
    final int seaLevel;
    private final StringBuilder helperProtos = new StringBuilder();
    private final StringBuilder helpers = new StringBuilder();
    /**
     * Next free memo id per mode, shared by every Fn of that mode so the ids, and the MB_ slot
     * offsets they index, never collide across functions.
     */
    private final Map<Mode, Integer> memoCounts = new EnumMap<>(Mode.class);
    /**
     * One entry per APOINT helper in id order, true when that node depends only on x and z or is
     * constant; its index must equal the helper's memo id.
     */
    private final List<Boolean> apointXz = new ArrayList<>();
    private final CoordDeps pointDeps = new CoordDeps(false);

    /**
     * The OpenCL helpers for the aquifer, ore vein and climate tree decisions, with the block ids, sea level, grid origin
     * and the chunk settings filled in.
     */
    private String decisionCode() {
        // Called before the template is built, on every call.
        R();
        // The template is filled in two passes: the named placeholders are swapped by replace
        // first, then formatted fills the %d slots in order (air, water, lava, sea level, lava
        // pick height, grid origin, then the six ore ids of vein_rule), so every literal percent
        // in the OpenCL text must stay doubled as %% or formatted throws or shifts the arguments.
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
            .formatted(0, 2, 3, seaLevel, Math.min(-54, seaLevel), minGridY, 5, 8, 4, 7, 6, 9);
    }

    /** One emitted function's evaluation state: shared nodes become memoised helper functions per mode. */
    private final class Fn {

        /**
         * Fixed for the life of this function; it chooses the hoist buffer, the memo slot range
         * and the helper name prefix.
         */
        final Mode mode;
        /**
         * Nodes reached more than once from this function's roots in this mode; only these become
         * memoised helpers, the rest are inlined.
         */
        final Set<Node> shared;
        /**
         * Node to memo id within this mode, so a node reached again reuses its helper instead of
         * emitting a second one.
         */
        final Map<Node, Integer> memo = new IdentityHashMap<>();
        final Map<Object, Integer> walkMemo = new HashMap<>();
        /**
         * Counter for temporary names, unique within the body being emitted.
         */
        int tmp;

        Fn(Mode mode, List<Node> fnRoots) {
            this.mode = mode;
            this.shared = shared(mode, fnRoots);
        }

        private String t() {
            return "t" + this.tmp++;
        }

        private String tmp(StringBuilder sb, String expr) {
            String n = this.t();
            sb.append("  R ").append(n).append(" = ").append(expr).append(";\n");
            return n;
        }

        /**
         * Returns an OpenCL expression for the node's value and appends any statements it needs to
         * sb. Order matters: constants are inlined first, then a hoisted slot in BLOCK or CORNER
         * mode, then a shared helper call, and only then the inline computation, so a hoisted node
         * is never recomputed or memoised.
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
                // The call goes into a temporary so later uses in the same body read it once
                // instead of calling the helper again.
                return tmp(sb, sharedCall(n));    // shared node: its memoised helper's result in a temporary
            }
            return compute(n, sb);
        }

        /**
         * Emits the helper the first time a node is met in this mode and returns its call
         * expression; later calls only rebuild the name from the stored id.
         */
        private String sharedCall(Node n) {
            var id = this.memo.get(n);
            String name;
            if (id == null) {
                // The id is read before merge increments the counter, so the first helper of a
                // mode gets 0, the next 1 and so on.
                id = memoCounts.getOrDefault(mode, 0);
                this.memo.put(n, id);
                memoCounts.merge(mode, 1, Integer::sum);
                // Appended at the same moment the id is issued, which keeps apointXz indexed by
                // memo id.
                if (mode == Mode.APOINT) apointXz.add(pointDeps.of(n).isXzOrConst());
                name = "s" + this.mode.name().charAt(0) + "_" + id;
                // A prototype is written for every helper, because a helper body may call another
                // helper that is emitted later in the helpers text.
                helperProtos.append("R ").append(name).append("(Ctx* c);\n");
                StringBuilder b = new StringBuilder();
                // The helper body is a separate C function, so temporaries may restart from the
                // saved value; restoring it afterwards keeps the caller's numbering unchanged. For
                // example, if the caller is at t7 and the helper uses t7 to t9, the caller
                // continues at t7.
                int saved = this.tmp;
                // compute can reach further shared nodes and emit their helpers first, so nested
                // helpers come before this one in the helpers text.
                String v = compute(n, b);
                this.tmp = saved;
                String slot = "MB_" + this.mode.name() + " + " + id;   // this mode's memo slot for the node
                // The helper returns the cached value when the mk flag for its slot is set, and
                // otherwise computes it, stores it in mv and sets the flag; resetting the flags,
                // as reset_APOINT does, is what makes a new point recompute.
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
    }
}
