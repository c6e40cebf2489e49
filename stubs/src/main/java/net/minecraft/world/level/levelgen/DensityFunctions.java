// Stand-in for Minecraft's DensityFunctions: the function types this project inspects, each computing its value from its inputs.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.util.CubicSpline;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.ToFloatFunction;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

public final class DensityFunctions {
    private DensityFunctions() {
    }

    private static double clampValue(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    private static float clampValue(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    private static double clampedMap(double value, double fromMin, double fromMax, double toMin, double toMax) {
        double t = (value - fromMin) / (fromMax - fromMin);
        return t < 0.0 ? toMin : t > 1.0 ? toMax : toMin + t * (toMax - toMin);
    }

    private static KeyDispatchDataCodec<DensityFunction> noCodec() {
        // Every codec() that lands here throws in this stub, where each of Minecraft's density
        // function types returns its own codec.
        throw new UnsupportedOperationException("the stand-in density functions have no codec");
    }

    // Builders for trees made outside a data pack (tests build their inputs with these).

    public static DensityFunction constant(double value) {
        return new Constant(value);
    }

    public static DensityFunction add(DensityFunction a, DensityFunction b) {
        return ap2(TwoArgumentSimpleFunction.Type.ADD, a, b);
    }

    /** Two functions combined by type, with the value range that follows from the arguments' ranges. */
    private static DensityFunction ap2(TwoArgumentSimpleFunction.Type type, DensityFunction a, DensityFunction b) {
        double min1 = a.minValue();
        double max1 = a.maxValue();
        double min2 = b.minValue();
        double max2 = b.maxValue();
        double min;
        double max;
        switch (type) {
            case ADD -> {
                min = min1 + min2;
                max = max1 + max2;
            }
            case MUL -> {
                double[] products = {min1 * min2, min1 * max2, max1 * min2, max1 * max2};
                min = Math.min(Math.min(products[0], products[1]), Math.min(products[2], products[3]));
                max = Math.max(Math.max(products[0], products[1]), Math.max(products[2], products[3]));
            }
            case MIN -> {
                min = Math.min(min1, min2);
                max = Math.min(max1, max2);
            }
            default -> {
                min = Math.max(min1, min2);
                max = Math.max(max1, max2);
            }
        }
        // Always an Ap2 in this stub; Minecraft returns a MulOrAdd instead when either argument of
        // an ADD or MUL is a Constant.
        return new Ap2(type, a, b, min, max);
    }

    public static DensityFunction yClampedGradient(int fromY, int toY, double fromValue, double toValue) {
        return new YClampedGradient(fromY, toY, fromValue, toValue);
    }

    public interface BeardifierOrMarker extends DensityFunction.SimpleFunction {
    }

    public enum BeardifierMarker implements BeardifierOrMarker {
        INSTANCE;

        @Override
        public double compute(DensityFunction.FunctionContext context) {
            return 0.0;
        }

        @Override
        public void fillArray(double[] array, DensityFunction.ContextProvider provider) {
            java.util.Arrays.fill(array, 0.0);
        }

        @Override
        public double minValue() {
            return 0.0;
        }

        @Override
        public double maxValue() {
            return 0.0;
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return noCodec();
        }
    }

    public interface MarkerOrMarked extends DensityFunction {
        Marker.Type type();

        DensityFunction wrapped();
    }

    public record Marker(Marker.Type type, DensityFunction wrapped) implements MarkerOrMarked {
        public enum Type {
            Interpolated("interpolated"),
            FlatCache("flat_cache"),
            Cache2D("cache_2d"),
            CacheOnce("cache_once"),
            CacheAllInCell("cache_all_in_cell");

            private final String name;

            Type(String name) {
                this.name = name;
            }

            public String getSerializedName() {
                return name;
            }
        }

        @Override
        public double compute(DensityFunction.FunctionContext context) {
            return wrapped.compute(context);
        }

        @Override
        public void fillArray(double[] array, DensityFunction.ContextProvider provider) {
            wrapped.fillArray(array, provider);
        }

        @Override
        public DensityFunction mapAll(DensityFunction.Visitor visitor) {
            return visitor.apply(new Marker(type, wrapped.mapAll(visitor)));
        }

        @Override
        public double minValue() {
            return wrapped.minValue();
        }

        @Override
        public double maxValue() {
            return wrapped.maxValue();
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return noCodec();
        }
    }

    public record HolderHolder(Holder<DensityFunction> function) implements DensityFunction {
        @Override
        public double compute(DensityFunction.FunctionContext context) {
            return function.value().compute(context);
        }

        @Override
        public void fillArray(double[] array, DensityFunction.ContextProvider provider) {
            function.value().fillArray(array, provider);
        }

        @Override
        public DensityFunction mapAll(DensityFunction.Visitor visitor) {
            return visitor.apply(new HolderHolder(Holder.direct(function.value().mapAll(visitor))));
        }

        @Override
        public double minValue() {
            return function.value().minValue();
        }

        @Override
        public double maxValue() {
            return function.value().maxValue();
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return noCodec();
        }
    }

    public record Constant(double value) implements DensityFunction.SimpleFunction {
        @Override
        public double compute(DensityFunction.FunctionContext context) {
            return value;
        }

        @Override
        public void fillArray(double[] array, DensityFunction.ContextProvider provider) {
            java.util.Arrays.fill(array, value);
        }

        @Override
        public double minValue() {
            return value;
        }

        @Override
        public double maxValue() {
            return value;
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return noCodec();
        }
    }

    /** A function of one input, applied point by point. */
    interface PureTransformer extends DensityFunction {
        DensityFunction input();

        double transform(double value);

        @Override
        default double compute(DensityFunction.FunctionContext context) {
            return transform(input().compute(context));
        }

        @Override
        default void fillArray(double[] array, DensityFunction.ContextProvider provider) {
            input().fillArray(array, provider);
            for (int i = 0; i < array.length; i++) {
                array[i] = transform(array[i]);
            }
        }

        @Override
        default KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return noCodec();
        }
    }

    /** A function of one input and the position, applied point by point. */
    interface TransformerWithContext extends DensityFunction {
        DensityFunction input();

        double transform(DensityFunction.FunctionContext context, double value);

        @Override
        default double compute(DensityFunction.FunctionContext context) {
            return transform(context, input().compute(context));
        }

        @Override
        default void fillArray(double[] array, DensityFunction.ContextProvider provider) {
            input().fillArray(array, provider);
            for (int i = 0; i < array.length; i++) {
                array[i] = transform(provider.forIndex(i), array[i]);
            }
        }

        @Override
        default KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return noCodec();
        }
    }

