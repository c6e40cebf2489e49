package dev.milemex.generatoraccelerator2.gpu.codegen;

import dev.milemex.generatoraccelerator2.dfc.analysis.CoordDeps;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import java.util.ArrayList;
import java.util.List;

public final class ClEmitter {

    // emit switches & shared state
    /** Include the aquifer decision in k_block; otherwise ids come from the disabled rule. */
    public boolean aquifers = true;
    /** Include ore veins in k_block. */
    public boolean veins = true;
    /** Per-region biome trees (regionMap / troot), with a deferred fallback to tree 0. */
    public boolean biomeRegions;
    public boolean biomeTargets;
    public boolean biomeHand;
    public boolean certify;

    public final List<Node> roots = new ArrayList<>();
    public final int cellWidth;
    public final int cellHeight;
    final int cellNoiseMinY;
    public final int minY; // the column y runs from minY over height blocks
    public final int height;
    private final CoordDeps pointDeps = new CoordDeps(false);
    // block-id bit masks used by the pack and height kernels
    public int motionMask, nonAirMask, fluidMask;
    // fluid picker intervals {minY, level, type}; null = the global sea/lava (PICK_LAVA_Y) rule
    public List<int[]> pickerIntervals;
    // corners are evaluated per chunk in k_corner_pc instead of read from the region-wide corner array
    public boolean perChunkCorners;

    // ---------- k_climate / k_biome / k_corner / k_block ----------

    /** Which of the six climate fields depend only on x and z (or are constant). */
    public boolean[] climateColumns() {
        String[] climate = {
            "temperature", "vegetation", "continents", "erosion", "depth", "ridges"
        };
        boolean[] xz = new boolean[climate.length];
        for (int i = 0; i < climate.length; i++) {
            // A field counts as column-wide when its router root depends on x and z only, or is
            // constant. k_climate then samples it once per column, and k_biome reads it back
            // instead of evaluating it.
            xz[i] = pointDeps.of(this.routerRoot(climate[i])).isXzOrConst();
        }
        return xz;
    }

