package dev.milemex.generatoraccelerator2.dfc.analysis;

import dev.milemex.generatoraccelerator2.dfc.ir.NoiseSpec;
import dev.milemex.generatoraccelerator2.noise.FusedNoise;

import java.util.concurrent.atomic.LongAdder;

/**
 * Interval bounds for a two-octave-set normal noise over a query box. Each perlin octave is bounded by interval arithmetic
 * over the lattice cells the (slightly widened) box touches, or by {@code [-2, 2]} when the box spans more than two cells
 * on some axis. The sums carry relative and absolute float slack.
 */
public final class NoiseBounds {
    /**
     * Coordinates at or past this magnitude, after input scaling, make the bounds undefined.
     */
    private static final double LIMIT = 1.5e7;
    /** padding added to each narrow octave's field interval to absorb rounding. */
    private static final double OCTAVE_EPS = 1.4551915228366852e-11;
    private static final double REL = 9.094947017729282e-13, ABS = 8.881784197001252e-16;
    private static final double[] GX = {1, -1, 1, -1, 1, -1, 1, -1, 0, 0, 0, 0, 1, 0, -1, 0};
    private static final double[] GY = {1, 1, -1, -1, 0, 0, 0, 0, 1, -1, 1, -1, 1, -1, 1, -1};
    private static final double[] GZ = {0, 0, 0, 0, 1, 1, -1, -1, 1, 1, -1, -1, 0, 1, 0, -1};
    /** counters: octaves bounded, and octaves whose box spanned too many cells and fell back to {@code [-2, 2]}. */
    public static final LongAdder OCTAVES = new LongAdder(),
            OCTAVES_WIDE = new LongAdder();

    /** Written by {@link #normal}: {@code [lo, hi]} (plus float slack) bounding the normal noise over the box. */
    public double lo, hi;

    /** Returns false (bounds undefined) past the perlin domain. */
    public boolean normal(NoiseSpec spec, double xlo, double xhi, double ylo, double yhi, double zlo, double zhi) {
        // tlo and thi are shared scratch fields, so the first result has to be copied out before
        // the second perlin call overwrites it.
        if (!perlin(spec.first, xlo, xhi, ylo, yhi, zlo, zhi))
            return false;
        double a = tlo, b = thi;
        final double f = NoiseSpec.INPUT_FACTOR; // input factor of the second perlin
        if (!perlin(spec.second, xlo * f, xhi * f, ylo * f, yhi * f, zlo * f, zhi * f))
            return false;
        a += tlo;
        b += thi;
        // A negative value factor swaps the ends, so min and max restore the order, and slack
        // grows with magnitude: for l = -1 and h = 1 the widening is 2 * REL + ABS.
        double vf = spec.valueFactor, p = a * vf, q = b * vf;
        double l = Math.min(p, q), h = Math.max(p, q), w = REL * (Math.abs(l) + Math.abs(h)) + ABS;
        lo = l - w;
        hi = h + w;
        return true;
    }

    /**
     * Scratch results left by perlin, cell, dot and lerp; they make an instance unsafe to share
     * between threads.
     */
    private double tlo, thi;

