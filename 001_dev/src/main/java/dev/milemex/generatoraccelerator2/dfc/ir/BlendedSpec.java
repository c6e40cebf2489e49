/*
 * Snapshots a BlendedNoise's octave permutation tables, offsets and scale factors so that its
 * value can be recomputed from plain arrays. The value comes from an 8-octave main noise, which
 * chooses how to blend two 16-octave limit noises. compute(bx, by, bz) evaluates one point
 * directly. A Column instead does the x/z work once in prepare(bx, bz) and then answers value(by)
 * for many y values. prepare must run before value, because value reads the per-octave arrays that
 * prepare fills. bound() gives a magnitude limit derived from which limit octaves are present.
 */
package dev.milemex.generatoraccelerator2.dfc.ir;

import dev.milemex.generatoraccelerator2.mixin.BlendedNoiseAccessor;
import dev.milemex.generatoraccelerator2.noise.FusedNoise;
import dev.milemex.generatoraccelerator2.noise.Ga2ImprovedNoise;

import net.minecraft.world.level.levelgen.synth.BlendedNoise;
import net.minecraft.world.level.levelgen.synth.ImprovedNoise;
import net.minecraft.world.level.levelgen.synth.PerlinNoise;

public final class BlendedSpec {
    public final BlendedNoise source;
    /**
     * Indexed by octave; an entry stays null when the source octave is absent, and every loop here
     * skips null entries.
     */
    public final int[][] mainPerm;
    public final double[] mainXo, mainYo, mainZo;
    public final int[][] minPerm;
    public final double[] minXo, minYo, minZo;
    public final int[][] maxPerm;
    public final double[] maxXo, maxYo, maxZo;
    public final double xzMultiplier, yMultiplier, xzFactor, yFactor, smearScaleMultiplier, maxValue;
    /**
     * Added before the floor in the smear step so that a quotient landing a hair below a whole
     * number still counts as that whole number.
     */
    private static final double SHIFT_UP_EPSILON = 1.0000000116860974e-07;

    private BlendedSpec(BlendedNoise source) {
        var b = (BlendedNoiseAccessor) source;
        this.source = source;
        mainPerm = new int[8][]; mainXo = new double[8]; mainYo = new double[8]; mainZo = new double[8];
        // The main noise is read for 8 octaves and each limit noise for 16; every later loop uses
        // these same counts.
        fill(b.ga2$mainNoise(), 8, mainPerm, mainXo, mainYo, mainZo);
        minPerm = new int[16][]; minXo = new double[16]; minYo = new double[16]; minZo = new double[16];
        fill(b.ga2$minLimitNoise(), 16, minPerm, minXo, minYo, minZo);
        maxPerm = new int[16][]; maxXo = new double[16]; maxYo = new double[16]; maxZo = new double[16];
        fill(b.ga2$maxLimitNoise(), 16, maxPerm, maxXo, maxYo, maxZo);
        xzMultiplier = b.ga2$xzMultiplier();
        yMultiplier = b.ga2$yMultiplier();
        xzFactor = b.ga2$xzFactor();
        yFactor = b.ga2$yFactor();
        smearScaleMultiplier = b.ga2$smearScaleMultiplier();
        maxValue = source.maxValue();
    }

    public static BlendedSpec of(BlendedNoise n) { return new BlendedSpec(n); }

    /**
     * Copies octave i's permutation and x/y/z offsets into slot i; absent octaves leave a null
     * table and zero offsets.
     */
    private static void fill(PerlinNoise p, int n, int[][] perm, double[] xo, double[] yo, double[] zo) {
        for (int i = 0; i < n; i++) {
            ImprovedNoise o = p.getOctaveNoise(i);
            if (o != null) {
                // The cast requires each present octave to implement Ga2ImprovedNoise, otherwise
                // it throws ClassCastException.
                perm[i] = ((Ga2ImprovedNoise) o).ga2$perm();
                xo[i] = o.xo;
                yo[i] = o.yo;
                zo[i] = o.zo;
            }
        }
    }

    /**
     * Each Column owns its own mutable scratch arrays, while the spec's arrays are only read.
     */
    public Column newColumn() { return new Column(this); }