    public interface TwoArgumentSimpleFunction extends DensityFunction {
        enum Type {
            ADD, MUL, MIN, MAX
        }

        Type type();

        DensityFunction argument1();

        DensityFunction argument2();
    }

    public record Ap2(TwoArgumentSimpleFunction.Type type, DensityFunction argument1, DensityFunction argument2,
                      double minValue, double maxValue) implements TwoArgumentSimpleFunction {
        @Override
        public double compute(DensityFunction.FunctionContext context) {
            double a = argument1.compute(context);
            return switch (type) {
                case ADD -> a + argument2.compute(context);
                case MUL -> a == 0.0 ? 0.0 : a * argument2.compute(context);
                case MIN -> a < argument2.minValue() ? a : Math.min(a, argument2.compute(context));
                case MAX -> a > argument2.maxValue() ? a : Math.max(a, argument2.compute(context));
            };
        }

        @Override
        public void fillArray(double[] array, DensityFunction.ContextProvider provider) {
            for (int i = 0; i < array.length; i++) {
                array[i] = compute(provider.forIndex(i));
            }
        }

        @Override
        public DensityFunction mapAll(DensityFunction.Visitor visitor) {
            // Keeps the old value range and node type in this stub; Minecraft rebuilds the node
            // through its two-argument factory, so the range is recomputed from the mapped
            // arguments.
            return visitor.apply(new Ap2(type, argument1.mapAll(visitor), argument2.mapAll(visitor), minValue, maxValue));
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return noCodec();
        }
    }

