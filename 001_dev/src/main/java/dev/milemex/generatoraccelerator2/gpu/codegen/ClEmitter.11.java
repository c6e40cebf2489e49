package dev.milemex.generatoraccelerator2.gpu.codegen;

public final class ClEmitter {
    private int maxSplineDepth;

    /**
     * The OpenCL spline evaluators for every depth up to maxSplineDepth: each value comes with an error bound.
     */
    private String certifiedSplineFunctions() {
        // splineTables() runs before any evaluator is written. The loop below then emits depth 1
        // first, so each sv32_d can call sp32_(d-1), which already precedes it in the output.
        splineTables();
        StringBuilder sb = new StringBuilder();
        // Every depth gets its own copy of the three functions, because OpenCL C has no recursion.
        // A child spline is evaluated one depth lower, and depth 1 reads only the stored
        // constants.
        for (int d = 1; d <= maxSplineDepth; d++) {
            /* knot k's value of spline s: a child spline's evaluation one depth lower, or the stored constant */
            sb.append("NI float sv32_").append(d)
                    .append("(Ctx* c, int s, int k, float* e) {\n  __global const int* hd = c->oi + SPL_I + 4 * s;\n");
            // Only depths above 1 have a lower evaluator to call. At depth 1 every knot value is
            // taken as the stored constant, with an error of 0.
            if (d > 1)
                sb.append("  int ch = c->oi[SPL_I + hd[3] + k];\n  if (ch >= 0) return sp32_").append(d - 1)
                        .append("(c, ch, e);\n");
            // The stored constants follow the n locations and the n derivatives, so they begin at
            // offset hd[2] + 2 * hd[1].
            sb.append("  *e = 0.0f;\n  return c->of[SPL_F + hd[2] + 2 * hd[1] + k];\n}\n");
            // The segment body is a template. Its @SV@ placeholder must be replaced with the same
            // depth's knot evaluator, or the generated code will call a function of the wrong
            // depth.
            sb.append("/* segment i of spline s (-1 and n - 1: the linear ends) at f in vanilla's float evaluation; *L its slope bound, *R one\n   evaluation's rounding, *ec the children's errors carried */\nNI float @SG@(Ctx* c, int s, int i, float f, float* L, float* R, float* ec) {\n  __global const int* hd = c->oi + SPL_I + 4 * s;\n  int n = hd[1];\n  __global const float* loc = c->of + SPL_F + hd[2];\n  __global const float* der = loc + n;\n  if (i < 0 || i == n - 1) {\n    int j = i < 0 ? 0 : n - 1;\n    float ev; float v = @SV@(c, s, j, &ev);\n    float d = der[j];\n    *ec = ev;\n    if (d == 0.0f) { *L = 0.0f; *R = 0.0f; return v; }\n    float dd = f - loc[j]; float m = d * dd; float r = v + m;\n    *L = fabs(d); *R = RND(dd) * fabs(d) + RND(m) + RND(r);\n    return r;\n  }\n  float f1 = loc[i], f2 = loc[i + 1];\n  float q1 = f - f1, q2 = f2 - f1; float f3 = fdivx(q1, q2);\n  float f4 = der[i], f5 = der[i + 1];\n  float e6, e7; float f6 = @SV@(c, s, i, &e6); float f7 = @SV@(c, s, i + 1, &e7);\n  float df = f7 - f6;\n  float a8 = f4 * q2; float f8 = a8 - df;\n  float a9 = -f5 * q2; float f9 = a9 + df;\n  float m1 = f3 * df; float l1 = f6 + m1;\n  float d98 = f9 - f8; float m2 = f3 * d98; float il = f8 + m2;\n  float omf = 1.0f - f3; float g = f3 * omf; float h = g * il; float out = l1 + h;\n  float Lt = fabs(df) + fmax(fabs(f8), fabs(f9)) + 0.25f * fabs(d98);\n  float e3 = RND(q1) / q2 + fabs(f3) * RND(q2) / q2 + RND(f3);\n  /* the slope with the exact children: df, f8 and f9 move by at most e6 + e7, d98 by twice that */\n  *L = (Lt + 2.5f * (e6 + e7)) / q2;\n  *R = 1.25f * RND(df) + RND(m1) + RND(l1) + 0.25f * (RND(a8) + RND(f8) + RND(a9) + RND(f9) + RND(d98) + RND(m2) + RND(il))\n    + fabs(il) * (RND(omf) + RND(g)) + RND(h) + RND(out) + Lt * e3;\n  *ec = 1.25f * (e6 + e7);\n  return out;\n}\n"
                            .replace("@SG@", "sg32_" + d).replace("@SP@", "sp32_" + d).replace("@SV@", "sv32_" + d));
            /* spline s evaluated at its coordinate (c->cv, c->ce), with its error bound in *e */
            sb.append("NI float @SP@(Ctx* c, int s, float* e) {\n  __global const int* hd = c->oi + SPL_I + 4 * s;\n  int n = hd[1];\n  __global const float* loc = c->of + SPL_F + hd[2];\n  float f = c->cv[hd[0]]; float ef = c->ce[hd[0]];\n  /* vanilla rounds the exact coordinate to float: ours differs from that by at most our error plus that rounding */\n  float din = ef == 0.0f ? 0.0f : ef + RND(f);\n  int i = sfindg(loc, n, f);\n  float L, R, ec;\n  float out = @SG@(c, s, i, f, &L, &R, &ec);\n  /* the same float evaluation of the same inputs */\n  if (din == 0.0f && ec == 0.0f) { *e = 0.0f; return out; }\n  if (din > 0.0f) {\n    /* vanilla's input may lie in a neighbouring segment: the exact spline is continuous at the knots (and at the linear\n       ends), so the input's error moves it by at most the steepest segment's slope, and vanilla's evaluation rounds as\n       that segment's does */\n    float w = din * 1.001f + 0x1p-126f;\n    int lo = sfindg(loc, n, f - w), hi = sfindg(loc, n, f + w);\n    for (int j = lo; j <= hi; j++) {\n      if (j == i) continue;\n      float fj = j < 0 ? loc[0] : j == n - 1 ? loc[n - 1] : fmin(fmax(f, loc[j]), loc[j + 1]);\n      float Lj, Rj, ecj; @SG@(c, s, j, fj, &Lj, &Rj, &ecj);\n      L = fmax(L, Lj); R = fmax(R, Rj);\n    }\n  }\n  *e = L * din + ec + 2.01f * R;\n  return out;\n}\n"
                    .replace("@SP@", "sp32_" + d).replace("@SG@", "sg32_" + d));
        }
        // The string holds maxSplineDepth groups of sv32_d, sg32_d and sp32_d. If maxSplineDepth
        // is 0 or less, the result is empty.
        return sb.toString();
    }

    /**
     * The OpenCL aquifer and ore-vein decisions: each raises a bit of c->unc where its comparison lies within the
     * inputs' error and the roundings.
     */
    private String certifiedDecisionCode() {
        // The six formatted values fill the vein result slots in order: copper raw-ore block, iron
        // raw-ore block, copper ore, iron ore, then the plain filler for copper and for iron.
        // Reordering them swaps which block each branch returns.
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
                .formatted(5, 8, 4, 7, 6, 9);
    }

}