    /**
     * Octave i weighs in with 2^i (the later division by f, which halves per octave), and each
     * present octave is allowed up to 2 times that weight. With all 16 present, the sum is
     * 2*(65536-1)=131070, and 131070/512/128 is about 2.0. The larger of the two limit sums is
     * used because the final value interpolates between them, and the result is widened by a
     * factor of 1.000001.
     */
    public double bound() {
        double tMax = 0, pMax = 0, f = 1.0;
        for (int i = 0; i < 16; i++) {
            if (minPerm[i] != null) tMax += 2.0 * f;
            if (maxPerm[i] != null) pMax += 2.0 * f;
            f *= 2.0;
        }
        return Math.max(tMax, pMax) / 512.0 / 128.0 * 1.000001;
    }

    /**
     * Per-column cache: prepare stores each octave's x/z lattice data, and value reuses it for
     * each y. Arrays prefixed m, n and x belong to the main, min-limit and max-limit octaves.
     */
    public static final class Column {
        private final BlendedSpec s;
        private final int[] mA = new int[8], mB = new int[8], mZ = new int[8];
        private final double[] mfx = new double[8], mfxm = new double[8], mfz = new double[8], mfzm = new double[8], msx = new double[8], msz = new double[8];
        private final int[] nA = new int[16], nB = new int[16], nZ = new int[16];
        private final double[] nfx = new double[16], nfxm = new double[16], nfz = new double[16], nfzm = new double[16], nsx = new double[16], nsz = new double[16];
        private final int[] xA = new int[16], xB = new int[16], xZ = new int[16];
        private final double[] xfx = new double[16], xfxm = new double[16], xfz = new double[16], xfzm = new double[16], xsx = new double[16], xsz = new double[16];
        private final int[] mTy = new int[8], nTy = new int[16], xTy = new int[16];
        /**
         * Holds 24 doubles per octave (8*24=192, 16*24=384), filled by FusedNoise.terms for the y
         * layer recorded in the matching termY slot.
         */
        private final double[] mT = new double[192], nT = new double[384], xT = new double[384];
        private final boolean[] mMiss = new boolean[8], nMiss = new boolean[16], xMiss = new boolean[16];

        private Column(BlendedSpec s) { this.s = s; }

        /**
         * Finds the lattice cell for x and z. It stores the two permutation entries for the x
         * corner pair, the masked z index, the fractions minus one and their smoothed fractions in
         * slot i.
         */
        private static void prep(int[] perm, double xo, double zo, double wx, double wz, int i,
                                 int[] A, int[] B, int[] Z,
                                 double[] fx, double[] fxm, double[] fz, double[] fzm, double[] sx, double[] sz) {
            double dx = wx + xo, dz = wz + zo;
            int ix = FusedNoise.floor(dx), iz = FusedNoise.floor(dz);
            double ffx = dx - ix, ffz = dz - iz;
            // Masking to 0..255 means perm must have at least 257 entries, since X+1 can reach
            // 256.
            int X = ix & 0xFF;
            A[i] = perm[X]; B[i] = perm[X + 1]; Z[i] = iz & 0xFF;
            fx[i] = ffx; fxm[i] = ffx - 1; fz[i] = ffz; fzm[i] = ffz - 1;
            sx[i] = FusedNoise.smooth(ffx); sz[i] = FusedNoise.smooth(ffz);
        }