    public record MulOrAdd(MulOrAdd.Type specificType, DensityFunction input, double minValue, double maxValue,
                           double argument) implements PureTransformer, TwoArgumentSimpleFunction {
        public enum Type {
            MUL, ADD
        }

        @Override
        public TwoArgumentSimpleFunction.Type type() {
            return specificType == Type.MUL ? TwoArgumentSimpleFunction.Type.MUL : TwoArgumentSimpleFunction.Type.ADD;
        }

        @Override
        public DensityFunction argument1() {
            return new Constant(argument);
        }

        @Override
        public DensityFunction argument2() {
            return input;
        }

        @Override
        public double transform(double value) {
            return specificType == Type.MUL ? value * argument : value + argument;
        }

        @Override
        public DensityFunction mapAll(DensityFunction.Visitor visitor) {
            // Keeps the old value range in this stub; Minecraft recomputes it from the mapped
            // input's range and the argument.
            return visitor.apply(new MulOrAdd(specificType, input.mapAll(visitor), minValue, maxValue, argument));
        }
    }

    public record Mapped(Mapped.Type type, DensityFunction input, double minValue, double maxValue)
            implements PureTransformer {
        public enum Type {
            ABS("abs"),
            SQUARE("square"),
            CUBE("cube"),
            HALF_NEGATIVE("half_negative"),
            QUARTER_NEGATIVE("quarter_negative"),
            INVERT("invert"),
            SQUEEZE("squeeze");

            private final String name;

            Type(String name) {
                this.name = name;
            }

            public String getSerializedName() {
                return name;
            }
        }

        @Override
        public double transform(double value) {
            return switch (type) {
                case ABS -> Math.abs(value);
                case SQUARE -> value * value;
                case CUBE -> value * value * value;
                case HALF_NEGATIVE -> value > 0.0 ? value : value * 0.5;
                case QUARTER_NEGATIVE -> value > 0.0 ? value : value * 0.25;
                case INVERT -> 1.0 / value;
                case SQUEEZE -> {
                    double c = clampValue(value, -1.0, 1.0);
                    yield c / 2.0 - c * c * c / 24.0;
                }
            };
        }

        @Override
        public DensityFunction mapAll(DensityFunction.Visitor visitor) {
            // Keeps the old value range in this stub; Minecraft recomputes it by transforming the
            // mapped input's range.
            return visitor.apply(new Mapped(type, input.mapAll(visitor), minValue, maxValue));
        }
    }

    public record Clamp(DensityFunction input, double minValue, double maxValue) implements PureTransformer {
        @Override
        public double transform(double value) {
            return clampValue(value, minValue, maxValue);
        }

        @Override
        public DensityFunction mapAll(DensityFunction.Visitor visitor) {
            return visitor.apply(new Clamp(input.mapAll(visitor), minValue, maxValue));
        }
    }

    public record RangeChoice(DensityFunction input, double minInclusive, double maxExclusive,
                              DensityFunction whenInRange, DensityFunction whenOutOfRange) implements DensityFunction {
        @Override
        public double compute(DensityFunction.FunctionContext context) {
            double v = input.compute(context);
            return v >= minInclusive && v < maxExclusive ? whenInRange.compute(context) : whenOutOfRange.compute(context);
        }

        @Override
        public void fillArray(double[] array, DensityFunction.ContextProvider provider) {
            for (int i = 0; i < array.length; i++) {
                array[i] = compute(provider.forIndex(i));
            }
        }

        @Override
        public DensityFunction mapAll(DensityFunction.Visitor visitor) {
            return visitor.apply(new RangeChoice(input.mapAll(visitor), minInclusive, maxExclusive,
                    whenInRange.mapAll(visitor), whenOutOfRange.mapAll(visitor)));
        }

        @Override
        public double minValue() {
            return Math.min(whenInRange.minValue(), whenOutOfRange.minValue());
        }

        @Override
        public double maxValue() {
            return Math.max(whenInRange.maxValue(), whenOutOfRange.maxValue());
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return noCodec();
        }
    }

