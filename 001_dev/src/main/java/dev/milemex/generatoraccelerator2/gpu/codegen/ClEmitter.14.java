package dev.milemex.generatoraccelerator2.gpu.codegen;

import dev.milemex.generatoraccelerator2.dfc.ir.INode;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import dev.milemex.generatoraccelerator2.dfc.runtime.ExternSamplers;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds OpenCL C source for the generated math, with helpers that follow Java's rounding,
 * min/max, floor and random-number behaviour so the device results match the JVM's.
 */
public final class ClEmitter {

    /** The real type of the generated math. */
    public enum Prec {
        F64, F32
    }

    /**
     * Fixed at construction; it picks the R typedef, the jmin/jmax and lerp3/lerpR aliases, and
     * the fdivx body.
     */
    public final Prec prec;

    /** Whether helpers marked {@code NI} in the generated source get {@code __attribute__((noinline))}. */
    public boolean noinline = true;
    /** Written as a comment at the top of the generated source when set. */
    public String nonce;



    /**
     * Returns the shared helper source that goes ahead of every kernel. Its output depends on
     * prec, noinline, nonce and ExternSamplers.gpuSource(), so two emitters with the same settings
     * give the same text.
     */
    private String prelude() {
        // Gradient table packed per axis as two-bit codes: 0 for 0, 1 for +1, 2 for -1.
        int[][] g = {
                { 1, 1, 0 }, { -1, 1, 0 }, { 1, -1, 0 }, { -1, -1, 0 },
                { 1, 0, 1 }, { -1, 0, 1 }, { 1, 0, -1 }, { -1, 0, -1 },
                { 0, 1, 1 }, { 0, -1, 1 }, { 0, 1, -1 }, { 0, -1, -1 },
                { 1, 1, 0 }, { 0, -1, 1 }, { -1, 1, 0 }, { 0, -1, -1 },
        };
        // One word per axis. Each gradient's code for that axis sits at bits 2*i and 2*i+1, so
        // reading it on the device takes a shift and a mask rather than a table lookup.
        long[] packed = new long[3];
        // 16 gradients at 2 bits each use the low 32 bits of every word. That is why the values
        // fit the "u" (32-bit unsigned) literals that GXC, GYC and GZC are emitted with.
        for (int i = 0; i < 16; i++) {
            for (int a = 0; a < 3; a++) {
                // Code 3 is never produced. gmd and gmf treat any code other than 1 or 2 as the
                // zero component.
                long code = g[i][a] == 0 ? 0 : (g[i][a] > 0 ? 1L : 2L);
                // For example, entry 0 has x = 1, which puts code 1 at bits 0-1 of packed[0].
                // Entry 1 has x = -1, which puts code 2 at bits 2-3, so those two entries alone
                // give packed[0] = 1 | 2 << 2 = 9.
                packed[a] |= code << (2 * i);
            }
        }

        StringBuilder sb = new StringBuilder();
        // The nonce line is a comment only. It changes the source text without changing what it
        // computes, so differing nonces give distinct program sources.
        if (nonce != null) sb.append("// nonce ").append(nonce).append("\n");
        // The fp64 extension is enabled even for F32, because jfloor, jwrap, the noise helpers and
        // the beard always work in double.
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
        // jclamp and jsqueeze go through jmin, so this alias has to be defined before they are
        // appended. Otherwise the device compiler meets an undeclared name.
        if (prec == Prec.F64) sb.append("#define jmin jmind\n#define jmax jmaxd\n");
        else sb.append("#define jmin jminf\n#define jmax jmaxf\n");
        // Only the low bound is compared directly. A NaN v fails v < lo and reaches jmin as its
        // first operand, so it comes back as NaN, as in Java.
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
        // Every helper is defined before its first use, since OpenCL C needs a declaration ahead
        // of each call. New helpers must keep that order.
        return sb.toString();
    }

    /** The exact double expression for j when it is built only from constants, block coordinates
     *  and double add, subtract and multiply; null otherwise. */
    static String exactDouble(Node j) {
        // Returns null as soon as any subexpression falls outside the accepted forms. A caller
        // therefore gets either a full expression or nothing, never a partial one.
        return switch (j) {
            case Node.Const k -> dlit(k.value());
            // Axis 0, 1 and 2 map to c->bx, c->by and c->bz. Any other axis value falls through to
            // c->bz.
            case Node.IntToDouble i when i.value() instanceof INode.IntCoord ic -> "(double) c->" + (ic.axis() == 0 ? "bx" : ic.axis() == 1 ? "by" : "bz");
            // Only two-argument dadd, dsub and dmul on the "$op" owner qualify. Division and other
            // operations return null, as do calls with a different argument count.
            case Node.StaticCall s when s.owner().equals("$op") && s.args().size() == 2 && (s.name().equals("dadd") || s.name().equals("dsub") || s.name().equals("dmul")) -> {
                // An argument that is not a Node makes the whole result null.
                String a = s.args().get(0) instanceof Node na ? exactDouble(na) : null;
                String b = s.args().get(1) instanceof Node nb ? exactDouble(nb) : null;
                // Every operation is wrapped in its own parentheses, so the device evaluates in
                // the same tree order as the JVM. For example, dsub(dadd(Const a, x), Const b)
                // becomes "((a + (double) c->bx) - b)" and is never regrouped, since double
                // addition is not associative.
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
        // Accepts only calls on ExternSamplers with exactly four arguments whose first argument is
        // an integer constant id. Anything else returns null, so the caller must handle that case.
        if (!c.owner().equals("dev/denismasterherobrine/generatoraccelerator2/dfc/runtime/ExternSamplers")
                || c.args().size() != 4 || !(c.args().get(0) instanceof INode.IntConst i)) return null;
        // An id with no GPU form yields null rather than a function name.
        var form = ExternSamplers.gpu(i.value());
        if (form == null) return null;
        // Only kinds 1 and 2 have device functions in the emitted source. Adding a kind here also
        // needs its function in ExternSamplers.gpuSource().
        return switch (form.kind()) {
            case 1 -> "fnl_cellular";
            case 2 -> "litho_cellular";
            default -> null;
        };
    }

    /** Extern sampler ids referenced by the emitted source, in first-use order. */
    private final Map<Integer, String> externArgs = new LinkedHashMap<>();
    /**
     * Insertion order is kept. Iterating it visits ids in the order they were recorded.
     */
    public final Map<Integer, int[]> externOffsets = new LinkedHashMap<>();

    /**
     * Keyed by array identity, not contents. Two float arrays with equal values but separate
     * instances count as different keys.
     */
    private final Map<float[], Integer> externTablesAt = new IdentityHashMap<>();
    /** Records the call's extern id and returns its placeholder in the source. */
    String externTables(Node.StaticCall c) {
        // This cast assumes the first argument is an INode.IntConst, as extern() checks. Any other
        // node throws ClassCastException here.
        int index = ((INode.IntConst) c.args().get(0)).value();
        // putIfAbsent records each id once, keeping its first-use position. Later calls with the
        // same id add nothing but still get the same placeholder.
        externArgs.putIfAbsent(index, null);
        // For example, id 3 yields "@EXTERN3@". The token must be replaced later with the call's
        // real arguments, or the source will not compile.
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

}