        /**
         * Resets every y-term cache and miss flag, then precomputes x/z lattice data for the given
         * column. Calling value without it reads stale or zeroed data.
         */
        public void prepare(int bx, int bz) {
            // Marks each cached y layer as empty, so the first value call per octave cannot match.
            java.util.Arrays.fill(mTy, Integer.MIN_VALUE);
            java.util.Arrays.fill(nTy, Integer.MIN_VALUE);
            java.util.Arrays.fill(xTy, Integer.MIN_VALUE);
            java.util.Arrays.fill(mMiss, false);
            java.util.Arrays.fill(nMiss, false);
            java.util.Arrays.fill(xMiss, false);
            // Main octaves use the coordinate divided by xzFactor, while the limit octaves below
            // use the multiplied coordinate itself; both then scale by f, which halves each
            // octave.
            double bdcx = bx * s.xzMultiplier, bdcz = bz * s.xzMultiplier;
            double sfx = bdcx / s.xzFactor, sfz = bdcz / s.xzFactor;
            double f = 1.0;
            for (int i = 0; i < 8; i++) {
                if (s.mainPerm[i] != null) prep(s.mainPerm[i], s.mainXo[i], s.mainZo[i], FusedNoise.wrap(sfx * f), FusedNoise.wrap(sfz * f), i, mA, mB, mZ, mfx, mfxm, mfz, mfzm, msx, msz);
                f /= 2.0;
            }
            f = 1.0;
            for (int i = 0; i < 16; i++) {
                double wx = FusedNoise.wrap(bdcx * f), wz = FusedNoise.wrap(bdcz * f);
                if (s.minPerm[i] != null) prep(s.minPerm[i], s.minXo[i], s.minZo[i], wx, wz, i, nA, nB, nZ, nfx, nfxm, nfz, nfzm, nsx, nsz);
                if (s.maxPerm[i] != null) prep(s.maxPerm[i], s.maxXo[i], s.maxZo[i], wx, wz, i, xA, xB, xZ, xfx, xfxm, xfz, xfzm, xsx, xsz);
                f /= 2.0;
            }
        }

        /**
         * Samples one octave at y. It returns the smoothed corner sum using cached y terms when
         * possible, and fy-r as the y fraction after the smear step.
         */
        private static double octaveY(int[] perm, double yo, double wy, double yStep, double yRange, int i, int[] A, int[] B, int[] Z, double[] fx, double[] fxm, double[] fz, double[] fzm, double[] sx, double[] sz, int[] termY, double[] terms, boolean[] missed) {
            double dy = wy + yo;
            int iy = FusedNoise.floor(dy);
            double fy = dy - iy;
            double r = 0.0;
            if (yStep != 0.0) {
                // yRange replaces fy only when it lies in [0, fy). For example, with fy=0.7,
                // yStep=0.25 and a large yRange, a=0.7, 0.7/0.25=2.8, the floor is 2, so r=0.5 and
                // fy-r=0.2.
                double a = (yRange >= 0.0 && yRange < fy) ? yRange : fy;
                r = FusedNoise.floor(a / yStep + SHIFT_UP_EPSILON) * yStep;
            }
            int t = i * 24;
            // A hit needs caching enabled (mode not 2) and the same lattice y as the stored terms;
            // it also clears the miss flag.
            if (FusedNoise.TERM_CACHE != 2 && termY[i] == iy) {
                missed[i] = false;
                return FusedNoise.cornersTerms(terms, t, sx[i], sz[i], fy - r, fy);
            }
            // Mode 2 never caches. In mode 0, once a miss has refilled the slot, later misses
            // evaluate directly and leave the stored layer until a call lands on it again.
            if (FusedNoise.TERM_CACHE == 2 || (FusedNoise.TERM_CACHE == 0 && missed[i])) {
                return FusedNoise.cornersColumn(perm, A[i], B[i], Z[i], fx[i], fxm[i], fz[i], fzm[i], sx[i], sz[i], iy, fy - r, fy);
            }
            // Refills the slot with the new layer's terms and remembers iy for later hits.
            missed[i] = true;
            FusedNoise.terms(perm, A[i], B[i], Z[i], iy, fx[i], fxm[i], fz[i], fzm[i], terms, t);
            termY[i] = iy;
            return FusedNoise.cornersTerms(terms, t, sx[i], sz[i], fy - r, fy);
        }

