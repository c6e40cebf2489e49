package dev.milemex.generatoraccelerator2.gpu.codegen;

public final class ClEmitter {

    public static final class Unsupported extends RuntimeException {
        public Unsupported(String message) { super(message); }
    }

    public boolean tables = true;          // false: no noise tables, so no certified fp32
    private int oiOct, oiBl, odOct, odBl, ofOct, ofBl;
    private boolean exactPow2 = true;      // false poisons certified fp32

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
        // Both checks run before any text is built, so a caller gets Unsupported instead of kernel
        // source that would be missing its noise tables or its exact input factor. Certified fp32
        // is unavailable whenever either flag is false.
        if (!tables) throw new Unsupported("certified fp32 needs the noise tables");
        // Each octave's input factor f is multiplied into the float-float coordinate as a single
        // float (ff_mulf), and the error budget in lat2 assumes that product is exact apart from
        // its own rounding. A factor that no float represents exactly would add an error that the
        // budget does not count.
        if (!exactPow2) throw new Unsupported("a noise octave's input factor is not a float");

        // BL_LIM is the magnitude allowance added whenever blended noise's selector d16 might fall
        // on the other side of 0 or 1 from vanilla's. It is scaled by e16 in bn32, so it only
        // matters when e16 is nonzero.
        String s = "#define BL_LIM 141.0f\n";
        // In lat2, k is the nearest multiple of 2^25, matching vanilla's wrap, and ea bounds the
        // float-float error of the product; the +256 covers small magnitudes. The unc flag is
        // raised when the coordinate lies within 2*(ea + ein) + 4 units of a wrap step, because
        // there the exact k could differ. The floor adjustment for p.x == fl with a negative low
        // part keeps the cell equal to the floor of the exact sum, so the fraction always lies in
        // [0, 1).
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
        // perlin_sum32 adds octaves in index order, matching the float order of vanilla's sum, so
        // that rounding terms like RND(s2) describe the same operations. Each octave's error adds
        // three things: the corner error, the lattice displacement times the Lipschitz bound
        // NOISE_LIP, and the roundings of A*v*VF and the running sum. Padding NOISE_LIP by 1.0001
        // leaves a margin for the float arithmetic of the bound itself. With count 0 the result is
        // a sum of 0 with error 0. nn32 then evaluates the second octave set at the input scaled
        // by INFH + INFL. It scales the input error by INFUP, the factor rounded up to a float, so
        // the scaled error is never under-counted.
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
        // Order matters here: the longer names are replaced before the shorter names they begin
        // with. OF_BL_STRIDE goes before OF_BL, and OF_STRIDE goes last, after OF_OCT and OF_BL.
        // Otherwise a shorter replacement would eat the front of a longer name and leave a broken
        // remainder such as a number followed by _STRIDE. INFUP is replaced before INFH and INFL
        // because none of them begins with another, so their order among themselves does not
        // matter.
        s = s.replace("OD_OCT", Integer.toString(odOct)).replace("OI_OCT", Integer.toString(oiOct)).replace("OF_OCT", Integer.toString(ofOct))
                .replace("OF_BL_STRIDE", Integer.toString(252))
                .replace("OF_BL", Integer.toString(ofBl)).replace("OD_BL", Integer.toString(odBl)).replace("OI_BL", Integer.toString(oiBl))
                .replace("INFUP", flit(ceilF(1.0181268882175227)))
                .replace("INFH", flit(1.0181268F))       // the normal noise's input factor as float-float: high part
                .replace("INFL", flit(4.285772e-08F))    // and low part
                .replace("OF_STRIDE", Integer.toString(9));
        // The returned text still uses names it does not define, such as ff, ff_add, cornersf_e,
        // RND, NOISE_LIP, Ctx and NI. Where it is emitted, those must already be defined earlier
        // in the same kernel source.
        return s;
    }

}
