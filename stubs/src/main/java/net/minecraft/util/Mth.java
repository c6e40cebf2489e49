// Stand-in for Minecraft's Mth (math helpers): only the members this project calls.
package net.minecraft.util;

import net.minecraft.core.Vec3i;

public final class Mth {
    public static final float PI = (float) Math.PI;

    private Mth() {}

    /**
     * Minecraft's Mth.sin and Mth.cos read a 65536-entry sine table, so their results are rounded
     * to that table's steps. This stub returns the exact Math.sin and Math.cos narrowed to float,
     * so results can differ slightly in the low bits.
     */
    public static float sin(double v) { return (float) Math.sin(v); }

    public static float cos(double v) { return (float) Math.cos(v); }

    public static int floor(float v) { return (int) Math.floor(v); }

    public static int floor(double v) { return (int) Math.floor(v); }

    public static int ceil(float v) { return (int) Math.ceil(v); }

    public static int ceil(double v) { return (int) Math.ceil(v); }

    /** Bilinear interpolation between the four corner values. */
    public static double lerp2(double dx, double dy, double v00, double v10, double v01, double v11) {
        return lerp(dy, lerp(dx, v00, v10), lerp(dx, v01, v11));
    }

    public static int abs(int v) { return Math.abs(v); }

    public static float abs(float v) { return Math.abs(v); }

    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    public static long clamp(long v, long min, long max) { return Math.min(Math.max(v, min), max); }

    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static int square(int v) { return v * v; }

    public static long square(long v) { return v * v; }

    public static float square(float v) { return v * v; }

    public static double square(double v) { return v * v; }

    public static float lerp(float t, float a, float b) { return a + t * (b - a); }

    public static double lerp(double t, double a, double b) { return a + t * (b - a); }

    public static double inverseLerp(double v, double a, double b) { return (v - a) / (b - a); }

    /** Maps {@code v} from [fromMin, fromMax] onto [toMin, toMax], linearly and without clamping. */
    public static double map(double v, double fromMin, double fromMax, double toMin, double toMax) {
        return lerp(inverseLerp(v, fromMin, fromMax), toMin, toMax);
    }

    /** Like {@link #map}, with the fraction clamped to [0, 1]. */
    public static double clampedMap(double v, double fromMin, double fromMax, double toMin, double toMax) {
        return clampedLerp(toMin, toMax, inverseLerp(v, fromMin, fromMax));
    }

    public static double clampedLerp(double a, double b, double t) {
        return t < 0.0 ? a : t > 1.0 ? b : lerp(t, a, b);
    }

    public static double invSqrt(double v) { return 1.0 / Math.sqrt(v); }

    public static float invSqrt(float v) { return (float) (1.0 / Math.sqrt(v)); }

    private static int smallestEncompassingPowerOfTwo(int v) {
        return v <= 1 ? 1 : Integer.highestOneBit(v - 1) << 1;
    }

    /** The base-2 logarithm of {@code v}, rounded up. */
    public static int ceillog2(int v) { return 31 - Integer.numberOfLeadingZeros(smallestEncompassingPowerOfTwo(v)); }

    public static float randomBetween(RandomSource random, float min, float max) {
        return random.nextFloat() * (max - min) + min;
    }

    /** The game's per-position hash of (x, y, z). */
    public static long getSeed(int x, int y, int z) {
        long l = (long) (x * 3129871) ^ (long) z * 116129781L ^ (long) y;
        l = l * l * 42317861L + l * 11L;
        return l >> 16;
    }

    public static long getSeed(Vec3i pos) { return getSeed(pos.getX(), pos.getY(), pos.getZ()); }
}