        /**
         * Main octaves give v = (tmSum/10+1)/2. For example, tmSum=10 gives v=1, so the min sum is
         * skipped and r equals b. tmSum=-10 gives v=0, r=a and no max sampling. Between those, a
         * is interpolated toward b.
         */
        public double value(int by) {
            double bdcy = by * s.yMultiplier;
            double sfy = bdcy / s.yFactor;
            double yStep = s.yMultiplier * s.smearScaleMultiplier;
            double ysf = yStep / s.yFactor;
            double tSum = 0.0, pSum = 0.0, tmSum = 0.0;
            double f = 1.0;
            for (int i = 0; i < 8; i++) {
                // Dividing by f, which halves each octave, weights octave i by 2^i.
                if (s.mainPerm[i] != null) tmSum += octaveY(s.mainPerm[i], s.mainYo[i], FusedNoise.wrap(sfy * f), ysf * f, sfy * f, i, mA, mB, mZ, mfx, mfxm, mfz, mfzm, msx, msz, mTy, mT, mMiss) / f;
                f /= 2.0;
            }
            double v = (tmSum / 10.0 + 1.0) / 2.0;
            boolean skipMin = v >= 1.0;
            boolean skipMax = v <= 0.0;
            f = 1.0;
            for (int i = 0; i < 16; i++) {
                double wy = FusedNoise.wrap(bdcy * f);
                double ys = yStep * f;
                double yr = bdcy * f;
                if (!skipMin && s.minPerm[i] != null) tSum += octaveY(s.minPerm[i], s.minYo[i], wy, ys, yr, i, nA, nB, nZ, nfx, nfxm, nfz, nfzm, nsx, nsz, nTy, nT, nMiss) / f;
                if (!skipMax && s.maxPerm[i] != null) pSum += octaveY(s.maxPerm[i], s.maxYo[i], wy, ys, yr, i, xA, xB, xZ, xfx, xfxm, xfz, xfzm, xsx, xsz, xTy, xT, xMiss) / f;
                f /= 2.0;
            }
            double a = tSum / 512.0, b = pSum / 512.0;
            // Outside [0, 1] the value is clamped to one limit; the skipped limit's sum is never
            // read in those branches.
            double r = v < 0.0 ? a : (v > 1.0 ? b : a + v * (b - a));
            return r / 128.0;
        }
    }

    /**
     * Follows the same sums, skips and blend as Column.value, but samples each octave with a
     * single FusedNoise.noiseY call and keeps nothing between calls.
     */
    public double compute(int bx, int by, int bz) {
        double bdcx = bx * xzMultiplier;
        double bdcy = by * yMultiplier;
        double bdcz = bz * xzMultiplier;
        double sfx = bdcx / xzFactor;
        double sfy = bdcy / yFactor;
        double sfz = bdcz / xzFactor;
        double yStep = yMultiplier * smearScaleMultiplier;
        double ysf = yStep / yFactor;
        double tSum = 0.0, pSum = 0.0, tmSum = 0.0;
        double f = 1.0;
        for (int i = 0; i < 8; i++) {
            int[] perm = mainPerm[i];
            if (perm != null) {
                double v = FusedNoise.noiseY(perm, mainXo[i], mainYo[i], mainZo[i], FusedNoise.wrap(sfx * f), FusedNoise.wrap(sfy * f), FusedNoise.wrap(sfz * f), ysf * f, sfy * f);
                tmSum += v / f;
            }
            f /= 2.0;
        }
        double v = (tmSum / 10.0 + 1.0) / 2.0;
        boolean skipMin = v >= 1.0;
        boolean skipMax = v <= 0.0;
        f = 1.0;
        for (int i = 0; i < 16; i++) {
            double wx = FusedNoise.wrap(bdcx * f);
            double wy = FusedNoise.wrap(bdcy * f);
            double wz = FusedNoise.wrap(bdcz * f);
            double ys = yStep * f;
            double yr = bdcy * f;
            if (!skipMin) {
                int[] perm = minPerm[i];
                if (perm != null) tSum += FusedNoise.noiseY(perm, minXo[i], minYo[i], minZo[i], wx, wy, wz, ys, yr) / f;
            }
            if (!skipMax) {
                int[] perm = maxPerm[i];
                if (perm != null) pSum += FusedNoise.noiseY(perm, maxXo[i], maxYo[i], maxZo[i], wx, wy, wz, ys, yr) / f;
            }
            f /= 2.0;
        }
        double a = tSum / 512.0, b = pSum / 512.0;
        double r = v < 0.0 ? a : (v > 1.0 ? b : a + v * (b - a));
        return r / 128.0;
    }
}
