package dev.milemex.generatoraccelerator2.noise;

/**
 * Minecraft's improved-Perlin lattice (ImprovedNoise, PerlinNoise.wrap, Mth.floor/smoothstep/lerp3)
 * over an expanded permutation table, bit for bit: every sum and product is taken in the game's
 * order. The column helpers split a sample into the y-independent corner terms ({@link #terms})
 * and the y part ({@link #cornersTerms}); 24 doubles per octave hold the terms, 3 per corner.
 */
public final class FusedNoise {

    /**
     * How column samplers use their term cache: 2 never touches it, 0 stores on a miss and then
     * computes cold on every further consecutive miss, any other value stores on every miss.
     * Set by {@code -Dgeneratoraccelerator2.noise.termCache}.
     */
    public static final int TERM_CACHE = Integer.getInteger("generatoraccelerator2.noise.termCache", 1);

    /** SimplexNoise.GRADIENT, the 16 gradient directions, split by axis. */
    private static final double[] GX = {1, -1, 1, -1, 1, -1, 1, -1, 0, 0, 0, 0, 1, 0, -1, 0};
    private static final double[] GY = {1, 1, -1, -1, 0, 0, 0, 0, 1, -1, 1, -1, 1, -1, 1, -1};
    private static final double[] GZ = {0, 0, 0, 0, 1, 1, -1, -1, 1, 1, -1, -1, 0, 1, 0, -1};

    /**
     * 2^25: wrap keeps a coordinate within half of this of zero.
     */
    private static final double ROUND_OFF = 3.3554432E7;
    /** The game adds {@code (double) 1.0E-7F} before flooring the smeared y. */
    private static final double SHIFT_UP_EPSILON = 1.0E-7F;

    private FusedNoise() {}

    /**
     * {@code perm[i] = p[i & 255] & 255} over 512 entries, so {@code perm[A + Y]} and
     * {@code perm[AA + Z + 1]} need no mask for lattice indices already masked to 0..255.
     */
    public static int[] expand(byte[] p) {
        int[] perm = new int[512];
        for (int i = 0; i < 512; i++) {
            perm[i] = p[i & 255] & 255;
        }
        return perm;
    }

    /** PerlinNoise.wrap. */
    public static double wrap(double v) {
        // Example: 2^24 gives floor(0.5 + 0.5) = 1 and wraps to -2^24, while values just below
        // 2^24 stay as they are.
        return v - (double) lfloor(v / ROUND_OFF + 0.5D) * ROUND_OFF;
    }

    /** Mth.floor. */
    public static int floor(double v) {
        // The cast truncates toward zero, so negatives with a fraction step down one: -1.5 casts
        // to -1, then gives -2.
        int i = (int) v;
        return v < (double) i ? i - 1 : i;
    }

    private static long lfloor(double v) {
        // Same rule as floor, in long so the quotient is never clamped to int range.
        long l = (long) v;
        return v < (double) l ? l - 1L : l;
    }

    /** Mth.smoothstep. */
    public static double smooth(double t) {
        return t * t * t * (t * (t * 6.0D - 15.0D) + 10.0D);
    }

    private static double lerp(double t, double a, double b) {
        // Keep the form a + t * (b - a); another rounding order would break bit equality.
        return a + t * (b - a);
    }

    private static double dot(int hash, double x, double y, double z) {
        int g = hash & 15;
        return GX[g] * x + GY[g] * y + GZ[g] * z;
    }

    /** ImprovedNoise.noise(x, y, z): x/y/z are already wrapped and scaled. */
    public static double noise(int[] perm, double xo, double yo, double zo, double x, double y, double z) {
        return noiseY(perm, xo, yo, zo, x, y, z, 0.0D, 0.0D);
    }

    /** ImprovedNoise.noise(x, y, z, yScale, yMax): with yScale not 0 the y fraction is smeared. */
    public static double noiseY(int[] perm, double xo, double yo, double zo, double x, double y, double z,
                                double yScale, double yMax) {
        double dx = x + xo;
        double dy = y + yo;
        double dz = z + zo;
        int ix = floor(dx);
        int iy = floor(dy);
        int iz = floor(dz);
        double fx = dx - (double) ix;
        double fy = dy - (double) iy;
        double fz = dz - (double) iz;
        double r;
        if (yScale != 0.0D) {
            // yMax clamps the smeared fraction only when 0 <= yMax < fy; a negative yMax turns the
            // clamp off.
            double a = yMax >= 0.0D && yMax < fy ? yMax : fy;
            // Example: fy = 0.7, yMax = 0.3, yScale = 0.25 gives floor(1.2 + eps) * 0.25 = 0.25,
            // so the gradients see 0.45 while the smoothstep still uses 0.7.
            r = (double) floor(a / yScale + SHIFT_UP_EPSILON) * yScale;
        } else {
            r = 0.0D;
        }
        // Only x is masked here; cornersColumn masks y, and z is passed already masked.
        int X = ix & 255;
        return cornersColumn(perm, perm[X], perm[X + 1], iz & 255, fx, fx - 1.0D, fz, fz - 1.0D,
            smooth(fx), smooth(fz), iy, fy - r, fy);
    }