    private boolean perlin(NoiseSpec.Perlin p, double xlo, double xhi, double ylo, double yhi, double zlo, double zhi) {
        double lo = 0, hi = 0;
        for (int i = 0; i < p.count; i++) {
            double f = p.inputFactor[i];
            double ax = Math.min(xlo * f, xhi * f), bx = Math.max(xlo * f, xhi * f);
            double ay = Math.min(ylo * f, yhi * f), by = Math.max(ylo * f, yhi * f);
            double az = Math.min(zlo * f, zhi * f), bz = Math.max(zlo * f, zhi * f);
            // outside the supported coordinate range (NaN included)
            if (!(ax > -LIMIT && bx < LIMIT && ay > -LIMIT && by < LIMIT && az > -LIMIT && bz < LIMIT))
                return false;
            // widened by 2 ulps on each side
            double dxlo = Math.nextDown(Math.nextDown(ax + p.xo[i])), dxhi = Math.nextUp(Math.nextUp(bx + p.xo[i]));
            double dylo = Math.nextDown(Math.nextDown(ay + p.yo[i])), dyhi = Math.nextUp(Math.nextUp(by + p.yo[i]));
            double dzlo = Math.nextDown(Math.nextDown(az + p.zo[i])), dzhi = Math.nextUp(Math.nextUp(bz + p.zo[i]));
            int ix0 = FusedNoise.floor(dxlo), ix1 = FusedNoise.floor(dxhi);
            int iy0 = FusedNoise.floor(dylo), iy1 = FusedNoise.floor(dyhi);
            int iz0 = FusedNoise.floor(dzlo), iz1 = FusedNoise.floor(dzhi);
            double olo, ohi; // this octave's field interval over the widened box
            // With more than two lattice cells on any axis, bounding every cell would cost too
            // much, so the bound falls back to the generic field range.
            if (ix1 - ix0 > 1 || iy1 - iy0 > 1 || iz1 - iz0 > 1) {
                olo = -2;
                ohi = 2; // box spans more than two cells on some axis: use the generic bound
                OCTAVES_WIDE.increment();
            } else {
                olo = Double.POSITIVE_INFINITY;
                ohi = Double.NEGATIVE_INFINITY;
                int[] perm = p.perm[i];
                for (int ix = ix0; ix <= ix1; ix++) {
                    // Only the end cells are clipped to the box's fraction; interior cells cover
                    // the full 0 to 1 range.
                    double fx0 = ix == ix0 ? Math.max(0, dxlo - ix) : 0, fx1 = ix == ix1 ? Math.min(1, dxhi - ix) : 1;
                    for (int iy = iy0; iy <= iy1; iy++) {
                        double fy0 = iy == iy0 ? Math.max(0, dylo - iy) : 0, fy1 = iy == iy1 ? Math.min(1, dyhi - iy) : 1;
                        for (int iz = iz0; iz <= iz1; iz++) {
                            double fz0 = iz == iz0 ? Math.max(0, dzlo - iz) : 0,
                                    fz1 = iz == iz1 ? Math.min(1, dzhi - iz) : 1;
                            cell(perm, ix, iy, iz, fx0, fx1, fy0, fy1, fz0, fz1);
                            olo = Math.min(olo, tlo);
                            ohi = Math.max(ohi, thi);
                        }
                    }
                }
                // small padding for rounding in the sampled values
                olo -= OCTAVE_EPS;
                ohi += OCTAVE_EPS;
            }
            OCTAVES.increment();
            double amp = p.amp[i], vf = p.valueFactor[i];
            // Amplitude and value factor can be negative, so each product is re-sorted before it
            // is added to the running sum.
            double s1 = amp * olo, s2 = amp * ohi;
            double slo = Math.min(s1, s2), shi = Math.max(s1, s2);
            double t1 = slo * vf, t2 = shi * vf;
            lo += Math.min(t1, t2);
            hi += Math.max(t1, t2);
        }
        tlo = lo;
        thi = hi;
        return true;
    }