    /** k_climate samples the depth-free climate fields once per quart column into cz;
     *  k_biome resolves each quart's leaf and collects ties for the host. */
    private void climateKernels(StringBuilder k) {
        String[] climate = {
            "temperature", "vegetation", "continents", "erosion", "depth", "ridges"
        };
        boolean[] xz = this.climateColumns();
        k.append("__kernel void k_climate(")
         .append("__global const uchar* pm, __global const double* od, __global const int* oi, ")
         .append("__global const float* of, __global const R* flat, int qx0, int qz0, int nqx, int nqz")
         .append(", __global R* cz, int cx0, int cz0, int hchunks, int nchunks, __global int* tieCount) {\n");
        // tieCount is cleared here, ahead of k_biome
        k.append("  int g = get_global_id(0); if (g == 0) *tieCount = 0; if (g >= nchunks * 16) return;\n")
         .append(this.ctxInit())
         .append("  c->pm = pm; c->od = od; c->oi = oi; c->of = of; c->flat = flat; c->qx0 = qx0; c->qz0 = qz0; c->nqz = nqz; c->fstride = nqx * nqz;\n");
        // Each chunk has 16 quart columns, 4×4, so there are nchunks*16 work-items. Chunk b maps
        // to chunk x cx0 + b/hchunks and chunk z cz0 + b%hchunks.
        k.append("  int b = g / 16; int qx = (g % 16) / 4; int qz = g % 4;\n");
        k.append("  int bcx = cx0 + b / hchunks; int bcz = cz0 + b % hchunks;\n");
        k.append("  c->cqx0 = bcx * 4; c->cqz0 = bcz * 4;\n");
        // the depth-free fields don't depend on y, so y is fixed at minY
        k.append("  c->bx = bcx * 16 + qx * 4; c->by = ").append(minY)
         .append("; c->bz = bcz * 16 + qz * 4;\n");
        for (int i = 0; i < climate.length; i++) {
            // Only x/z-only fields are stored; the other slots of cz stay unwritten, and k_biome
            // evaluates those fields itself.
            if (xz[i]) k.append("  cz[g * ").append(climate.length).append(" + ").append(i)
                    .append("] = ap_").append(climate[i]).append("(c);\n");
        }
        k.append("}\n");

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
        int quartsY = height / 4;
        k.append("  int gi = get_global_id(0); if (gi >= nchunks * ").append(16 * quartsY)
         .append(") return;\n")
         .append(this.ctxInit())
         .append("  c->pm = pm; c->od = od; c->oi = oi; c->of = of; c->flat = flat; c->qx0 = qx0; c->qz0 = qz0; c->nqz = nqz; c->fstride = nqx * nqz;\n");
        // The work-item index walks y fastest, so neighbouring work-items share a column, while
        // the outputs use the g layout below.
        k.append("  int b = gi / ").append(16 * quartsY).append("; int r = gi % ").append(16 * quartsY)
         .append("; int qy = r % ").append(quartsY).append("; int qx = r / ").append(4 * quartsY)
         .append("; int qz = (r / ").append(quartsY).append(") % 4;\n");
        // g reorders the quart so y is outermost inside the chunk, as qy*16 + qx*4 + qz. With
        // quartsY = 96, quart r = 100 gives qy = 4, qx = 0, qz = 1 and g = b*1536 + 65. The biome,
        // fallback, hand and tie indices all use this g.
        k.append("  int g = b * ").append(16 * quartsY).append(" + qy * 16 + qx * 4 + qz;\n"); // tie-list / biome-output index
        k.append("  int bcx = cx0 + b / hchunks; int bcz = cz0 + b % hchunks;\n");
        k.append("  c->cqx0 = bcx * 4; c->cqz0 = bcz * 4;\n");
        k.append("  c->bx = bcx * 16 + qx * 4; c->by = ").append(minY)
         .append(" + qy * 4; c->bz = bcz * 16 + qz * 4;\n");
        // depth-free fields are read from k_climate's output; the others are evaluated here
        k.append("  __global const R* col = cz + (b * 16 + qx * 4 + qz) * ").append(climate.length).append(";\n");
        for (int i = 0; i < climate.length; i++) {
            // Climate values are scaled by 10000 and truncated toward zero into longs, so the tree
            // search compares quantized values.
            k.append("  long q").append(i).append(" = (long) ((float) ")
             .append(xz[i] ? "col[" + i + "]" : "ap_" + climate[i] + "(c)").append(" * 10000.0f);\n");
        }
        // per-quart keys reported through `hand`; unset slots keep these initial values
        if (biomeHand) k.append("  int hu1 = -1, hp1 = -1, hu2 = -3, hp2 = -3;\n");
        if (this.biomeRegions) {
            // A region id outside 0..ntrees-1 gives root -1. That skips the search, leaving leaf 0
            // and ties_n 2, which marks the quart as a tie for the host.
            k.append("  int u = regionMap[b * 16 + qx * 4 + qz]; int root = u >= 0 && u < ntrees ? troot[u] : -1;\n");
            k.append("  int ties_n = 2; int leaf = 0; int fb = 0;\n");
            k.append("  if (root >= 0) {\n")
             .append("    leaf = tree_search(tb, toff, tfirst, tcount, root, q0, q1, q2, q3, q4, q5, &ties_n);\n");
            if (biomeHand) {
                // hu1 / hp1: the leaf and hand_other result of the region tree walk
                k.append("    if (ties_n == 1) { hu1 = leaf; hp1 = hand_other(tb, toff, tfirst, tcount, tkey, root, leaf, q0, q1, q2, q3, q4, q5); }\n");
            }
            // A deferred leaf is redone in tree 0. If that search ties, its tie count replaces
            // ties_n; if tree 0 has no root, the result becomes a tie. fb stays 0 when nothing is
            // deferred.
            k.append("    if (ties_n <= 1 && tdefer[leaf]) {\n      int ties_f; int root0 = troot[0];\n")
             .append("      if (root0 >= 0) { fb = tree_search(tb, toff, tfirst, tcount, root0, q0, q1, q2, q3, q4, q5, &ties_f);");
            if (biomeHand) {
                // hu2 / hp2: the same for the tree-0 fallback walk
                k.append(" hu2 = -1; if (ties_f == 1) { hu2 = fb; hp2 = hand_other(tb, toff, tfirst, tcount, tkey, root0, fb, q0, q1, q2, q3, q4, q5); }");
            }
            k.append(" if (ties_f > 1) ties_n = ties_f; }\n")
             .append("      else ties_n = 2;\n    }\n  }\n  fallbacks[g] = fb;\n");
        } else {
            k.append("  int ties_n;\n")
             .append("  int leaf = tree_search(tb, toff, tfirst, tcount, 0, q0, q1, q2, q3, q4, q5, &ties_n);\n");
            if (biomeHand) {
                k.append("  if (ties_n == 1) { hu1 = leaf; hp1 = hand_other(tb, toff, tfirst, tcount, tkey, 0, leaf, q0, q1, q2, q3, q4, q5); }\n");
            }
        }
        if (biomeHand) {
            k.append("  __global int* hq = hand + (long) g * 4; hq[0] = hu1; hq[1] = hp1; hq[2] = hu2; hq[3] = hp2;\n");
        }
        // bit 31 flags a tie
        k.append("  biomes[g] = leaf | (ties_n > 1 ? (int) 0x80000000 : 0);\n");
        if (this.biomeTargets) {
            // targets narrowed to int; 0x80000000 marks values outside the int range
            k.append("  #define TGT(q) ((q) >= -2147483647L && (q) <= 2147483647L ? (int) (q) : (int) 0x80000000)\n");
            // depth-free fields: written once per column, at qy == 0
            k.append("  if (qy == 0) {\n");
            for (int i = 0; i < climate.length; i++) {
                if (xz[i]) k.append("    targets[(b * 16 + qx * 4 + qz) * ").append(climate.length)
                        .append(" + ").append(i).append("] = TGT(q").append(i).append(");\n");
            }
            k.append("  }\n");
            // nq counts the y-dependent fields. Their targets follow the nchunks*16*6 column
            // block, nq values per quart in field order. With 2 such fields, quart g takes slots
            // base + 2g and base + 2g + 1.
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
    public int[] canonicalIds;
    private static final String FF_ZERO = "((ff) (0.0f, 0.0f))";

    private String pickerFunction() {
        // With no intervals set, y below PICK_LAVA_Y gets lava at level -54, and every other y
        // gets water at SEA.
        if (pickerIntervals == null) return "FS picker(int y) { FS f; if (y < PICK_LAVA_Y) { f.level = -54; f.type = ID_LAVA; } else { f.level = SEA; f.type = ID_WATER; } return f; }";
        StringBuilder b = new StringBuilder("FS picker(int y) { FS f;");
        // Intervals are tested from the last down to index 1, so the list must be sorted by
        // ascending minY. Any y below interval 1's minY falls through to interval 0, whatever
        // interval 0's own minY is.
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
        int fp64Kernel = k.length(); // start of the kernels dropped when certify is set
        k.append("__kernel void k_corner_pc(")
         .append("__global const uchar* pm, __global const double* od, __global const int* oi, ")
         .append("__global const float* of, __global const R* flat, int qx0, int qz0, int nqx, int nqz")
         .append(", __global const R* hz, __global R* corners, int bx0, int bz0, int ncz, int ncy, int hchunks, int n")
         .append(", __global const int* lst, __global const int* bp, __global const int* bj, __global const int* bidx, __global const float* bk, __global const int* ek) {\n");
        // There is one work-item per (list chunk, corner column, cell y). pc is the number of
        // corner columns, expected to be (per+1)², per side per+1.
        k.append("  int g = get_global_id(0); if (g >= n * ").append(pc).append(" * ncy) return;\n");
        k.append("  int li = g / (").append(pc).append(" * ncy); int rem = g % (").append(pc)
         .append(" * ncy); int col = rem / ncy; int cy = rem % ncy;\n");
        k.append("  int b = lst[li]; int lcx = col / ").append(per + 1).append(", lcz = col % ").append(per + 1)
         .append("; int ix = b / hchunks, iz = b % hchunks;\n");
        k.append(this.ctxInit())
         .append("  c->pm = pm; c->od = od; c->oi = oi; c->of = of; c->flat = flat; c->qx0 = qx0; c->qz0 = qz0; c->nqz = nqz; c->fstride = nqx * nqz;\n");
        // bidx holds 8 ints per list entry: slots 0..4 are ranges into bp, bj and ek, and slot 5
        // is the fluid override id used in k_block.
        k.append("  c->bp = bp; c->bj = bj; c->bk = bk; c->bps = bidx[li * 8]; c->bpn = bidx[li * 8 + 1]; c->bjs = bidx[li * 8 + 2]; c->bjn = bidx[li * 8 + 3]; ")
         .append("c->ek = ek; c->epn = bidx[li * 8 + 4]; c->ovr = 0;\n");
        k.append("  c->hz = hz; c->hbase = ((ix * ").append(per).append(" + lcx) * ncz + iz * ").append(per)
         .append(" + lcz) * ").append(nh).append(";\n");
        // Corner y is in cell units offset by cellNoiseMinY, so world y = (cy + cellNoiseMinY) *
        // cellHeight.
        k.append("  c->bx = bx0 + ix * 16 + lcx * ").append(cw).append("; c->bz = bz0 + iz * 16 + lcz * ").append(cw)
         .append("; c->by = (cy + ").append(cellNoiseMinY).append(") * ").append(cellHeight).append(";\n");
        if (perChunkCorners) {
            for (int i = 0; i < roots.size(); i++) {
                k.append("  corners[((li * ").append(roots.size()).append(" + ").append(i).append(") * ").append(pc)
                 .append(" + col) * ncy + cy] = cr_").append(i).append("(c);\n");
            }
        }
        k.append("}\n");

        k.append("__kernel void k_block(")
         .append("__global const uchar* pm, __global const double* od, __global const int* oi, ")
         .append("__global const float* of, __global const R* flat, int qx0, int qz0, int nqx, int nqz")
         .append(", __global const R* corners, __global uchar* out, __global R* dens, ")
         .append("int bx0, int bz0, int nbz, int ncx, int ncz, int ncy, int n, __global const int* lst, __global const int* cells")
         .append(", int cx0, int cz0, int hchunks, ulong oreLo, ulong oreHi")
         .append(", __global const int* bp, __global const int* bj, __global const int* bidx, __global const float* bk, __global const int* ek, __global const R* bh")
         .append(this.lqArg())
         .append(") {\n");
        // There is one work-item per block: 256 columns × h per chunk, with Y fastest, then lz,
        // then lx. out[g] therefore lays out each chunk as (lx*16 + lz)*h + Y, which is the layout
        // k_pack and k_heights read.
        k.append("  int g = get_global_id(0); if (g >= n * ").append(256 * h).append(") return;\n");
        k.append("  int li = g / ").append(256 * h).append("; int r = g % ").append(256 * h)
         .append("; int Y = r % ").append(h).append("; int t = r / ").append(h)
         .append("; int lz = t & 15; int lx = t >> 4;\n");
        k.append("  int b = lst[li]; int X = (b / hchunks) * 16 + lx; int Z = (b % hchunks) * 16 + lz;\n");
        k.append(this.ctxInit())
         .append("  c->pm = pm; c->od = od; c->oi = oi; c->of = of; c->flat = flat; c->qx0 = qx0; c->qz0 = qz0; c->nqz = nqz; c->fstride = nqx * nqz;\n");
        k.append("  c->bp = bp; c->bj = bj; c->bk = bk; c->bps = bidx[li * 8]; c->bpn = bidx[li * 8 + 1]; c->bjs = bidx[li * 8 + 2]; c->bjn = bidx[li * 8 + 3]; ")
         .append("c->ek = ek; c->epn = bidx[li * 8 + 4]; c->ovr = 0;\n");
        // cell coordinates and corner addressing
        k.append("  int cellX = X / ").append(cw).append(", cellY = Y / ").append(cellHeight)
         .append(", cellZ = Z / ").append(cw).append(";\n");
        if (!perChunkCorners) {
            // In region mode corners are indexed [root][cellX][cellZ][cellY], and the csx/csz
            // strides step to the neighbouring corner.
            k.append("  c->cr = corners; c->rstride = ncx * ncz * ncy; c->csx = ncz * ncy; c->csz = ncy; ")
             .append("c->cbase = (cellX * ncz + cellZ) * ncy + cellY;\n");
        } else {
            // per-chunk corners: laid out [local chunk][root][column][ncy] over (per+1)² columns
            k.append("  c->cr = corners; c->rstride = ").append(pc).append(" * ncy; c->csx = ").append(per + 1)
             .append(" * ncy; c->csz = ncy;\n");
            // Chunk-local cell x and z come from lx and lz divided by cw, so one chunk's corners
            // never mix with another chunk's.
            k.append("  c->cbase = li * ").append(roots.size() * pc).append(" * ncy + ((lx / ").append(cw)
             .append(") * ").append(per + 1).append(" + lz / ").append(cw)
             .append(") * ncy + cellY;\n");
        }
        // in-cell offsets, divided in double and then narrowed to R
        k.append("  c->dx = (R) ((double) (X % ").append(cw).append(") / (double) ").append(cw).append(");\n");
        k.append("  c->dy = (R) ((double) (Y % ").append(cellHeight).append(") / (double) ").append(cellHeight).append(");\n");
        k.append("  c->dz = (R) ((double) (Z % ").append(cw).append(") / (double) ").append(cw).append(");\n");
        k.append("  c->bx = bx0 + X; c->by = ").append(minY).append(" + Y; c->bz = bz0 + Z;\n");
        // base of this column's entries in bh
        k.append("  c->bh = bh; c->bhbase = (X * nbz + Z) * ").append(nb).append(";\n");
        // d is the final density. Aquifer and vein rules then decide the id, with ID_NONE falling
        // back to id 1.
        k.append("  R d = bk_final(c);\n");
        k.append("#ifdef WRITE_DENSITY\n")
         .append("  dens[(long) b * (256 * H_) + (lx * 16 + lz) * H_ + Y] = d; /* by the chunk's place in its region */\n#endif\n".replace("H_", Integer.toString(h)));
        k.append("  int bcx = cx0 + b / hchunks; int bcz = cz0 + b % hchunks;\n");
        k.append("  int flag = 0;\n");
        if (aquifers) {
            k.append("  int id = aquifer_decide(c, (double) d, cells, b * ").append(this.cellInts())
             .append(", bcx, bcz, &flag);\n");
        } else {
            k.append("  int id = aquifer_disabled(c, (double) d, &flag);\n");
        }
        k.append(this.lqLine());
        if (veins) {
            k.append("  if (id == ID_NONE) { id = vein_rule(c, oreLo, oreHi); ")
             .append("if (id == ID_NONE) id = ").append(1).append("; }\n");
        } else k.append("  if (id == ID_NONE) id = ").append(1).append(";\n");
        // with ovr set, water and lava take the chunk's override id from bidx
        k.append("  if (c->ovr && (id == ID_WATER || id == ID_LAVA)) id = bidx[li * 8 + 5];\n");
        // Bit 7 holds the aquifer flag and bits 0..6 hold the id. k_pack and k_heights mask with
        // 0x7f, so ids must stay below 128.
        k.append(this.canonLine()).append("  out[g] = (uchar) (id | (flag << 7));\n}\n");
        // Certify mode truncates back to fp64Kernel, which drops k_corner_pc and k_block but keeps
        // the pack kernels appended below.
        if (this.certify) k.setLength(fp64Kernel);
        k.append(this.packKernels());
    }

    // k_pack (palette-packs each 16×16×16 section) and k_heights (per-column heightmaps)
    private String packKernels() {
        // fill_rank orders blocks as cell x, cell z, y from the top down, then x and z inside the
        // cell. It gives each id's earliest position, so palette order follows first appearance.
        // With CW = 4 and block (5, 15, 2), the cell is (1, 0), y term 0, in-cell offset 1*4+2, so
        // rank = ((1*4+0)*16+0)*16 + 6 = 1030.
        return "/* doFill's order inside a section: cell x, cell z, y descending, then x and z inside the cell */\nint fill_rank(int x, int y, int z) { return ((((x / CW) * (16 / CW) + (z / CW)) * 16 + (15 - y)) * (CW * CW)) + (x % CW) * CW + (z % CW); }\n__kernel __attribute__((reqd_work_group_size(256, 1, 1)))\nvoid k_pack(__global const uchar* out, __global long* storage, __global int* meta, __global long* marks) {\n  int grp = get_group_id(0); int lid = get_local_id(0);\n  int li = grp / NSEC; int sec = grp % NSEC;\n  __global const uchar* src = out + (long) li * (256 * HEIGHT) + sec * 16;\n  __local int hist[16]; __local int first[16]; __local int map[16]; __local int anyMark;\n  /* the section's blocks, read once (16 consecutive y of a column per 16 work-items): sb[(x * 16 + z) * 16 + y] */\n  __local uchar sb[4096];\n  if (lid < 16) { hist[lid] = 0; first[lid] = 0x7fffffff; map[lid] = 0; }\n  if (lid == 0) anyMark = 0;\n  for (int e = lid; e < 4096; e += 256) sb[e] = src[(e >> 4) * HEIGHT + (e & 15)];\n  barrier(CLK_LOCAL_MEM_FENCE);\n  int mark = 0;\n  for (int k = 0; k < 16; k++) {\n    int i = lid * 16 + k; int x = i & 15, z = (i >> 4) & 15, y = i >> 8;\n    int g = sb[(x * 16 + z) * 16 + y];\n    int id = g & 0x7f;\n    atomic_inc(&hist[id]);\n    if (id != ID_AIR) atomic_min(&first[id], fill_rank(x, y, z));\n    if ((g & 0x80) && ((FLUID_MASK >> id) & 1)) mark = 1;\n  }\n  if (mark) atomic_or(&anyMark, 1);\n  barrier(CLK_LOCAL_MEM_FENCE);\n  if (lid == 0) {\n    int n = 0; int order[16];\n    for (int id = 1; id < 16; id++) if (hist[id] > 0) order[n++] = id;\n    for (int a = 1; a < n; a++) { int v = order[a]; int c = a - 1; while (c >= 0 && first[order[c]] > first[v]) { order[c + 1] = order[c]; c--; } order[c + 1] = v; }\n    for (int a = 0; a < n; a++) map[order[a]] = a + 1;\n    __global int* m = meta + grp * 32;\n    m[0] = (n == 0 ? 0 : n + 1) | (anyMark << 8);\n    for (int a = 0; a < 15; a++) m[1 + a] = a < n ? order[a] : -1;\n    for (int a = 0; a < 16; a++) m[16 + a] = hist[a];\n  }\n  barrier(CLK_LOCAL_MEM_FENCE);\n  ulong word = 0;\n  for (int j = 0; j < 16; j++) {\n    int i = lid * 16 + j; int x = i & 15, z = (i >> 4) & 15, y = i >> 8;\n    int id = sb[(x * 16 + z) * 16 + y] & 0x7f;\n    word |= (ulong) map[id] << (4 * j);\n  }\n  storage[grp * 256 + lid] = (long) word;\n  if (lid < 64) {\n    ulong mk = 0;\n    for (int j = 0; j < 64; j++) {\n      int i = lid * 64 + j; int x = i & 15, z = (i >> 4) & 15, y = i >> 8;\n      int g = sb[(x * 16 + z) * 16 + y];\n      int id = g & 0x7f;\n      if ((g & 0x80) && ((FLUID_MASK >> id) & 1)) mk |= 1UL << j;\n    }\n    marks[grp * 64 + lid] = (long) mk;\n  }\n}\n/* per column: the highest non-air block (WORLD_SURFACE_WG) and the highest block that blocks motion (OCEAN_FLOOR_WG) */\n__kernel void k_heights(__global const uchar* out, int n, __global int* tops) {\n  int g = get_global_id(0); if (g >= n * 256) return;\n  int li = g / 256; int col = g % 256; int x = col & 15, z = col >> 4;\n  __global const uchar* p = out + (long) li * (256 * HEIGHT) + (x * 16 + z) * HEIGHT;\n  int surf = INT_MIN, ocean = INT_MIN;\n  for (int Y = HEIGHT - 1; Y >= 0; Y--) {\n    int id = p[Y] & 0x7f;\n    if (surf == INT_MIN && ((NONAIR_MASK >> id) & 1)) surf = MINY_B + Y;\n    if ((MOTION_MASK >> id) & 1) { ocean = MINY_B + Y; break; }\n  }\n  tops[g * 2] = surf; tops[g * 2 + 1] = ocean;\n}\n"
                .replace("NSEC", Integer.toString(height / 16)).replace("HEIGHT", Integer.toString(height))
                .replace("MINY_B", Integer.toString(minY)).replace("FLUID_MASK", fluidMask + "u")
                .replace("NONAIR_MASK", nonAirMask + "u").replace("MOTION_MASK", motionMask + "u")
                .replace("CW", Integer.toString(cellWidth));
    }

    // remaps each block id to its canonical id; empty when no mapping is set
    private String canonLine() {
        // A null mapping gives an empty line, so ids pass through unchanged. Only entries that
        // differ from their index produce a test, and ids beyond the array length are left as they
        // are.
        if (this.canonicalIds == null) return "";
        StringBuilder b = new StringBuilder("  ");
        for (int id = 0; id < this.canonicalIds.length; id++) {
            if (this.canonicalIds[id] != id) {
                b.append("if (id == ").append(id).append(") id = ").append(this.canonicalIds[id]).append("; ");
            }
        }
        return b.append('\n').toString();
    }

}