    /**
     * One sample from the x/z part of a column: {@code A = perm[ix & 255]}, {@code B = perm[(ix & 255) + 1]},
     * {@code Z = iz & 255}, the x/z fractions and their smoothsteps; {@code iy} unmasked,
     * {@code yGrad} the y offset of the gradients and {@code ySmooth} the y fraction that is smoothed.
     */
    public static double cornersColumn(int[] perm, int A, int B, int Z, double fx, double fxm, double fz, double fzm,
                                       double sx, double sz, int iy, double yGrad, double ySmooth) {
        int Y = iy & 255;
        // Each index stays within 0..511 since both parts are at most 255, as expand provides.
        int AA = perm[A + Y];
        int AB = perm[A + Y + 1];
        int BA = perm[B + Y];
        int BB = perm[B + Y + 1];
        double yGradM = yGrad - 1.0D;
        // Corners d0..d7 are the (x, y, z) offsets 000, 100, 010, 110, 001, 101, 011, 111, the
        // pairing lerp3 expects.
        double d0 = dot(perm[AA + Z], fx, yGrad, fz);
        double d1 = dot(perm[BA + Z], fxm, yGrad, fz);
        double d2 = dot(perm[AB + Z], fx, yGradM, fz);
        double d3 = dot(perm[BB + Z], fxm, yGradM, fz);
        double d4 = dot(perm[AA + Z + 1], fx, yGrad, fzm);
        double d5 = dot(perm[BA + Z + 1], fxm, yGrad, fzm);
        double d6 = dot(perm[AB + Z + 1], fx, yGradM, fzm);
        double d7 = dot(perm[BB + Z + 1], fxm, yGradM, fzm);
        return lerp3(sx, smooth(ySmooth), sz, d0, d1, d2, d3, d4, d5, d6, d7);
    }

    /**
     * Stores the y-independent part of the eight corners of lattice row {@code iy} at
     * {@code terms[off .. off + 23]}: per corner {@code gx * dx}, {@code gy}, {@code gz * dz}.
     */
    public static void terms(int[] perm, int A, int B, int Z, int iy, double fx, double fxm, double fz, double fzm,
                             double[] terms, int off) {
        int Y = iy & 255;
        int AA = perm[A + Y];
        int AB = perm[A + Y + 1];
        int BA = perm[B + Y];
        int BB = perm[B + Y + 1];
        term(perm[AA + Z], fx, fz, terms, off);
        term(perm[BA + Z], fxm, fz, terms, off + 3);
        term(perm[AB + Z], fx, fz, terms, off + 6);
        term(perm[BB + Z], fxm, fz, terms, off + 9);
        term(perm[AA + Z + 1], fx, fzm, terms, off + 12);
        term(perm[BA + Z + 1], fxm, fzm, terms, off + 15);
        term(perm[AB + Z + 1], fx, fzm, terms, off + 18);
        term(perm[BB + Z + 1], fxm, fzm, terms, off + 21);
    }

    private static void term(int hash, double dx, double dz, double[] terms, int o) {
        int g = hash & 15;
        terms[o] = GX[g] * dx;
        // gy is kept alone because the y offset changes per sample while gx * dx and gz * dz do
        // not.
        terms[o + 1] = GY[g];
        terms[o + 2] = GZ[g] * dz;
    }

    /** Finishes a sample from the terms of {@link #terms}, in the same order as {@link #cornersColumn}. */
    public static double cornersTerms(double[] terms, int off, double sx, double sz, double yGrad, double ySmooth) {
        double yGradM = yGrad - 1.0D;
        // Same sum order as dot, (gx * dx + gy * y) + gz * dz, so the result equals cornersColumn
        // bit for bit.
        double d0 = terms[off] + terms[off + 1] * yGrad + terms[off + 2];
        double d1 = terms[off + 3] + terms[off + 4] * yGrad + terms[off + 5];
        double d2 = terms[off + 6] + terms[off + 7] * yGradM + terms[off + 8];
        double d3 = terms[off + 9] + terms[off + 10] * yGradM + terms[off + 11];
        double d4 = terms[off + 12] + terms[off + 13] * yGrad + terms[off + 14];
        double d5 = terms[off + 15] + terms[off + 16] * yGrad + terms[off + 17];
        double d6 = terms[off + 18] + terms[off + 19] * yGradM + terms[off + 20];
        double d7 = terms[off + 21] + terms[off + 22] * yGradM + terms[off + 23];
        return lerp3(sx, smooth(ySmooth), sz, d0, d1, d2, d3, d4, d5, d6, d7);
    }

    /** Mth.lerp3: x first, then y, then z. */
    private static double lerp3(double tx, double ty, double tz, double d0, double d1, double d2, double d3,
                                double d4, double d5, double d6, double d7) {
        return lerp(tz, lerp(ty, lerp(tx, d0, d1), lerp(tx, d2, d3)), lerp(ty, lerp(tx, d4, d5), lerp(tx, d6, d7)));
    }
}