    public record YClampedGradient(int fromY, int toY, double fromValue, double toValue)
            implements DensityFunction.SimpleFunction {
        @Override
        public double compute(DensityFunction.FunctionContext context) {
            return clampedMap(context.blockY(), fromY, toY, fromValue, toValue);
        }

        @Override
        public double minValue() {
            return Math.min(fromValue, toValue);
        }

        @Override
        public double maxValue() {
            return Math.max(fromValue, toValue);
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return noCodec();
        }
    }

    public record Noise(DensityFunction.NoiseHolder noise, double xzScale, double yScale) implements DensityFunction {
        @Override
        public double compute(DensityFunction.FunctionContext context) {
            return noise.getValue(context.blockX() * xzScale, context.blockY() * yScale, context.blockZ() * xzScale);
        }

        @Override
        public void fillArray(double[] array, DensityFunction.ContextProvider provider) {
            provider.fillAllDirectly(array, this);
        }

        @Override
        public DensityFunction mapAll(DensityFunction.Visitor visitor) {
            return visitor.apply(new Noise(visitor.visitNoise(noise), xzScale, yScale));
        }

        @Override
        public double minValue() {
            return -maxValue();
        }

        @Override
        public double maxValue() {
            return noise.maxValue();
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return noCodec();
        }
    }

    public record ShiftedNoise(DensityFunction shiftX, DensityFunction shiftY, DensityFunction shiftZ,
                               double xzScale, double yScale, DensityFunction.NoiseHolder noise) implements DensityFunction {
        @Override
        public double compute(DensityFunction.FunctionContext context) {
            double x = context.blockX() * xzScale + shiftX.compute(context);
            double y = context.blockY() * yScale + shiftY.compute(context);
            double z = context.blockZ() * xzScale + shiftZ.compute(context);
            return noise.getValue(x, y, z);
        }

        @Override
        public void fillArray(double[] array, DensityFunction.ContextProvider provider) {
            provider.fillAllDirectly(array, this);
        }

        @Override
        public DensityFunction mapAll(DensityFunction.Visitor visitor) {
            return visitor.apply(new ShiftedNoise(shiftX.mapAll(visitor), shiftY.mapAll(visitor), shiftZ.mapAll(visitor),
                    xzScale, yScale, visitor.visitNoise(noise)));
        }

        @Override
        public double minValue() {
            return -maxValue();
        }

        @Override
        public double maxValue() {
            return noise.maxValue();
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return noCodec();
        }
    }

    /** A noise sampled at a quarter of the block coordinates and scaled by four. */
    interface ShiftNoise extends DensityFunction {
        DensityFunction.NoiseHolder offsetNoise();

        default double compute(double x, double y, double z) {
            return offsetNoise().getValue(x * 0.25, y * 0.25, z * 0.25) * 4.0;
        }

        @Override
        default void fillArray(double[] array, DensityFunction.ContextProvider provider) {
            provider.fillAllDirectly(array, this);
        }

        @Override
        default double minValue() {
            return -maxValue();
        }

        @Override
        default double maxValue() {
            return offsetNoise().maxValue() * 4.0;
        }

