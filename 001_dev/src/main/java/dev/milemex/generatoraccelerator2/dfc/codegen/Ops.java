package dev.milemex.generatoraccelerator2.dfc.codegen;

import dev.milemex.generatoraccelerator2.dfc.program.Interpreter;

import java.util.Arrays;

/** Static helpers called from generated code. */
public final class Ops {

    public static final String INTERNAL = "dev/milemex/generatoraccelerator2/dfc/codegen/Ops";

    private Ops() {}

    /** Sets the first {@code count} slots to NaN. */
    public static void reset(double[] s, int count) {
        // NaN marks a slot as not yet computed. cellLerp tests for it with s[f] != s[f].
        Arrays.fill(s, 0, count, Double.NaN);
    }

    /** Sets slots {@code [from, to)} to NaN. */
    public static void resetRange(double[] s, int from, int to) {
        Arrays.fill(s, from, to, Double.NaN);
    }

    public static double clamp(double value, double min, double max) {
        // A NaN value fails both comparisons. Math.min then returns NaN, so NaN passes through.
        return value < min ? min : Math.min(value, max);
    }

    public static double clampedMap(double v, double a, double b, double from, double to) {
        return Interpreter.clampedMap(v, a, b, from, to);
    }

    public static double abs(double v) { return Math.abs(v); }
    public static double square(double v) { return v * v; }
    public static double cube(double v) { return v * v * v; }
    /**
     * Keeps positives and halves negatives, so -4 gives -2 and 4 gives 4.
     */
    public static double halfNegative(double v) { return v > 0.0D ? v : v * 0.5D; }
    public static double quarterNegative(double v) { return v > 0.0D ? v : v * 0.25D; }
    /**
     * 0 gives infinity, signed by the zero's sign, and no exception is thrown.
     */
    public static double invert(double v) { return 1.0D / v; }
    /** x/2 - x^3/24 of {@code v} clamped to [-1, 1]. */
    public static double squeeze(double v) {
        double x = clamp(v, -1.0D, 1.0D);
        // For example, x = 1 gives 0.5 - 1/24, about 0.4583. Inputs beyond ±1 give the same value
        // as ±1.
        return x / 2.0D - x * x * x / 24.0D;
    }

    /** Trilinear interpolation: lerps in x, then y, then z. */
    public static double lerp3(double t1, double t2, double t3,
                               double a11, double a12, double a21, double a22,
                               double b11, double b12, double b21, double b22) {
        return lerp(t3, lerp2(t1, t2, a11, a12, a21, a22), lerp2(t1, t2, b11, b12, b21, b22));
    }

    /** lerp3 with the two xy-lerped faces cached in {@code s[f]} and {@code s[f + 1]}; a NaN in
     *  {@code s[f]} means they are not computed yet. {@code corners[c..c+7]} are the lerp3 corners. */
    public static double cellLerp(double[] s, int f, double[] corners, int c, double t1, double t2, double t3) {
        double a;
        double b;
        // True only for NaN. Both faces are filled together, so s[f + 1] is valid whenever s[f]
        // is.
        if (s[f] != s[f]) {
            a = lerp2(t1, t2, corners[c], corners[c + 1], corners[c + 2], corners[c + 3]);
            b = lerp2(t1, t2, corners[c + 4], corners[c + 5], corners[c + 6], corners[c + 7]);
            s[f] = a;
            s[f + 1] = b;
        } else {
            a = s[f];
            b = s[f + 1];
        }
        return lerp(t3, a, b);
    }

    public static double lerp2(double t1, double t2, double a1, double a2, double b1, double b2) {
        return lerp(t2, lerp(t1, a1, a2), lerp(t1, b1, b2));
    }

    public static double lerp(double t, double a, double b) {
        // For t = 0.25, a = 2, b = 6 this gives 3. t is not clamped, so values outside [0, 1]
        // extrapolate.
        return a + t * (b - a);
    }

    public static double rarity3D(double v) { return Interpreter.rarity3D(v); }
    public static double rarity2D(double v) { return Interpreter.rarity2D(v); }
}