    /**
     * Interval perlin value over the sub-box {@code [fx0, fx1] × [fy0, fy1] × [fz0, fz1]} of one lattice cell, mirroring
     * {@link FusedNoise}'s helpers in interval arithmetic. The result is left in {@code tlo}/{@code thi}.
     */
    private void cell(int[] p, int ix, int iy, int iz, double fx0, double fx1,
            double fy0, double fy1, double fz0, double fz1) {
        // The 0xff mask wraps lattice indices into the permutation table, so the table must have
        // more than 256 entries for the +1 lookups.
        int X = ix & 0xff, Y = iy & 0xff, Z = iz & 0xff;
        int A = p[X], B = p[X + 1], AA = p[A + Y], AB = p[A + Y + 1], BA = p[B + Y], BB = p[B + Y + 1];
        // Offsets to the far corner along each axis, fraction minus one, the same as in the point
        // evaluation.
        double gx0 = fx0 - 1, gx1 = fx1 - 1, gy0 = fy0 - 1, gy1 = fy1 - 1, gz0 = fz0 - 1, gz1 = fz1 - 1;
        // The eight corner gradients are taken in the order 000, 100, 010, 110, 001, 101, 011,
        // 111, which is the pairing the lerps below rely on.
        dot(p[AA + Z], fx0, fx1, fy0, fy1, fz0, fz1);
        double d0l = tlo, d0h = thi;
        dot(p[BA + Z], gx0, gx1, fy0, fy1, fz0, fz1);
        double d1l = tlo, d1h = thi;
        dot(p[AB + Z], fx0, fx1, gy0, gy1, fz0, fz1);
        double d2l = tlo, d2h = thi;
        dot(p[BB + Z], gx0, gx1, gy0, gy1, fz0, fz1);
        double d3l = tlo, d3h = thi;
        dot(p[AA + Z + 1], fx0, fx1, fy0, fy1, gz0, gz1);
        double d4l = tlo, d4h = thi;
        dot(p[BA + Z + 1], gx0, gx1, fy0, fy1, gz0, gz1);
        double d5l = tlo, d5h = thi;
        dot(p[AB + Z + 1], fx0, fx1, gy0, gy1, gz0, gz1);
        double d6l = tlo, d6h = thi;
        dot(p[BB + Z + 1], gx0, gx1, gy0, gy1, gz0, gz1);
        double d7l = tlo, d7h = thi;

        // smooth is applied only at the ends of each range, which gives correct bounds only while
        // it is monotonic on 0 to 1.
        double sx0 = FusedNoise.smooth(fx0), sx1 = FusedNoise.smooth(fx1);
        double sy0 = FusedNoise.smooth(fy0), sy1 = FusedNoise.smooth(fy1);
        double sz0 = FusedNoise.smooth(fz0), sz1 = FusedNoise.smooth(fz1);
        lerp(sx0, sx1, d0l, d0h, d1l, d1h);
        double l0l = tlo, l0h = thi;
        lerp(sx0, sx1, d2l, d2h, d3l, d3h);
        double l1l = tlo, l1h = thi;
        lerp(sx0, sx1, d4l, d4h, d5l, d5h);
        double l2l = tlo, l2h = thi;
        lerp(sx0, sx1, d6l, d6h, d7l, d7h);
        double l3l = tlo, l3h = thi;
        lerp(sy0, sy1, l0l, l0h, l1l, l1h);
        double m0l = tlo, m0h = thi;
        lerp(sy0, sy1, l2l, l2h, l3l, l3h);
        double m1l = tlo, m1h = thi;
        lerp(sz0, sz1, m0l, m0h, m1l, m1h);
    }

    private void dot(int h, double x0, double x1, double y0, double y1, double z0, double z1) {
        // The low four bits select one of 16 gradients; the last four repeat earlier directions.
        int g = h & 15;
        double gx = GX[g], gy = GY[g], gz = GZ[g], lo = 0, hi = 0;
        if (gx >= 0) {
            lo += gx * x0;
            hi += gx * x1;
        } else {
            lo += gx * x1;
            hi += gx * x0;
        } // endpoints chosen by the gradient component's sign
        if (gy >= 0) {
            lo += gy * y0;
            hi += gy * y1;
        } else {
            lo += gy * y1;
            hi += gy * y0;
        }
        if (gz >= 0) {
            lo += gz * z0;
            hi += gz * z1;
        } else {
            lo += gz * z1;
            hi += gz * z0;
        }
        tlo = lo;
        thi = hi;
    }

    /** lerp over interval-valued weight and corners: min/max over the eight endpoint combinations. */
    private void lerp(double t0, double t1, double a0, double a1, double b0, double b1) {
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
        for (int c = 0; c < 8; c++) {
            double t = (c & 1) == 0 ? t0 : t1, a = (c & 2) == 0 ? a0 : a1, b = (c & 4) == 0 ? b0 : b1;
            // Because a + t(b - a) is linear in each of t, a and b separately, the extremes lie at
            // the corners of the box, so eight evaluations suffice.
            double v = a + t * (b - a);
            lo = Math.min(lo, v);
            hi = Math.max(hi, v);
        }
        tlo = lo;
        thi = hi;
    }
}