        @Override
        default KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return noCodec();
        }
    }

    public record ShiftA(DensityFunction.NoiseHolder offsetNoise) implements ShiftNoise {
        @Override
        public double compute(DensityFunction.FunctionContext context) {
            return compute(context.blockX(), 0.0, context.blockZ());
        }

        @Override
        public DensityFunction mapAll(DensityFunction.Visitor visitor) {
            return visitor.apply(new ShiftA(visitor.visitNoise(offsetNoise)));
        }
    }

    public record ShiftB(DensityFunction.NoiseHolder offsetNoise) implements ShiftNoise {
        @Override
        public double compute(DensityFunction.FunctionContext context) {
            return compute(context.blockZ(), context.blockX(), 0.0);
        }

        @Override
        public DensityFunction mapAll(DensityFunction.Visitor visitor) {
            return visitor.apply(new ShiftB(visitor.visitNoise(offsetNoise)));
        }
    }

    public record Shift(DensityFunction.NoiseHolder offsetNoise) implements ShiftNoise {
        @Override
        public double compute(DensityFunction.FunctionContext context) {
            return compute(context.blockX(), context.blockY(), context.blockZ());
        }

        @Override
        public DensityFunction mapAll(DensityFunction.Visitor visitor) {
            return visitor.apply(new Shift(visitor.visitNoise(offsetNoise)));
        }
    }

    public record WeirdScaledSampler(DensityFunction input, DensityFunction.NoiseHolder noise,
                                     WeirdScaledSampler.RarityValueMapper rarityValueMapper) implements TransformerWithContext {
        public enum RarityValueMapper {
            /**
             * Each maxRarity here is one above the largest scale its mapper returns (2 for TYPE1,
             * 3 for TYPE2), so maxValue() comes out larger than in Minecraft, where maxRarity
             * equals that scale.
             */
            TYPE1(3.0),
            TYPE2(4.0);

            public final double maxRarity;

            RarityValueMapper(double maxRarity) {
                this.maxRarity = maxRarity;
            }

            public double mapper(double value) {
                if (this == TYPE1) {
                    return value < -0.5 ? 0.75 : value < 0.0 ? 1.0 : value < 0.5 ? 1.5 : 2.0;
                }
                return value < -0.75 ? 0.5 : value < -0.5 ? 0.75 : value < 0.5 ? 1.0 : value < 0.75 ? 2.0 : 3.0;
            }
        }

        @Override
        public double transform(DensityFunction.FunctionContext context, double value) {
            double scale = rarityValueMapper.mapper(value);
            return scale * Math.abs(noise.getValue(context.blockX() / scale, context.blockY() / scale, context.blockZ() / scale));
        }

        @Override
        public DensityFunction mapAll(DensityFunction.Visitor visitor) {
            return visitor.apply(new WeirdScaledSampler(input.mapAll(visitor), visitor.visitNoise(noise), rarityValueMapper));
        }

        @Override
        public double minValue() {
            return 0.0;
        }

        @Override
        public double maxValue() {
            return rarityValueMapper.maxRarity * noise.maxValue();
        }
    }

    public record Spline(CubicSpline<Spline.Point, Spline.Coordinate> spline) implements DensityFunction {
        public record Point(DensityFunction.FunctionContext context) {
        }

        public record Coordinate(Holder<DensityFunction> function) implements ToFloatFunction<Point> {
            @Override
            public float apply(Point point) {
                return (float) function.value().compute(point.context());
            }

            @Override
            public float minValue() {
                return (float) function.value().minValue();
            }

            @Override
            public float maxValue() {
                return (float) function.value().maxValue();
            }

            public Coordinate mapAll(DensityFunction.Visitor visitor) {
                return new Coordinate(Holder.direct(function.value().mapAll(visitor)));
            }
        }

        @Override
        public double compute(DensityFunction.FunctionContext context) {
            return spline.apply(new Point(context));
        }

        @Override
        public void fillArray(double[] array, DensityFunction.ContextProvider provider) {
            provider.fillAllDirectly(array, this);
        }

        @Override
        public DensityFunction mapAll(DensityFunction.Visitor visitor) {
            return visitor.apply(new Spline(spline.mapAll(c -> c.mapAll(visitor))));
        }

        @Override
        public double minValue() {
            return spline.minValue();
        }

        @Override
        public double maxValue() {
            return spline.maxValue();
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return noCodec();
        }
    }

    public record BlendDensity(DensityFunction input) implements TransformerWithContext {
        @Override
        public double transform(DensityFunction.FunctionContext context, double value) {
            return context.getBlender().blendDensity(context, value);
        }

        @Override
        public DensityFunction mapAll(DensityFunction.Visitor visitor) {
            return visitor.apply(new BlendDensity(input.mapAll(visitor)));
        }

        @Override
        public double minValue() {
            return Double.NEGATIVE_INFINITY;
        }

        @Override
        public double maxValue() {
            return Double.POSITIVE_INFINITY;
        }
    }

    public enum BlendAlpha implements DensityFunction.SimpleFunction {
        INSTANCE;

        @Override
        public double compute(DensityFunction.FunctionContext context) {
            return 1.0;
        }

        @Override
        public double minValue() {
            return 1.0;
        }

        @Override
        public double maxValue() {
            return 1.0;
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return noCodec();
        }
    }

    public enum BlendOffset implements DensityFunction.SimpleFunction {
        INSTANCE;

        @Override
        public double compute(DensityFunction.FunctionContext context) {
            return 0.0;
        }

        @Override
        public double minValue() {
            return 0.0;
        }

        @Override
        public double maxValue() {
            return 0.0;
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return noCodec();
        }
    }

    /** The End's island density: a falloff from the centre plus simplex-placed islands. */
    public static final class EndIslandDensityFunction implements DensityFunction.SimpleFunction {
        private final SimplexNoise islandNoise;

        public EndIslandDensityFunction(long seed) {
            LegacyRandomSource random = new LegacyRandomSource(seed);
            random.consumeCount(17292);
            this.islandNoise = new SimplexNoise(random);
        }

        private static float getHeightValue(SimplexNoise noise, int x, int z) {
            int cx = x / 2;
            int cz = z / 2;
            int ox = x % 2;
            int oz = z % 2;
            float value = clampValue(100.0F - (float) Math.sqrt(x * x + z * z) * 8.0F, -100.0F, 80.0F);
            for (int i = -12; i <= 12; i++) {
                for (int j = -12; j <= 12; j++) {
                    long px = cx + i;
                    long pz = cz + j;
                    if (px * px + pz * pz > 4096L && noise.getValue(px, pz) < -0.9F) {
                        float size = (Math.abs((float) px) * 3439.0F + Math.abs((float) pz) * 147.0F) % 13.0F + 9.0F;
                        float dx = ox - i * 2;
                        float dz = oz - j * 2;
                        float island = 100.0F - (float) Math.sqrt(dx * dx + dz * dz) * size;
                        value = Math.max(value, clampValue(island, -100.0F, 80.0F));
                    }
                }
            }
            return value;
        }

        @Override
        public double compute(DensityFunction.FunctionContext context) {
            return (getHeightValue(islandNoise, context.blockX() / 8, context.blockZ() / 8) - 8.0) / 128.0;
        }

        @Override
        public double minValue() {
            return -0.84375;
        }

        @Override
        public double maxValue() {
            return 0.5625;
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return noCodec();
        }
    }

    /** The highest cell-aligned y from the upper bound down whose density is positive, else the lower bound. */
    public record FindTopSurface(DensityFunction density, DensityFunction upperBound, int lowerBound, int cellHeight)
            implements DensityFunction {
        @Override
        public double compute(DensityFunction.FunctionContext context) {
            int top = (int) Math.floor(upperBound.compute(context) / cellHeight) * cellHeight;
            if (top <= lowerBound) {
                return lowerBound;
            }
            for (int y = top; y >= lowerBound; y -= cellHeight) {
                if (density.compute(new DensityFunction.SinglePointContext(context.blockX(), y, context.blockZ())) > 0.0) {
                    return y;
                }
            }
            return lowerBound;
        }

        @Override
        public void fillArray(double[] array, DensityFunction.ContextProvider provider) {
            provider.fillAllDirectly(array, this);
        }

        @Override
        public DensityFunction mapAll(DensityFunction.Visitor visitor) {
            return visitor.apply(new FindTopSurface(density.mapAll(visitor), upperBound.mapAll(visitor), lowerBound, cellHeight));
        }

        @Override
        public double minValue() {
            return lowerBound;
        }

        @Override
        public double maxValue() {
            return Math.max(lowerBound, upperBound.maxValue());
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return noCodec();
        }
    }
}
