package dev.milemex.generatoraccelerator2.gpu.codegen;

import dev.milemex.generatoraccelerator2.dfc.analysis.CoordDeps;
import dev.milemex.generatoraccelerator2.dfc.analysis.RefCount;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ClEmitter {

    /**
     * Which evaluator family a root function compiles for. The sharing analysis runs per mode.
     */
    enum Mode { FLAT, HOIST, CORNER, BLOCK, VEIN, APOINT, XZBLOCK }

    final int cellsY;
    /** Lowest aquifer grid Y of the fluid cells scanned by k_status. */
    final int minGridY;

    public final int cellsPerChunk;

    /** Emit the climate kernels. */
    public boolean biomes = true;

    /** Certification build: k_corner is left out of the kernel source. */
    public boolean certify;

    /**
     * When set, k_corner writes no corner values.
     */
    public boolean perChunkCorners;

    /**
     * When set, k_terrain reads surface heights from the per-chunk surfIn buffer instead of surf.
     */
    public boolean surfacePerChunk;

    /** Corner roots in order: root i fills slice i of the corners buffer. */
    public final List<Node> roots = new ArrayList<>();

    /** Flat-cached nodes in order: index i is flat-cache slot i. */
    public final List<Node.Marker> flats = new ArrayList<>();
    final Map<Node.Marker, Integer> flatIndex = new IdentityHashMap<>();

    /** Maximal XZ-dependent expensive nodes, evaluated once per column by k_hoist. */
    public final List<Node> hoisted = new ArrayList<>();
    final Map<Node, Integer> hoistIndex = new IdentityHashMap<>();

    /**
     * Maximal XZ-dependent expensive nodes, evaluated once per block column by k_bhoist.
     */
    public final List<Node> blockHoisted = new ArrayList<>();
    final Map<Node, Integer> blockHoistIndex = new IdentityHashMap<>();

    /* Shared analyses. */
    private final CoordDeps deps = new CoordDeps(true);
    private final Map<Node, Boolean> expensive = new IdentityHashMap<>();

    /* Cell/surface constants baked into the kernels. */
    public final int cellWidth;
    public final int cellHeight;
    final int cellNoiseMinY;
    public final int height;

    /* Emitted artifacts. */
    private final Map<Mode, Fn> fns = new EnumMap<>(Mode.class);
    private final ByteArrayOutputStream perm = new ByteArrayOutputStream();
    private String source;
    public C2d c2dKind;

    public enum C2d {
        WALK,
        FLOODED
    }

    public String commonArgs() {
        return "__global const uchar* pm, __global const double* od, __global const int* oi, __global const float* of, __global const R* flat, int qx0, int qz0, int nqx, int nqz";
    }

    public String commonInit() {
        return ctxInit()
                + "  c->pm = pm; c->od = od; c->oi = oi; c->of = of; c->flat = flat; c->qx0 = qx0; c->qz0 = qz0; c->nqz = nqz; c->fstride = nqx * nqz;\n";
    }

    /** Builds the source if needed and returns the permutation table bytes written while emitting it. */
    public byte[] permTable() {
        source();
        return perm.toByteArray();
    }

    public int hoistCount() {
        return hoisted.size();
    }

    /** Emits one non-inlined function per root of the group, plus its prototype. */
    private void rootFunctions(Mode mode, String prefix, List<Node> group, String[] names, StringBuilder out,
            StringBuilder protos) {
        Fn fn = new Fn(mode, group);
        fns.put(mode, fn);
        for (int i = 0; i < group.size(); i++) {
            String name = prefix + (names == null ? Integer.toString(i) : names[i]);
            // The temporary counter restarts per root because each root is emitted as its own
            // function with its own local names.
            fn.tmp = 0;
            StringBuilder body = new StringBuilder();
            String v = fn.ev(group.get(i), body);
            protos.append("R ").append(name).append("(Ctx* c);\n");
            out.append("NI R ").append(name).append("(Ctx* c) {\n").append(body).append("  return ").append(v)
                    .append(";\n}\n");
        }
    }

    /**
     * Collect every root's FlatCache slots, depth-first and deduplicated by identity. Nested slots are
     * indexed before the slot that contains them.
     */
    private void collectFlats(Node n, Map<Node, Boolean> seen) {
        // Identity dedup: a DAG node reached by several paths is visited once, and this also stops
        // runaway recursion on shared subtrees.
        if (seen.put(n, Boolean.TRUE) != null) return;
        if (n instanceof Node.Marker m && m.type() == Node.MarkerType.FLAT_CACHE) {
            // The child is walked before this slot is indexed, so any FlatCache nested inside gets
            // the lower index and k_flat fills it first.
            collectFlats(m.child(), seen);
            if (!flatIndex.containsKey(m)) {
                flatIndex.put(m, flats.size());
                flats.add(m);
            }
            return;
        }
        for (Node c : RefCount.children(n)) collectFlats(c, seen);
    }

    /** True when the reachable CORNER subtree reads a Beardifier node. */
    private boolean readsBeardifier(Node n, Map<Node, Boolean> seen) {
        if (seen.put(n, Boolean.TRUE) != null) return false;
        if (n instanceof Node.Beardifier) return true;
        boolean any = false;
        for (Node c : evalChildren(Mode.CORNER, n)) any |= readsBeardifier(c, seen);
        return any;
    }

    private void collectBlockHoisted(Node n, Map<Node, Boolean> seen) {
        // Constants are skipped because they inline as literals and never need a hoist slot.
        if (seen.put(n, Boolean.TRUE) != null || n instanceof Node.Const) return;
        // FlatCache and Interpolated markers bound the block hoist: their values come from their
        // own buffers in the block modes, so nothing below them is collected.
        if (n instanceof Node.Marker m && (m.type() == Node.MarkerType.FLAT_CACHE
                || m.type() == Node.MarkerType.INTERPOLATED)) return;
        // Only the topmost expensive XZ-only node is recorded; returning here keeps descendants
        // out so each column evaluates one maximal subtree.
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
        if (seen.put(n, Boolean.TRUE) != null) return;
        if (n instanceof Node.Const) return;                       // constants inline as literals
        if (n instanceof Node.Marker m && m.type() == Node.MarkerType.FLAT_CACHE) return;
        if (deps.of(n) == CoordDeps.Dep.XZ && isExpensive(n)) {
            if (!hoistIndex.containsKey(n)) {
                hoistIndex.put(n, hoisted.size());
                hoisted.add(n);
            }
            return;                                                // maximal: don't descend into a hoisted subtree
        }
        for (Node c : RefCount.children(n)) collectHoisted(c, seen);
    }

    private boolean isExpensive(Node n) {
        Boolean b = expensive.get(n);
        if (b != null) return b;
        // Results are memoized per node identity, so shared subtrees are classified once; an
        // expensive leaf anywhere below makes the whole ancestor chain expensive.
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
            // A FlatCache counts as cheap because its value is read from the flat buffer, so an
            // expensive subtree under it does not make its parents hoistable.
            case Node.Marker m when m.type() == Node.MarkerType.FLAT_CACHE -> false;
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
        if (n instanceof Node.Marker m) {
            return switch (m.type()) {
                // Only the modes that fill or read flat slots by evaluation descend into a
                // FlatCache; every other mode treats it as a leaf read from the flat buffer.
                case FLAT_CACHE -> (mode == Mode.FLAT || mode == Mode.APOINT) ? List.of(m.child()) : List.of();
                case INTERPOLATED ->
                        (mode == Mode.BLOCK || mode == Mode.VEIN || mode == Mode.XZBLOCK) ? List.of() : List.of(m.child());
                default -> List.of(m.child());
            };
        }
        // A hoisted node is read from bh or hz in its mode, so its subtree must not be counted or
        // emitted again.
        if (mode == Mode.BLOCK && blockHoistIndex.containsKey(n)) return List.of();
        if (mode == Mode.CORNER && hoistIndex.containsKey(n)) return List.of();
        return RefCount.children(n);
    }

    private Set<Node> shared(Mode mode, List<Node> fnRoots) {
        Map<Node, Integer> counts = new IdentityHashMap<>();
        // Counts are accumulated across all roots of the mode, so a node used once by each of two
        // roots is still shared.
        for (Node r : fnRoots) count(mode, r, counts);
        Set<Node> out = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Map.Entry<Node, Integer> e : counts.entrySet())
            if (e.getValue() > 1 && !(e.getKey() instanceof Node.Const)) out.add(e.getKey());
        return out;
    }

    private void count(Mode mode, Node n, Map<Node, Integer> counts) {
        Integer c = counts.get(n);
        counts.put(n, c == null ? 1 : c + 1);
        // Children are counted only on the first visit, so a shared subtree adds one use per
        // parent edge rather than once per path.
        if (c != null) return;
        for (Node ch : evalChildren(mode, n)) count(mode, ch, counts);
    }

    /**
     * Context initialization shared by every kernel: declares the private context and calls every
     * mode's {@code reset_<mode>}.
     */
    private String ctxInit() {
        StringBuilder sb = new StringBuilder("  Ctx cs; Ctx* c = &cs;\n");
        for (Mode m : Mode.values()) sb.append("  reset_").append(m.name()).append("(c);\n");
        return sb.toString();
    }

    /**
     * Emits the OpenCL kernel source text.
     */
    private String kernels() {
        StringBuilder k = new StringBuilder();
        // per = cells per 16-block chunk edge and pc = corner count of that grid; e.g. cellWidth 4
        // gives per 4 and pc 25. cellWidth must divide 16 and be at most 16, or per is 0 or
        // truncated.
        int cw = cellWidth, per = 16 / cw, pc = (per + 1) * (per + 1);
        // Strides are clamped to at least 1 so the emitted hz/bh indexing stays well formed even
        // when nothing was hoisted.
        int nh = Math.max(1, hoisted.size()), nb = Math.max(1, blockHoisted.size()), h = height;

        /* ---- k_flat: fill every flat slot over the quart grid, nqx*nqz values per slot. ---- */
        k.append("__kernel void k_flat(")
                .append(commonArgs()).append(") {\n");
        k.append("  int g = get_global_id(0); if (g >= nqx * nqz) return;\n")
                .append(commonInit());
        // Quart coordinates are shifted left by 2 to give block coordinates; one quart spans four
        // blocks.
        k.append("  c->bx = (qx0 + g / nqz) << 2; c->by = 0; c->bz = (qz0 + g % nqz) << 2;\n");
        k.append("  __global R* out = (__global R*) flat;\n");
        for (int i = 0; i < flats.size(); i++)
            k.append("  out[").append(i).append(" * nqx * nqz + g] = fl_").append(i).append("(c);\n");
        k.append("}\n");

        /* ---- k_hoist: evaluate the XZ-dep helpers once per cell column. ---- */
        k.append("__kernel void k_hoist(")
                .append(commonArgs())
                .append(", __global R* hz, int bx0, int bz0, int ncx, int ncz) {\n");
        k.append("  int g = get_global_id(0); if (g >= ncx * ncz) return;\n")
                .append(commonInit());
        k.append("  c->bx = bx0 + (g / ncz) * ").append(cw).append("; c->by = 0; c->bz = bz0 + (g % ncz) * ").append(cw).append(";\n");
        for (int i = 0; i < hoisted.size(); i++)
            k.append("  hz[g * ").append(nh).append(" + ").append(i).append("] = hz_").append(i).append("(c);\n");
        k.append("}\n");

        /* ---- k_corner: one work-item per (column, cell-Y) corner, reading the hoisted values. ---- */
        int fp64Start = k.length();
        k.append("__kernel void k_corner(")
                .append(commonArgs())
                .append(", __global const R* hz, __global R* corners, int bx0, int bz0, int ncx, int ncz, int ncy) {\n");
        // The index splits column-major so the ncy cell-Y corners of one column are adjacent and
        // share the column's hz base.
        k.append("  int g = get_global_id(0); if (g >= ncx * ncz * ncy) return;\n");
        k.append("  int col = g / ncy; int cy = g % ncy;\n")
                .append(commonInit());
        k.append("  c->bps = 0; c->bpn = 0; c->bjs = 0; c->bjn = 0; c->epn = 0; c->ovr = 0;\n");
        k.append("  c->hz = hz; c->hbase = col * ").append(nh).append(";\n");
        k.append("  c->bx = bx0 + (col / ncz) * ").append(cw).append("; c->bz = bz0 + (col % ncz) * ").append(cw)
                .append("; c->by = (cy + ").append(cellNoiseMinY).append(") * ").append(cellHeight).append(";\n");
        if (!perChunkCorners)
            for (int i = 0; i < roots.size(); i++)
                k.append("  corners[").append(i).append(" * ncx * ncz * ncy + g] = cr_").append(i).append("(c);\n");
        k.append("}\n");

        /* Certification builds drop k_corner. */
        boolean fp64Corner = !certify;
        // Truncating to the saved length removes the whole k_corner text; everything appended
        // after this point is unaffected, so the kernel must stay emitted as one contiguous block.
        if (!fp64Corner) k.setLength(fp64Start);

        /* ---- k_bhoist: XZ-dep helpers once per block column. ---- */
        k.append("__kernel void k_bhoist(")
                .append(commonArgs())
                .append(", __global R* bh, int bx0, int bz0, int nbx, int nbz) {\n");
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
        k.append("  int g = get_global_id(0); if (g >= nsx * nsz) return;\n")
                .append(commonInit());
        // 0x40000000 sits far outside any chunk origin, so k_surface has no per-chunk column
        // origin; k_surface_in sets a real one.
        k.append("  c->cqx0 = 0x40000000; c->cqz0 = 0x40000000;\n");
        k.append("  c->bx = (sqx0 + g / nsz) << 2; c->bz = (sqz0 + g % nsz) << 2;\n");
        k.append(surfaceWalk());
        k.append("  surf[g] = res;\n}\n");

        /* ---- k_surface_in: the 5x5 surface columns of each chunk, one work-item per column. ---- */
        k.append("__kernel void k_surface_in(")
                .append(commonArgs())
                .append(", __global int* surfIn, int cx0, int cz0, int hchunks, int nchunks) {\n");
        k.append("  int g = get_global_id(0); if (g >= nchunks * 25) return;\n")
                .append(commonInit());
        // Each chunk owns 25 work-items, the 5x5 quart columns including the shared edge at +4;
        // chunk b maps to column-major chunk coordinates with hchunks chunks per X row.
        k.append("  int b = g / 25; int col = g % 25; int bcx = cx0 + b / hchunks; int bcz = cz0 + b % hchunks;\n");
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
        k.append("  int g = get_global_id(0); if (g >= nchunks * ").append(cellsPerChunk).append(") return;\n")
                .append(commonInit());
        k.append("  int b = g / ").append(cellsPerChunk).append("; int ci = g % ").append(cellsPerChunk).append(";\n");
        k.append("  int bcx = cx0 + b / hchunks; int bcz = cz0 + b % hchunks;\n");
        k.append("  c->cqx0 = bcx * 4; c->cqz0 = bcz * 4;\n");
        // ci decodes as a 3x3 XZ neighbourhood around the chunk times the grid-Y layers: ii and kk
        // in 0..2, jj from 0 upward. k_terrain repeats the same decoding.
        k.append("  int ii = ci % 3; int t = ci / 3; int kk = t % 3; int jj = t / 3;\n");
        k.append("  int gx = bcx - 1 + ii; int gy = ").append(minGridY)
                .append(" + jj; int gz = bcz - 1 + kk;\n");
        k.append("  Xo r = xo_at(aqLo, aqHi, gx, gy, gz);\n");
        // Draws must stay in X, Y, Z order, since each nextInt advances the same per-grid-cell
        // random state.
        k.append("  int lx = gx * 16 + xo_nextInt(&r, 10); int ly = gy * 12 + xo_nextInt(&r, 9); int lz = gz * 16 + xo_nextInt(&r, 10);\n");
        if (c2dKind == C2d.FLOODED) k.append("  c->c2h = 0;\n");
        k.append("  FS s = compute_fluid(c, lx, ly, lz, surf, surfIn, b, sqx0, sqz0, nsz);\n");
        k.append("  __global int* cell = cells + b * ").append(cellInts()).append(" + ci * 5;\n");
        k.append("  cell[0] = lx; cell[1] = ly; cell[2] = lz; cell[3] = s.level; cell[4] = s.type;\n");
        // Only the first cell of each chunk writes the skip flag, so the slot at SKIP_AT gets
        // exactly one writer.
        k.append("  if (ci == 0) cells[b * ").append(cellInts())
                .append(" + SKIP_AT] = skip_sampling(c, surf, surfIn, b, sqx0, sqz0, nsz, bcx, bcz);\n");
        if (c2dKind == C2d.FLOODED) {
            k.append("  int conflict = 0;\n");
            // Levels are compared as the bit patterns of the double value, so equal values compare
            // equal without floating tolerance.
            k.append("  if (c->c2h) {\n    long v0 = as_long((double) c->c2v);\n");
            k.append("    for (int j2 = 0; j2 < ").append(cellsY).append(" && !conflict; j2++) {\n");
            k.append("      if (j2 == jj) continue;\n");
            k.append("      int gy2 = ").append(minGridY).append(" + j2;\n");
            k.append("      Xo r2 = xo_at(aqLo, aqHi, gx, gy2, gz);\n");
            k.append("      int lx2 = gx * 16 + xo_nextInt(&r2, 10); int ly2 = gy2 * 12 + xo_nextInt(&r2, 9); int lz2 = gz * 16 + xo_nextInt(&r2, 10);\n");
            // Only other grid-Y samples that land on the same X and Z column are relevant to a
            // conflict.
            k.append("      if (lx2 != lx || lz2 != lz) continue;\n");
            // c2h is cleared before each call so a stale value from an earlier sample cannot count
            // as a hit.
            k.append("      c->c2h = 0;\n      (void) compute_fluid(c, lx2, ly2, lz2, surf, surfIn, b, sqx0, sqz0, nsz);\n");
            k.append("      if (c->c2h && as_long((double) c->c2v) != v0) conflict = 1;\n    }\n  }\n");
            k.append("  c2[g] = conflict;\n");
        }
        k.append("}\n");
        /* OR-reduce the k_status conflict flags per chunk. */
        if (c2dKind == C2d.FLOODED) {
            k.append("__kernel void k_c2flags(__global const int* c2, __global int* flags, int nchunks) {\n");
            k.append("  int g = get_global_id(0); if (g >= nchunks) return;\n  int f = 0;\n");
            k.append("  for (int i = 0; i < ").append(cellsPerChunk).append("; i++) f |= c2[g * ").append(cellsPerChunk).append(" + i];\n");
            k.append("  flags[g] = f;\n}\n");
        }

        /* Optional probe kernel, compiled only when GA2_NONCE is defined: writes GA2_NONCE * gid. */
        k.append("#ifdef GA2_NONCE\n__kernel void k_nonce(__global int* o) { o[get_global_id(0)] = GA2_NONCE * (int) get_global_id(0); }\n#endif\n");

        /* ---- k_levels: one work-item per chunk reducing its cells to the max fluid level. ---- */
        k.append("__kernel void k_levels(__global const int* cells, __global int* levels, int nchunks) {\n");
        // INT_MIN is the seed for the max, so a chunk with zero cells would report INT_MIN.
        k.append("  int g = get_global_id(0); if (g >= nchunks) return;\n  int m = INT_MIN;\n");
        k.append("  for (int i = 0; i < ").append(cellsPerChunk).append("; i++) m = max(m, cells[g * ")
                .append(cellInts()).append(" + i * 5 + 3]);\n");
        k.append("  levels[g] = m;\n}\n");

        /* ---- k_terrain: one work-item per output int of each listed chunk: cell levels and packed
           offsets, the skip flag, one block bit and the surface heights. */
        int cpc = cellsPerChunk;
        k.append("__kernel void k_terrain(__global const int* lst, int n, __global const int* cells, __global const int* surf, __global const int* surfIn, int sqx0, int sqz0, int nsz, int cx0, int cz0, int hchunks, __global const uchar* blocks, __global int* out) {\n");
        k.append("  int g = get_global_id(0); if (g >= n * ").append(terrainInts()).append(") return;\n");
        k.append("  int i = g / ").append(terrainInts()).append(", k = g % ").append(terrainInts()).append("; int b = lst[i];\n");
        k.append("  int bcx = cx0 + b / hchunks, bcz = cz0 + b % hchunks;\n");
        // The first 2*cellsPerChunk outputs come in pairs per cell: even k holds the level, odd k
        // the packed flag and offsets.
        k.append("  if (k < ").append(2 * cpc).append(") {\n");
        k.append("    int ci = k >> 1; __global const int* c = cells + b * ").append(cellInts()).append(" + ci * 5;\n");
        k.append("    if ((k & 1) == 0) { out[g] = c[3]; } else {\n");
        k.append("      int ii = ci % 3; int t = ci / 3; int kk = t % 3; int jj = t / 3;\n");
        k.append("      int ox = c[0] - (bcx - 1 + ii) * 16, oy = c[1] - (").append(minGridY).append(" + jj) * 12, oz = c[2] - (bcz - 1 + kk) * 16;\n");
        // Bit 0 flags type 3 and the offsets inside the grid cell go at bits 8, 12 and 16; e.g. ox
        // 5, oy 2, oz 9 pack to 0x092500. Each offset is assumed to fit in four bits.
        k.append("      out[g] = (c[4] == ").append(3).append(" ? 1 : 0) | (ox << 8) | (oy << 12) | (oz << 16);\n    }\n");
        k.append("  } else if (k == ").append(terrainInts() - 2).append(") {\n");
        k.append("    out[g] = cells[b * ").append(cellInts()).append(" + SKIP_AT];\n");
        k.append("  } else if (k == ").append(terrainInts() - 1).append(") {\n");
        // Reads the top bit of one byte in chunk i's 256*height block array, at index 255*height.
        k.append("    out[g] = blocks[(long) i * ").append(256 * height).append(" + 255 * ").append(height).append("] >> 7 & 1;\n");
        k.append("  } else {\n    int col = k - ").append(2 * cpc).append("; int qx = bcx * 4 + col / 5, qz = bcz * 4 + col % 5;\n");
        // The remaining outputs are the 25 surface heights, read per chunk or from the shared
        // surface grid depending on surfacePerChunk.
        k.append("    out[g] = ").append(surfacePerChunk ? "surfIn[b * 25 + col]" : "surf[(qx - sqx0) * nsz + (qz - sqz0)]").append(";\n  }\n}\n");

        if (biomes) climateKernels(k);
        batchKernels(k, cw, per, pc, nh, nb, h);
        return k.toString();
    }

}
