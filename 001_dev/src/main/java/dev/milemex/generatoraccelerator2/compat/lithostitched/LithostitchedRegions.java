package dev.milemex.generatoraccelerator2.compat.lithostitched;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.milemex.generatoraccelerator2.compat.Reflect;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.Holder;
import net.minecraft.util.CubicSpline;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

/**
 * Memoizes, per thread, the values of density functions that provably read
 * nothing of y, keyed by block x and z. A hit is only served when x and z
 * repeat exactly. Disabled by setting the system property
 * {@code generatoraccelerator2.lithostitched.regionMemo} to {@code false}.
 */
public final class LithostitchedRegions {

    /**
     * Matched by class name through Reflect, so this code has no compile-time dependency on
     * Lithostitched.
     */
    static final String FAST_NOISE =
            "dev.worldgen.lithostitched.impl.worldgen.densityfunction.FastNoiseDensityFunction";

    private LithostitchedRegions() {}

    // Counts of values computed and values served from the memo.
    public static final LongAdder COMPUTED = new LongAdder();
    public static final LongAdder REMEMBERED = new LongAdder();

    /**
     * Read once at class load; any value other than the exact string "false" keeps the memo on.
     */
    private static final boolean ENABLED = !"false"
            .equals(System.getProperty("generatoraccelerator2.lithostitched.regionMemo"));

    /**
     * Per function: whether its value is independent of y. Cleared by
     * {@link #forgetWorlds}.
     */
    private static final Map<DensityFunction, Boolean> COLUMN_ONLY = new ConcurrentHashMap<>();

    /**
     * Verdicts are keyed by function instance and hold strongly, so this must be called when
     * worlds go away, or old function graphs stay reachable.
     */
    public static void forgetWorlds() {
        COLUMN_ONLY.clear();
    }

    /**
     * Compared by raw bits, because -0.0 == 0.0 is true under double comparison.
     */
    private static final long NEGATIVE_ZERO = Double.doubleToRawLongBits(-0.0);

    /** Sixteen slots for the most recently used function. */
    private static final class Memo {
        /** Weak, so the memo never keeps a function alive. */
        WeakReference<DensityFunction> function = new WeakReference<>(null);
        /**
         * Parallel arrays indexed by slot; set marks which slots hold a value for the current
         * function.
         */
        final int[] x = new int[16];
        final int[] z = new int[16];
        final double[] value = new double[16];
        final boolean[] set = new boolean[16];
    }

    private static final ThreadLocal<Memo> MEMO = ThreadLocal.withInitial(Memo::new);

    /**
     * Serves repeated calls at the same block x and z from a per-thread memo; y is ignored only
     * after columnOnly has proved the function never reads it.
     */
    public static double value(DensityFunction function, DensityFunction.FunctionContext context,
                               Operation<Double> original) {
        if (!ENABLED || !columnOnly(function)) {
            return original.call(function, context);
        }
        Memo memo = MEMO.get();
        int x = context.blockX();
        int z = context.blockZ();
        // Direct-mapped by bits 2-3 of x and z.
        int slot = ((x >> 2 & 3) << 2) | (z >> 2 & 3);

        // Switching to another function clears every slot, so a value is only ever served to the
        // function that computed it.
        if (memo.function.get() != function) {
            memo.function = new WeakReference<>(function);
            Arrays.fill(memo.set, false);
        } else if (memo.set[slot] && memo.x[slot] == x && memo.z[slot] == z) {
            REMEMBERED.increment();
            return memo.value[slot];
        }
        double v = original.call(function, context);
        COMPUTED.increment();
        memo.x[slot] = x;
        memo.z[slot] = z;
        memo.value[slot] = v;
        memo.set[slot] = true;
        return v;
    }

    public static boolean columnOnly(DensityFunction function) {
        Boolean known = COLUMN_ONLY.get(function);
        if (known == null) {
            // Two threads may prove the same function at once; the result is the same, so the
            // duplicate put does no harm.
            known = yFree(function, 0);
            COLUMN_ONLY.put(function, known);
        }
        return known;
    }

