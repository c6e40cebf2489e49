// Stand-in for Minecraft's CubicSpline: a constant or a piecewise cubic over a coordinate, evaluated at a context.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

public interface CubicSpline<C, I extends ToFloatFunction<C>> extends ToFloatFunction<C> {
    CubicSpline<C, I> mapAll(CoordinateVisitor<I> visitor);

    interface CoordinateVisitor<I> {
        I visit(I coordinate);
    }

    record Constant<C, I extends ToFloatFunction<C>>(float value) implements CubicSpline<C, I> {
        @Override
        public float apply(C context) {
            return value;
        }

        @Override
        public float minValue() {
            return value;
        }

        @Override
        public float maxValue() {
            return value;
        }

        @Override
        public CubicSpline<C, I> mapAll(CoordinateVisitor<I> visitor) {
            return this;
        }
    }

    record Multipoint<C, I extends ToFloatFunction<C>>(I coordinate, float[] locations, List<CubicSpline<C, I>> values,
                                                        float[] derivatives, float minValue, float maxValue)
            implements CubicSpline<C, I> {
        /** A spline through the points, its range spanning the values' ranges. */
        public static <C, I extends ToFloatFunction<C>> Multipoint<C, I> create(I coordinate, float[] locations,
                                                                                 List<CubicSpline<C, I>> values, float[] derivatives) {
            // Minecraft's create checks that locations, values and derivatives have equal lengths,
            // and it widens the range to cover extrapolation past the end points and the overshoot
            // of each cubic piece. This stub does neither: it takes the range as just the lowest
            // minimum and highest maximum of the values, so minValue and maxValue can be narrower
            // than what apply returns.
            float min = Float.POSITIVE_INFINITY;
            float max = Float.NEGATIVE_INFINITY;
            for (CubicSpline<C, I> value : values) {
                min = Math.min(min, value.minValue());
                max = Math.max(max, value.maxValue());
            }
            return new Multipoint<>(coordinate, locations, values, derivatives, min, max);
        }

        @Override
        public float apply(C context) {
            float pos = coordinate.apply(context);
            int i = findIntervalStart(locations, pos);
            int last = locations.length - 1;
            if (i < 0) {
                return linearExtend(pos, values.get(0).apply(context), 0);
            }
            if (i == last) {
                return linearExtend(pos, values.get(last).apply(context), last);
            }
            float loc0 = locations[i];
            float loc1 = locations[i + 1];
            float t = (pos - loc0) / (loc1 - loc0);
            float value0 = values.get(i).apply(context);
            float value1 = values.get(i + 1).apply(context);
            float a = derivatives[i] * (loc1 - loc0) - (value1 - value0);
            float b = -derivatives[i + 1] * (loc1 - loc0) + (value1 - value0);
            return lerp(t, value0, value1) + t * (1.0F - t) * lerp(t, a, b);
        }

        private float linearExtend(float pos, float value, int index) {
            float derivative = derivatives[index];
            return derivative == 0.0F ? value : value + derivative * (pos - locations[index]);
        }

        private static float lerp(float t, float a, float b) {
            return a + t * (b - a);
        }

        private static int findIntervalStart(float[] locations, float pos) {
            int min = 0;
            int n = locations.length;
            while (n > 0) {
                int half = n / 2;
                int mid = min + half;
                if (pos < locations[mid]) {
                    n = half;
                } else {
                    min = mid + 1;
                    n -= half + 1;
                }
            }
            return min - 1;
        }

        @Override
        public CubicSpline<C, I> mapAll(CoordinateVisitor<I> visitor) {
            List<CubicSpline<C, I>> mapped = new ArrayList<>(values.size());
            for (CubicSpline<C, I> value : values) {
                mapped.add(value.mapAll(visitor));
            }
            return new Multipoint<>(visitor.visit(coordinate), locations, mapped, derivatives, minValue, maxValue);
        }
    }
}
