package dev.milemex.generatoraccelerator2.gpu.codegen;

import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class ClEmitter {

    public enum Prec {
        F64,
        F32
    }

    public final Prec prec;
    /** Whether the block kernels emit the aquifer decision; otherwise the aquifer-disabled variant is used. */
    public boolean aquifers = true;

    /** Whether the aquifer decision in {@code k_block32} also checks the per-chunk liquid-region surface. */
    public boolean liquidRegions;
    /** Whether the block kernels apply the vein rule before falling back to the default id. */
    public boolean veins = true;
    /**
     * Per-chunk corner layout: corners are evaluated by {@code k_corner32_pc} and stored per listed
     * chunk with a {@code (per + 1)^2}-column stride instead of one flat grid.
     */
    public boolean perChunkCorners;
    public final List<Node> roots = new ArrayList<>();
    public final List<Node> hoisted = new ArrayList<>(); // per-column values read through c->hz
    public final List<Node> blockHoisted = new ArrayList<>(); // per-block values read through c->bh
    public final int cellWidth;
    public final int cellHeight;
    final int cellNoiseMinY;
    public final int cellCountY;
    public final int minY;
    public final int height;

    private final List<Node.SplineMulti> splines = new ArrayList<>();
    private final Map<Node.SplineMulti, Integer> splineIndex = new IdentityHashMap<>();
    /** Nesting depth (leaf = 1) per registered spline. */
    private final List<Integer> splineDepths = new ArrayList<>();
    private int maxSplineDepth; // deepest registered spline

    /** Bit names for the aggregate {@code rcount[2 + r]} recheck counters in {@link #certifiedKernels()}. */
    public static final String[] RECHECK_REASONS = {"step", "sign", "aquifer", "vein toggle",
            "vein threshold", "vein ridge", "vein chance", "vein gap", "lifted code", "corner"};

    /** Builds the OpenCL source of the corner, block and recheck kernels. */
    private String certifiedKernels() {
        StringBuilder k = new StringBuilder();
        int cw = cellWidth;
        // Assumes cellWidth divides 16; with cw = 4, per = 4 and pc = 25, since each column keeps
        // its shared far edge as an extra row and column.
        int per = 16 / cw;                          // owned cells per 16x16 column
        int pc = (per + 1) * (per + 1);             // per-column grid points (+1 dup edge)
        // At least 1 so the hbase stride stays nonzero when nothing is hoisted.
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
        // k_corner32 is always emitted but only writes corners in the flat layout; with
        // perChunkCorners it just returns after setting up the context.
        k.append("  int g = get_global_id(0); if (g >= ncx * ncz * ncy) return;\n");
        k.append("  int col = g / ncy; int cy = g % ncy;\n")
                .append(ctxInit())
                .append("  c->pm = pm; c->od = od; c->oi = oi; c->of = of; c->flat = flat; c->qx0 = qx0; c->qz0 = qz0; c->nqz = nqz; c->fstride = nqx * nqz;\n")
                .append("  reset32(c);\n");
        // This kernel uses no per-chunk block lists, so their counts are zeroed rather than read
        // from bidx.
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
        // Work items are (listed chunk, grid column, corner row); e.g. n = 2, pc = 25, ncy = 48
        // gives 2400 items.
        k.append("  int g = get_global_id(0); if (g >= n * ").append(pc).append(" * ncy) return;\n");
        k.append("  int li = g / (").append(pc).append(" * ncy); int rem = g % (").append(pc)
                .append(" * ncy); int col = rem / ncy; int cy = rem % ncy;\n");
        k.append("  int b = lst[li]; int lcx = col / ").append(per + 1).append(", lcz = col % ").append(per + 1)
                .append("; int ix = b / hchunks, iz = b % hchunks;\n")
                .append(ctxInit())
                .append("  c->pm = pm; c->od = od; c->oi = oi; c->of = of; c->flat = flat; c->qx0 = qx0; c->qz0 = qz0; c->nqz = nqz; c->fstride = nqx * nqz;\n")
                .append("  reset32(c);\n");
        // bidx holds 8 ints per listed chunk: list starts and counts, the ek count, and at slot 5
        // the replacement id used when ovr is set.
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
        // One work item per block of each listed chunk: 256 columns times height rows, with Y
        // varying fastest.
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
            // Chunk base skips nr roots of pc columns each; the column within the chunk comes from
            // the chunk-local lx and lz, not the global X and Z.
            k.append("  c->cbase = li * ").append(nr * pc).append(" * ncy + ((lx / ").append(cw).append(") * ")
                    .append(per + 1).append(" + lz / ").append(cw).append(") * ncy + cellY;\n");
        }
        // Fractional position in the cell is computed in double before narrowing to R, so all
        // three axes get the same rounding whatever the precision.
        k.append("  c->dx = (R) ((double) (X % ").append(cw).append(") / (double) ").append(cw).append(");\n");
        k.append("  c->dy = (R) ((double) (Y % ").append(cellHeight).append(") / (double) ").append(cellHeight).append(");\n");
        k.append("  c->dz = (R) ((double) (Z % ").append(cw).append(") / (double) ").append(cw).append(");\n");
        k.append("  c->bx = bx0 + X; c->by = ").append(minY).append(" + Y; c->bz = bz0 + Z;\n");
        k.append("  c->bh = bh; c->bhbase = (X * nbz + Z) * ").append(nb).append(";\n");
        k.append("  float ed; float d = bk32_final(c, &ed);\n");
        // A non-finite bound means the sign of the density cannot be trusted, so bit 2 queues the
        // cell for recheck.
        k.append("  if (!(ed < 1e30f)) c->unc |= 2;\n"); // density sign ambiguous
        // With PERTURB the density is pushed almost to its error bound, alternating direction by
        // row parity, to test that the bound covers sign changes.
        k.append("#ifdef PERTURB\n  d += (Y & 1 ? 0.999f : -0.999f) * ed;\n#endif\n");
        // Three floats per block: density, its bound (infinity when uncertain) and the reason bits
        // stored as a float bit pattern.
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
                    .append(1).append("; }\n");
        } else {
            k.append("  if (id == ID_NONE) id = ").append(1).append(";\n");
        }
        // When ovr is set, fluids become the chunk's override id from bidx slot 5; other blocks
        // keep their id.
        k.append("  if (c->ovr && (id == ID_WATER || id == ID_LAVA)) id = bidx[li * 8 + 5];\n");
        k.append("#ifdef WRITE_DENSITY\n  dens[3 * di + 2] = as_float(c->unc); /* why the block's cell is rechecked (bits: 1 value, 2 density sign, 4 aquifer, 8+ veins) */\n#endif\n");
        // Uncertain blocks queue their whole cell once for the recheck pass and count the reasons.
        k.append("  if (c->unc) {\n");
        // Cell index inside the listed chunk, laid out as (li, cellX, cellZ, cellY) with per cells
        // per axis. k_recheck_mark and k_recheck_blocks decode rlist entries with this exact
        // order, so all three must change together.
        k.append("    int ci = ((li * ").append(per).append(" + lx / ").append(cw).append(") * ").append(per).append(" + lz / ").append(cw).append(") * ").append(cellCountY).append(" + cellY;\n");
        // The cmpxchg on cflag lets only the first uncertain block of a cell enqueue it and bump
        // the reason counters, so each cell is listed and counted once. rcount[0] keeps counting
        // past rcap, so rlist can overflow without a write but the true total is still visible;
        // readers clamp with min(rcount[0], rcap).
        k.append("    if (atomic_cmpxchg(&cflag[ci], 0, 1) == 0) { int s = atomic_inc(rcount); if (s < rcap) rlist[s] = ci; for (int rb = 0; rb < RECHECK_REASONS; rb++) if ((c->unc >> rb) & 1) atomic_inc(&rcount[2 + rb]); }\n");
        k.append("  }\n");
        // Canonicalisation and the final byte write come only after the recheck queueing, so the
        // queue sees the id as aquifer, veins and the override left it.
        k.append(canonLine());
        // Bit 7 carries the aquifer flag, so ids must fit in 7 bits.
        k.append("  out[g] = (uchar) (id | (flag << 7));\n}\n");

        k.append("__kernel void k_recheck_mark(__global const int* rlist, __global int* rcount, int rcap,")
                .append(" __global int* cmark, __global int* clist, int ncy) {\n");
        // Eight work items per queued cell, one per corner; kk is clamped by rcap, matching the
        // write bound in k_block32.
        k.append("  int g = get_global_id(0); int kk = g / 8; if (kk >= min(rcount[0], rcap)) return; int corner = g % 8;\n");
        k.append("  int ci = rlist[kk]; int cellY = ci % ").append(cellCountY).append("; int t = ci / ").append(cellCountY)
                .append("; int cellZ = t % ").append(per).append("; t /= ").append(per).append("; int cellX = t % ").append(per)
                .append("; int li = t / ").append(per).append(";\n");
        // Corner bits select the +1 neighbour: bit 2 on x, bit 1 on z, bit 0 on y. The index uses
        // the per-chunk (per + 1)^2 column layout, so cval and cmark are per-chunk even when
        // perChunkCorners is false.
        k.append("  int idx = (li * ").append(pc).append(" + (cellX + ((corner >> 2) & 1)) * ").append(per + 1)
                .append(" + cellZ + ((corner >> 1) & 1)) * ncy + cellY + (corner & 1);\n");
        // cmark dedupes corners shared by neighbouring cells; rcount[1] ends as the count of
        // distinct corners and is the bound k_recheck_corners uses. clist is written unchecked, so
        // it must hold every corner that can be marked.
        k.append("  if (atomic_cmpxchg(&cmark[idx], 0, 1) == 0) clist[atomic_inc(&rcount[1])] = idx;\n}\n");
        k.append("__kernel void k_recheck_corners(")
                .append("__global const uchar* pm, __global const double* od, __global const int* oi, __global const float* of, __global const R* flat, int qx0, int qz0, int nqx, int nqz")
                .append(", __global const R* hz, __global R* cval,")
                .append(" int bx0, int bz0, int ncz, int ncy, int hchunks, __global const int* lst,")
                .append(" __global const int* clist, __global const int* rcount, int ccap,")
                .append(" __global const int* bp, __global const int* bj, __global const int* bidx, __global const float* bk, __global const int* ek) {\n");
        // Work is laid out as nr blocks of ccap items, one block per root; global size must be nr
        // * ccap, and ccap must be at least the corner count reached in rcount[1].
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
        // Same per-chunk, per-root layout as k_corner32_pc: ((li * nr + root) * pc + col) * ncy +
        // cy, so k_recheck_blocks reads cval with the same strides.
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
        // One work item per block of each queued cell; CELL_BLOCKS = cw * cw * cellHeight, so a cw
        // of 4 and cellHeight of 8 gives 128 items per cell.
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
                    .append(1).append("; }\n");
        } else {
            k.append("  if (id == ID_NONE) id = ").append(1).append(";\n");
        }
        k.append("  if (c->ovr && (id == ID_WATER || id == ID_LAVA)) id = bidx[li * 8 + 5];\n");
        k.append(canonLine());
        // Output layout matches k_block32's g: chunk, then x, then z, then Y, so rechecked blocks
        // overwrite exactly the byte the first pass wrote.
        k.append("  out[(long) li * ").append(256 * h).append(" + (lx * 16 + lz) * ").append(h).append(" + Y] = (uchar) (id | (flag << 7));\n}\n");
        return k.toString();
    }

    /**
     * Collects every coordinate node of a spline tree, including nested sub-splines, as keys of
     * out.
     */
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

    /**
     * Name of the evaluator for a spline, chosen by its nesting depth, so splines of equal depth
     * share one function.
     */
    private String splineFn(String prefix, int id) {
        return prefix + String.valueOf(splineDepths.get(id));
    }

    /**
     * Literal in the kernel precision; F32 narrows to float first, which can round the value.
     */
    String lit(double v) {
        return prec == Prec.F64 ? dlit(v) : flit((float) v);
    }

    static String dlit(double v) {
        // NaN and infinities have no hex literal, so the OpenCL macros are used instead, cast so
        // they stay double.
        if (Double.isNaN(v)) return "((double) NAN)";
        if (Double.isInfinite(v)) return v > 0 ? "((double) INFINITY)" : "(-(double) INFINITY)";
        // Hex form keeps the exact bits of the value, so the literal does not drift through
        // decimal rounding.
        return "(" + Double.toHexString(v) + ")";
    }

    static String flit(float v) {
        if (Float.isNaN(v)) return "NAN";
        if (Float.isInfinite(v)) return v > 0 ? "INFINITY" : "(-INFINITY)";
        return "(" + Float.toHexString(v) + "f)";
    }

}