    /**
     * Whether sampling {@code f} reads nothing of y, proved over its composite
     * structure. Conservative: an unknown function, or a structure too deep,
     * answers {@code false}.
     */
    private static boolean yFree(DensityFunction f, int depth) {
        // Bounds recursion on deep or cyclic graphs; past the limit the answer is false, which
        // only skips memoization.
        if (depth > 256) {
            return false;
        }
        int d = depth + 1;
        return switch (f) {
            case DensityFunctions.Constant c -> true;
            case DensityFunctions.Ap2 a -> yFree(a.argument1(), d) && yFree(a.argument2(), d);
            case DensityFunctions.MulOrAdd m -> yFree(m.input(), d);
            case DensityFunctions.Mapped m -> yFree(m.input(), d);
            case DensityFunctions.Clamp c -> yFree(c.input(), d);
            case DensityFunctions.RangeChoice r -> yFree(r.input(), d)
                    && yFree(r.whenInRange(), d) && yFree(r.whenOutOfRange(), d);
            case DensityFunctions.Marker m -> yFree(m.wrapped(), d);
            case DensityFunctions.HolderHolder h -> {
                // An unbound holder cannot be inspected, so it counts as possibly reading y.
                if (!h.function().isBound()) {
                    yield false;
                }
                yield yFree(h.function().value(), d);
            }
            // A yScale of exactly 0.0 makes the y term of the noise input vanish.
            case DensityFunctions.Noise n -> n.yScale() == 0.0;
            // ShiftA and ShiftB take only x and z as input.
            case DensityFunctions.ShiftA s -> true;
            case DensityFunctions.ShiftB s -> true;
            // shiftY must be y-free too: any value it returns would be scaled by zero anyway, but
            // its own evaluation must not depend on y.
            case DensityFunctions.ShiftedNoise s -> s.yScale() == 0.0
                    && yFree(s.shiftX(), d) && yFree(s.shiftY(), d) && yFree(s.shiftZ(), d);
            case DensityFunctions.Spline s -> splineYFree(s.spline(), d);
            default -> fastNoiseYFree(f, d);
        };
    }

    /**
     * A spline is y-free if its coordinate function and every sub-spline are.
     */
    private static boolean splineYFree(CubicSpline<?, ?> spline, int depth) {
        if (depth > 256) {
            return false;
        }
        if (spline instanceof CubicSpline.Constant<?, ?>) {
            return true;
        }
        // Only Multipoint splines whose coordinate is a density-function holder are understood;
        // any other spline shape answers false.
        if (spline instanceof CubicSpline.Multipoint<?, ?> m
                && m.coordinate() instanceof DensityFunctions.Spline.Coordinate coordinate) {
            Holder<DensityFunction> function = coordinate.function();
            if (!function.isBound() || !yFree(function.value(), depth + 1)) {
                return false;
            }
            for (CubicSpline<?, ?> value : m.values()) {
                if (!splineYFree(value, depth + 1)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static boolean fastNoiseYFree(DensityFunction f, int depth) {
        // Components come back in the order named, so c[2] is yScale and c[3] to c[5] are the
        // shifts; null means the class or record shape did not match.
        Object[] c = Reflect.components(f, FAST_NOISE,
                "config", "xzScale", "yScale", "shiftX", "shiftY", "shiftZ");
        if (c == null || !(c[2] instanceof Double yScale) || yScale != 0.0) {
            return false;
        }
        // shiftY must be a constant, and not -0.0; shiftX and shiftZ must be y-free.
        if (!(c[3] instanceof DensityFunction shiftX)
                || !(c[4] instanceof DensityFunctions.Constant shiftY)
                || !(c[5] instanceof DensityFunction shiftZ)) {
            return false;
        }
        // A shiftY of -0.0 is refused, so only the raw bits of a non-negative-zero constant get
        // through.
        return Double.doubleToRawLongBits(shiftY.value()) != NEGATIVE_ZERO
                && yFree(shiftX, depth)
                && yFree(shiftZ, depth);
    }
}
