package dev.milemex.generatoraccelerator2.gpu.codegen;

import dev.milemex.generatoraccelerator2.dfc.ir.BlendedSpec;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import dev.milemex.generatoraccelerator2.dfc.ir.NoiseSpec;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class ClEmitter {

    public enum Prec {
        F64, F32
    }

    public final Prec prec;

    /**
     * Whether the Perlin noises are evaluated by table-driven functions reading
     * {@code oi}/{@code od}/{@code of}, instead of unrolled per-spec functions.
     */
    public boolean tables = true;

    /**
     * The tables emitted for this expression: {@code oi} ints (spec records,
     * octave and blended permutation offsets, spline tables), {@code od} doubles
     * (spec values, octave records, blended-noise constants and offsets),
     * {@code of} floats (fp32 copies, with hi/lo splits where precision needs them).
     */
    public int[] oi = new int[4];
    public double[] od = new double[4];
    public float[] of = new float[4];
    private int oiOct, oiBl, odOct, odBl, ofOct, ofBl;
    private boolean exactPow2 = true; // every octave inputFactor is exactly representable in fp32
    /** Perlin noise specs, indexed by spec id. */
    final List<NoiseSpec> specs;
    /** Blended noise specs, indexed by spec id. */
    final List<BlendedSpec> blendedSpecs;
    /** Unique splines; their tables are built by {@link #splineTables}. */
    private final List<Node.SplineMulti> splines = new ArrayList<>();
    private final Map<Node.SplineMulti, Integer> splineIndex = new IdentityHashMap<>();
    /** Deepest spline nesting, to emit one levelled evaluator per depth. */
    private int maxSplineDepth;
    /** Spline table offsets in {@code oi} and {@code of}; -1 until the tables are built. */
    private int splOi = -1, splOf = -1;
    /** Coordinate node -> spline-input channel index. */
    private final Map<Node, Integer> coordIndex = new IdentityHashMap<>();
    private final BitSet usedSpecs = new BitSet();
    private final BitSet usedBlended = new BitSet();
    private final ByteArrayOutputStream perm = new ByteArrayOutputStream();
    private final Map<int[], Integer> permOffset = new IdentityHashMap<>();

    // ---- Perlin-noise sampling ----

    /**
     * Emits the call for a noise sample: the table-driven {@code nn} when tables
     * are enabled, the per-spec {@code nn_<spec>} otherwise.
     */
    private String noise(int spec, String x, String y, String z) {
        usedSpecs.set(spec);
        return tables ? "nn(c, " + spec + ", " + x + ", " + y + ", " + z + ")"
                : "nn_" + spec + "(c, " + x + ", " + y + ", " + z + ")";
    }

    /** Where a unique permutation's bytes start (append-only during emit). */
    private int permOf(int[] p) {
        // dedup is by identity, so a shared permutation table is written once
        Integer off = permOffset.get(p);
        if (off == null) {
            // The offset is the byte count already written, so permutations are packed back to
            // back in first-use order.
            off = perm.size();
            // each table is written as 512 bytes
            for (int i = 0; i < 512; i++) perm.write(p[i] & 0xff);
            permOffset.put(p, off);
        }
        return off;
    }

    /**
     * Writes one f64 constant as a (hi,lo) pair of fp32: the high part is its
     * round-to-nearest float and the low its residual.
     */
    private static void splitFloat(double v, float[] out, int at) {
        // For example, 0.1 rounds to a float hi of about 0.100000001490116; lo holds the residual
        // of about -1.49e-9, so hi + lo recovers v far closer than hi alone.
        float hi = (float) v;
        out[at] = hi;
        out[at + 1] = (float) (v - hi);
    }

    /**
     * Writes the Perlin and blended specs into the {@code oi}/{@code od}/{@code of}
     * tables and returns loop-driven evaluators reading them.
     */
    private String tableNoiseFunctions() {
        // oct record layout: xo,yo,zo, amp, inputFactor, valueFactor
        int nspecs = specs.size();
        List<Integer> oi_oct_l = new ArrayList<>();
        List<double[]> od_oct = new ArrayList<>(); // 6 f64 [xo,yo,zo,amp,if,vf]
        int[] oi_spec = new int[nspecs * 4];       // first offset, first count, second offset, second count
        for (int s = 0; s < nspecs; s++) {
            NoiseSpec spec = specs.get(s);
            NoiseSpec.Perlin[] branches = {spec.first, spec.second};
            for (int b = 0; b < 2; b++) {
                NoiseSpec.Perlin p = branches[b];
                // A branch's octaves occupy a contiguous run of oct records, so a start index and
                // a count are enough for perlin_sum to loop over it.
                oi_spec[s * 4 + b * 2] = od_oct.size();
                oi_spec[s * 4 + b * 2 + 1] = p.count;
                for (int i = 0; i < p.count; i++) {
                    od_oct.add(new double[]{p.xo[i], p.yo[i], p.zo[i], p.amp[i],
                            p.inputFactor[i], p.valueFactor[i]});
                    oi_oct_l.add(permOf(p.perm[i]));
                }
            }
        }
        int nOct = od_oct.size();
        int nBl = blendedSpecs.size();
        // a blended record is 125 od (5 constants, then x,y,z offsets of 40 octaves)
        // and 40 oi (permutation offsets of the 8 main, 16 min and 16 max octaves,
        // -1 where absent)
        oiOct = nspecs * 4;
        // Offsets are laid out in order: spec records, then per-octave permutation offsets, then
        // blended records, so each region starts where the previous one ends.
        oiBl = oiOct + nOct;
        // od and of begin with one spec valueFactor per spec, so the octave records start at
        // nspecs.
        odOct = nspecs;                 // 6 per oct
        odBl = odOct + nOct * 6;        // 125 per blend
        ofOct = nspecs;                 // 9 per oct: amp, vf, if, then xo/yo/zo hi/lo
        ofBl = ofOct + nOct * 9;        // 252 per blend: 6 hi/lo constants, then
                                        //   hi/lo x,y,z offsets of 40 octaves
        oi = new int[Math.max(4, oiBl + nBl * 40)];
        od = new double[Math.max(4, odBl + nBl * 125)];
        of = new float[Math.max(4, ofBl + nBl * 252)];
        System.arraycopy(oi_spec, 0, oi, 0, oi_spec.length);
        for (int s = 0; s < nspecs; s++) {
            od[s] = specs.get(s).valueFactor;
            of[s] = (float) specs.get(s).valueFactor;
        }
        for (int o = 0; o < nOct; o++) {
            oi[oiOct + o] = oi_oct_l.get(o);
            double[] d = od_oct.get(o);
            System.arraycopy(d, 0, od, odOct + o * 6, 6);
            int k = ofOct + o * 9;
            of[k] = (float) d[3]; of[k + 1] = (float) d[5];
            // the input factor, tracking whether it is exact in fp32
            of[k + 2] = (float) d[4]; exactPow2 &= (float) d[4] == d[4];
            for (int a = 0; a < 3; a++) {
                float hi = (float) d[a]; of[k + 3 + a * 2] = hi;
                // The offsets keep a low residual because fp32 alone loses the fractional bits of
                // large offsets.
                of[k + 4 + a * 2] = (float) (d[a] - hi);
            }
        }
        for (int b = 0; b < nBl; b++) {
            BlendedSpec bs = blendedSpecs.get(b);
            int k = odBl + b * 125;
            od[k] = bs.xzMultiplier;
            od[k + 1] = bs.yMultiplier;
            od[k + 2] = bs.xzFactor;
            od[k + 3] = bs.yFactor;
            od[k + 4] = bs.smearScaleMultiplier;
            int[][][] perms = {bs.mainPerm, bs.minPerm, bs.maxPerm};
            double[][][] offs = {{bs.mainXo, bs.mainYo, bs.mainZo},
                    {bs.minXo, bs.minYo, bs.minZo}, {bs.maxXo, bs.maxYo, bs.maxZo}};
            // fp32 hi/lo splits of the constants, then of the octave offsets
            int f = ofBl + b * 252;
            double sm_ = bs.yMultiplier * bs.smearScaleMultiplier;
            double[] consts = {bs.xzMultiplier, bs.yMultiplier, bs.xzFactor,
                    bs.yFactor, sm_, sm_ / bs.yFactor};
            for (int a = 0; a < consts.length; a++) splitFloat(consts[a], of, f + a * 2);
            int i = 0;
            for (int g = 0; g < 3; g++)
                for (int n = 0; n < perms[g].length; n++, i++) {
                    // Octaves are numbered main 0..7, min 8..23, max 24..39, which is the order bn
                    // indexes p[i], p[8 + j] and p[24 + j]; an absent octave stores -1 and bn
                    // skips it.
                    oi[oiBl + b * 40 + i] = perms[g][n] == null ? -1 : permOf(perms[g][n]);
                    od[k + 5 + i * 3] = offs[g][0][n];
                    od[k + 5 + i * 3 + 1] = offs[g][1][n];
                    od[k + 5 + i * 3 + 2] = offs[g][2][n];
                    // Each octave takes 6 floats (x, y, z as hi/lo pairs) after the 12 constant
                    // floats, so 12 + 40 * 6 = 252 per blended record.
                    for (int a = 0; a < 3; a++) splitFloat(offs[g][a][n], of, f + 12 + i * 6 + a * 2);
                }
        }
        boolean f64 = prec == Prec.F64;
        String imp = f64 ? "imp_noise" : "imp_noise_f";
        String impY = f64 ? "imp_noiseY" : "imp_noiseY_f";
        // In F64 the amplitude and value factor come from the double record; in F32 they come from
        // the float copies at slots 0 and 1 of the 9-float record.
        String amp = f64 ? "o[3]" : "c->of[" + ofOct + " + i * 9]";
        String vf = f64 ? "o[5]" : "c->of[" + ofOct + " + i * 9 + 1]";
        String svf = f64 ? "c->od[s]" : "c->of[s]";
        String z = lit(0.0);
        // the input coordinates are scaled in double before the noise call
        String src = """
                NI R perlin_sum(Ctx* c, int start, int count, double x, double y, double z) {
                  R sum = ZERO;
                  for (int i = start; i < start + count; i++) {
                    __global const double* o = c->od + OD_OCT + i * 6;
                    double f = o[4];
                    R v = IMP(c->pm + c->oi[OI_OCT + i], o[0], o[1], o[2], jwrap(x * f), jwrap(y * f), jwrap(z * f));
                    sum += AMP * v * VF;
                  }
                  return sum;
                }
                NI R nn(Ctx* c, int s, double x, double y, double z) {
                  __global const int* r = c->oi + s * 4;
                  R a = perlin_sum(c, r[0], r[1], x, y, z);
                  double x2 = x * INF, y2 = y * INF, z2 = z * INF;
                  R b = perlin_sum(c, r[2], r[3], x2, y2, z2);
                  return (a + b) * SVF;
                }
                NI R bn(Ctx* c, int s, int bx, int by, int bz) {
                  __global const double* k = c->od + OD_BL + s * 125;
                  __global const int* p = c->oi + OI_BL + s * 40;
                  double d0 = (double) bx * k[0];
                  double d1 = (double) by * k[1];
                  double d2 = (double) bz * k[0];
                  double d3 = d0 / k[2]; double d4 = d1 / k[3]; double d5 = d2 / k[2];
                  double d6 = k[1] * k[4]; double d7 = d6 / k[3];
                  R d8 = ZERO, d9 = ZERO, d10 = ZERO;
                  double d11 = 1.0;
                  for (int i = 0; i < 8; i++) {
                    if (p[i] >= 0) {
                      d10 += IMPY(c->pm + p[i], k[5 + i * 3], k[6 + i * 3], k[7 + i * 3], jwrap(d3 * d11), jwrap(d4 * d11), jwrap(d5 * d11), d7 * d11, d4 * d11) / (R) d11;
                    }
                    d11 /= 2.0;
                  }
                  R d16 = (d10 / TEN + ONE) / TWO;
                  int flag1 = d16 >= 1; int flag2 = d16 <= 0;
                  d11 = 1.0;
                  for (int j = 0; j < 16; j++) {
                    double d12 = jwrap(d0 * d11); double d13 = jwrap(d1 * d11); double d14 = jwrap(d2 * d11); double d15 = d6 * d11; double ym = d1 * d11;
                    int a = 8 + j, b = 24 + j;
                    if (!flag1 && p[a] >= 0) d8 += IMPY(c->pm + p[a], k[5 + a * 3], k[6 + a * 3], k[7 + a * 3], d12, d13, d14, d15, ym) / (R) d11;
                    if (!flag2 && p[b] >= 0) d9 += IMPY(c->pm + p[b], k[5 + b * 3], k[6 + b * 3], k[7 + b * 3], d12, d13, d14, d15, ym) / (R) d11;
                    d11 /= 2.0;
                  }
                  R lo = d8 / F512; R hi = d9 / F512; R r;
                  if (d16 < 0) r = lo; else if (d16 > 1) r = hi; else r = lo + d16 * (hi - lo);
                  return r / F128;
                }
                """.replace("ZERO", z).replace("TEN", lit(10.0)).replace("ONE", lit(1.0)).replace("TWO", lit(2.0))
                .replace("F512", lit(512.0)).replace("F128", lit(128.0)).replace("IMPY", impY).replace("IMP", imp)
                .replace("AMP", amp).replace("SVF", svf).replace("VF", vf)
                .replace("INF", dlit(1.0181268882175227))
                .replace("OD_OCT", Integer.toString(odOct)).replace("OI_OCT", Integer.toString(oiOct))
                .replace("OD_BL", Integer.toString(odBl)).replace("OI_BL", Integer.toString(oiBl));
        return src;
    }

    private String noiseFunctions() {
        // With tables the evaluators cover every spec regardless of usedSpecs; only the unrolled
        // path is limited to specs actually sampled.
        if (tables) return tableNoiseFunctions();
        StringBuilder sb = new StringBuilder();
        String R = R();
        // only the specs marked as used
        for (int s = usedSpecs.nextSetBit(0); s >= 0; s = usedSpecs.nextSetBit(s + 1)) {
            NoiseSpec spec = specs.get(s);
            sb.append("NI ").append(R).append(" nn_").append(s).append("(Ctx* c, double x, double y, double z) {\n");
            perlin(sb, spec.first, "x", "y", "z", "a");
            // The second branch samples at coordinates scaled by the same factor used by nn in the
            // table path, so both paths give the same value.
            sb.append("  double x2 = x * ").append(dlit(1.0181268882175227)).append("; double y2 = y * ")
                    .append(dlit(1.0181268882175227)).append("; double z2 = z * ")
                    .append(dlit(1.0181268882175227)).append(";\n");
            perlin(sb, spec.second, "x2", "y2", "z2", "b");
            sb.append("  return (a + b) * ").append(lit(spec.valueFactor)).append(";\n}\n");
        }
        for (int s = usedBlended.nextSetBit(0); s >= 0; s = usedBlended.nextSetBit(s + 1)) {
            blended(sb, s, blendedSpecs.get(s));
        }
        return sb.toString();
    }

    /**
     * Emits the cumulative Perlin sum for one {@link NoiseSpec.Perlin} branch as a sequence
     * of statements accumulating into {@code <sum>}, with the per-octave constants inlined;
     * the input is scaled in double before the noise call.
     */
    private void perlin(StringBuilder sb, NoiseSpec.Perlin p, String x, String y, String z, String sum) {
        String R = R();
        String fn = prec == Prec.F64 ? "imp_noise" : "imp_noise_f";
        sb.append("  ").append(R).append(" ").append(sum).append(" = ").append(lit(0.0)).append(";\n");
        for (int i = 0; i < p.count; i++) {
            double f = p.inputFactor[i];
            sb.append("  ").append(sum).append(" += ").append(lit(p.amp[i])).append(" * ").append(fn).append("(c->pm + ")
                    .append(permOf(p.perm[i])).append(", ").append(dlit(p.xo[i])).append(", ").append(dlit(p.yo[i])).append(", ").append(dlit(p.zo[i])).append(", jwrap(")
                    .append(x).append(" * ").append(dlit(f)).append("), jwrap(").append(y).append(" * ").append(dlit(f)).append("), jwrap(").append(z).append(" * ").append(dlit(f)).append(")) * ")
                    .append(lit(p.valueFactor[i])).append(";\n");
        }
    }

    /**
     * Emits {@code bn_<specId>}, the unrolled evaluator of one blended noise spec over
     * the block coordinates, skipping absent octaves.
     */
    private void blended(StringBuilder sb, int specId, BlendedSpec b) {
        String R = R();
        String fn = prec == Prec.F64 ? "imp_noiseY" : "imp_noiseY_f";
        sb.append("NI ").append(R).append(" bn_").append(specId).append("(Ctx* c, int bx, int by, int bz) {\n");
        sb.append("  double d0 = (double) bx * ").append(dlit(b.xzMultiplier)).append(";\n");
        sb.append("  double d1 = (double) by * ").append(dlit(b.yMultiplier)).append(";\n");
        sb.append("  double d2 = (double) bz * ").append(dlit(b.xzMultiplier)).append(";\n");
        sb.append("  double d3 = d0 / ").append(dlit(b.xzFactor)).append("; double d4 = d1 / ").append(dlit(b.yFactor)).append("; double d5 = d2 / ").append(dlit(b.xzFactor)).append(";\n");
        sb.append("  double d6 = ").append(dlit(b.yMultiplier)).append(" * ").append(dlit(b.smearScaleMultiplier)).append("; double d7 = d6 / ").append(dlit(b.yFactor)).append(";\n");
        sb.append("  ").append(R).append(" d8 = ").append(lit(0.0)).append(", d9 = ").append(lit(0.0)).append(", d10 = ").append(lit(0.0)).append(";\n");
        // d11 halves per octave and is folded into literals at emit time, so octave i uses scale
        // 2^-i and divides its sample by the same factor.
        double d11 = 1.0;
        for (int i = 0; i < 8; i++) {
            if (b.mainPerm[i] != null) {
                String k = dlit(d11);
                sb.append("  d10 += ").append(fn).append("(c->pm + ").append(permOf(b.mainPerm[i])).append(", ").append(dlit(b.mainXo[i])).append(", ").append(dlit(b.mainYo[i])).append(", ").append(dlit(b.mainZo[i]))
                        .append(", jwrap(d3 * ").append(k).append("), jwrap(d4 * ").append(k).append("), jwrap(d5 * ").append(k).append("), d7 * ").append(k).append(", d4 * ").append(k).append(") / ").append(lit(d11)).append(";\n");
            }
            d11 /= 2.0;
        }
        sb.append("  ").append(R).append(" d16 = (d10 / ").append(lit(10.0)).append(" + ").append(lit(1.0)).append(") / ").append(lit(2.0)).append(";\n");
        // flag1 skips the min octaves when d16 >= 1 and flag2 skips the max octaves when d16 <= 0,
        // since the final blend then uses only hi or only lo.
        sb.append("  int flag1 = d16 >= 1; int flag2 = d16 <= 0;\n");
        d11 = 1.0;
        for (int j = 0; j < 16; j++) {
            String k = dlit(d11);
            boolean min = b.minPerm[j] != null, max = b.maxPerm[j] != null;
            // When both the min and max permutations are absent, no block is emitted, though d11
            // still halves so later octaves keep their scale.
            if (min || max) {
                sb.append("  { double d12 = jwrap(d0 * ").append(k).append("); double d13 = jwrap(d1 * ").append(k).append("); double d14 = jwrap(d2 * ").append(k).append("); double d15 = d6 * ").append(k).append("; double ym = d1 * ").append(k).append(";\n");
                if (min) sb.append("    if (!flag1) d8 += ").append(fn).append("(c->pm + ").append(permOf(b.minPerm[j])).append(", ").append(dlit(b.minXo[j])).append(", ").append(dlit(b.minYo[j])).append(", ").append(dlit(b.minZo[j])).append(", d12, d13, d14, d15, ym) / ").append(lit(d11)).append(";\n");
                if (max) sb.append("    if (!flag2) d9 += ").append(fn).append("(c->pm + ").append(permOf(b.maxPerm[j])).append(", ").append(dlit(b.maxXo[j])).append(", ").append(dlit(b.maxYo[j])).append(", ").append(dlit(b.maxZo[j])).append(", d12, d13, d14, d15, ym) / ").append(lit(d11)).append(";\n");
                sb.append("  }\n");
            }
            d11 /= 2.0;
        }
        sb.append("  ").append(R).append(" lo = d8 / ").append(lit(512.0)).append("; ").append(R).append(" hi = d9 / ").append(lit(512.0)).append("; ").append(R).append(" r;\n");
        sb.append("  if (d16 < 0) r = lo; else if (d16 > 1) r = hi; else r = lo + d16 * (hi - lo);\n");
        sb.append("  return r / ").append(lit(128.0)).append(";\n}\n");
    }

    /**
     * Appends the spline tables to {@code oi} and {@code of}, once: per spline, its
     * 4 int header {@code chan, n, fOff, iOff}, its floats ({@code loc[n] | der[n] | val[n]})
     * and its child spline indices (-1 = constant; the constant is in {@code val}).
     */
    private void splineTables() {
        // The tables are appended only once; splOi >= 0 marks them built, so repeated calls
        // neither grow oi/of again nor move the offsets.
        if (splOi >= 0) return;
        int ns = splines.size();
        // Each spline takes 4 header ints plus one child index per location, and 3 floats per
        // location.
        int irec = 4 * ns;            // channel, n, fOff, iOff per spline; child spline ids after
        int fv = 0;                   // loc[] then der[] then val[]
        for (Node.SplineMulti m : splines) {
            irec += m.locations().length;
            fv += 3 * m.locations().length;
        }
        // The spline data is appended after the noise tables, so the noise offsets computed
        // earlier stay valid.
        int io = oi.length, fo = of.length;
        oi = Arrays.copyOf(oi, io + irec);
        of = Arrays.copyOf(of, fo + fv);
        int ic = 4 * ns, fc = 0;
        for (int i = 0; i < ns; i++) {
            Node.SplineMulti m = splines.get(i);
            int n = m.locations().length;
            // Every spline coordinate must already be in coordIndex and every child spline in
            // splineIndex, or unboxing the missing Integer throws.
            oi[io + 4 * i] = coordIndex.get(m.coordinate());
            oi[io + 4 * i + 1] = n;
            // fOff and iOff are relative to SPL_F and SPL_I, which is how spl_d adds them to the
            // base offsets.
            oi[io + 4 * i + 2] = fc;
            oi[io + 4 * i + 3] = ic;
            for (int k = 0; k < n; k++) {
                of[fo + fc + k] = m.locations()[k];
                of[fo + fc + n + k] = m.derivatives()[k];
                Node.SplineSpec v = m.values().get(k);
                if (v instanceof Node.SplineConst c) {
                    // A constant child stores its value in val and -1 in ch; a spline child leaves
                    // its val slot at 0.0f and stores its spline index.
                    of[fo + fc + 2 * n + k] = c.value();
                    oi[io + ic + k] = -1;
                } else {
                    oi[io + ic + k] = splineIndex.get((Node.SplineMulti) v);
                }
            }
            fc += 3 * n;
            ic += n;
        }
        splOi = io;
        splOf = fo;
    }

    /**
     * Stages the spline tables and emits one level-specialized evaluator per spline
     * depth ({@code spl_1} reads only constant values; {@code spl_d} calls
     * {@code spl_{d-1}} for child splines).
     */
    private String splineFunctions() {
        splineTables();
        StringBuilder sb = new StringBuilder();
        sb.append("#define SPL_I ").append(splOi).append("\n#define SPL_F ").append(splOf).append('\n');
        // binary search: last i with loc[i] <= f over the runtime-length spline, loc in global memory
        sb.append("int sfindg(__global const float* loc, int n, float f) {\n")
                .append("  int min = 0; int i = n;\n")
                .append("  while (i > 0) { int j = i >> 1; int k = min + j; int lt = f < loc[k]; min = lt ? min : k + 1; i = lt ? j : i - j - 1; }\n")
                .append("  return min - 1;\n}\n");
        // A chain of depth-specialized functions is emitted instead of recursion, so level d only
        // calls level d - 1 and spl_1 never calls out; maxSplineDepth must cover the deepest
        // nesting.
        for (int d = 1; d <= maxSplineDepth; d++) {
            // level d reads a constant value, or calls spl_{d-1} for a child spline
            String V = d == 1 ? "val[K]" : "(ch[K] < 0 ? val[K] : spl_" + (d - 1) + "(c, ch[K]))";
            sb.append("NI float spl_").append(d).append("(Ctx* c, int s) {\n");
            String fn = "  __global const int* h = c->oi + SPL_I + 4 * s;\n"
                    + "  int n = h[1];\n"
                    + "  __global const float* loc = c->of + SPL_F + h[2];\n"
                    + "  __global const float* der = loc + n;\n"
                    + "  __global const float* val = der + n;\n"
                    + "  __global const int* ch = c->oi + SPL_I + h[3];\n"
                    + "  float f = c->cv[h[0]];\n"
                    + "  int i = sfindg(loc, n, f);\n"
                    + "  if (i < 0) return lin_ext(f, loc[0], @V0@, der[0]);\n"
                    + "  if (i == n - 1) return lin_ext(f, loc[n - 1], @VN@, der[n - 1]);\n"
                    + "  float f1 = loc[i]; float f2 = loc[i + 1];\n"
                    + "  float f3 = fdivx(f - f1, f2 - f1);\n"
                    + "  float f4 = der[i]; float f5 = der[i + 1];\n"
                    + "  float f6 = @VI@; float f7 = @VI1@;\n"
                    + "  float f8 = f4 * (f2 - f1) - (f7 - f6);\n"
                    + "  float f9 = -f5 * (f2 - f1) + (f7 - f6);\n"
                    + "  return lerpf(f3, f6, f7) + f3 * (1.0f - f3) * lerpf(f3, f8, f9);\n"
                    + "}\n";
            // K is replaced per call site, so each value lookup becomes val[index] at level 1 or a
            // child call when ch[index] >= 0.
            fn = fn.replace("@V0@", V.replace("K", "0")).replace("@VN@", V.replace("K", "n - 1"))
                    .replace("@VI@", V.replace("K", "i")).replace("@VI1@", V.replace("K", "i + 1"));
            sb.append(fn);
        }
        return sb.toString();
    }
}
