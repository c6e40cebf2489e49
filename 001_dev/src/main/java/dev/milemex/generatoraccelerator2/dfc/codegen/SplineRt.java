package dev.milemex.generatoraccelerator2.dfc.codegen;

import dev.milemex.generatoraccelerator2.dfc.program.Interpreter;

/** Runtime form of a spline; reads its coordinate from the caller's scratch array. */
public final class SplineRt {

    public static final String INTERNAL = "dev/milemex/generatoraccelerator2/dfc/codegen/SplineRt";

    /**
     * A constant spline uses only value. Every array field is null and both slots are -1.
     */
    private final boolean constant;
    private final float value;

    private final int coordinateSlot;
    private final float[] locations;
    private final SplineRt[] values;
    private final float[] derivatives;
    /** Scratch slot holding the last found interval, or -1 to always search. */
    private final int hintSlot;

    private SplineRt(float value) {
        this.constant = true;
        this.value = value;
        this.coordinateSlot = -1;
        this.locations = null;
        this.values = null;
        this.derivatives = null;
        this.hintSlot = -1;
    }

    private SplineRt(int slot, float[] locations, SplineRt[] values, float[] derivatives, int hintSlot) {
        this.constant = false;
        this.value = 0f;
        this.coordinateSlot = slot;
        this.locations = locations;
        this.values = values;
        this.derivatives = derivatives;
        this.hintSlot = hintSlot;
    }

    public static SplineRt constant(float value) {
        return new SplineRt(value);
    }

    /** A multipoint spline without an interval hint. */
    public static SplineRt multipoint(int coordinateSlot, float[] locations, SplineRt[] values, float[] derivatives) {
        return new SplineRt(coordinateSlot, locations, values, derivatives, -1);
    }

    /** A multipoint spline; a {@code hintSlot >= 0} needs {@link #hintable} locations. */
    public static SplineRt multipoint(
        int coordinateSlot, float[] locations, SplineRt[] values, float[] derivatives, int hintSlot
    ) {
        if (hintSlot >= 0 && !hintable(locations)) {
            throw new IllegalArgumentException("interval hints need ascending locations");
        }
        return new SplineRt(coordinateSlot, locations, values, derivatives, hintSlot);
    }

    /** Whether the locations are non-empty, start with a non-NaN value and are ascending. */
    public static boolean hintable(float[] locations) {
        // An empty array has no interval. A leading NaN fails every comparison, so it is rejected
        // up front.
        if (locations.length == 0 || locations[0] != locations[0]) return false;
        for (int i = 0; i + 1 < locations.length; i++) {
            // Negated <= so that a NaN anywhere also fails. Equal neighbours are allowed.
            if (!(locations[i] <= locations[i + 1])) return false;
        }
        return true;
    }

    public float apply(double[] doubles) {
        if (constant) {
            return value;
        }

        // The coordinate is narrowed to float. Intervals and interpolation run in float precision.
        float f = (float)doubles[coordinateSlot];
        // A fitting hint skips the interval search.
        int i = hintSlot >= 0 ? interval(doubles, f) : Interpreter.findIntervalStart(locations, f);
        int j = locations.length - 1;
        // -1 means f lies below the first location, so the curve extends linearly from the first
        // point's value and slope.
        if (i < 0) {
            return Interpreter.linearExtend(f, locations, values[0].apply(doubles), derivatives, 0);
        }

        // Beyond the last location, the curve extends from the last point.
        if (i == j) {
            return Interpreter.linearExtend(f, locations, values[j].apply(doubles), derivatives, j);
        }

        float f1 = locations[i];
        float f2 = locations[i + 1];
        float f3 = (f - f1) / (f2 - f1);
        float f4 = derivatives[i];
        float f5 = derivatives[i + 1];
        float f6 = values[i].apply(doubles);
        float f7 = values[i + 1].apply(doubles);
        // Hermite form. For example, f3 = 0.5 gives lerp(f6, f7) + 0.25 × the average of f8 and
        // f9.
        float f8 = f4 * (f2 - f1) - (f7 - f6);
        float f9 = -f5 * (f2 - f1) + (f7 - f6);
        return Interpreter.lerp(f3, f6, f7) + f3 * (1.0f - f3) * Interpreter.lerp(f3, f8, f9);
    }

    /** Returns the interval of {@code f}, trying the hint in {@code doubles[hintSlot]} first and
     *  storing the searched interval there when the hint does not fit. */
    private int interval(double[] doubles, float f) {
        float[] loc = locations;
        final int last = loc.length - 1;
        // The slot holds a double written by this method. A NaN casts to 0 and is then checked
        // like any other hint.
        int h = (int)doubles[hintSlot];
        // The hint is used only when it is in [-1, last] and f lies in its interval.
        if (h >= -1 && h <= last
            && (h < 0 ? f < loc[0] : loc[h] <= f)
            && (h == last || f < loc[h + 1])) {
            return h;
        }
        int i = Interpreter.findIntervalStart(loc, f);
        // The searched result is stored even when it is -1, so the next call can reuse the
        // below-range interval.
        doubles[hintSlot] = i;
        return i;
    }
}
