/*
 * Evaluates an IR tree of density-function nodes at one block position by recursive pattern
 * matching. `eval` walks double-valued `Node` trees and `evalInt` walks integer `INode` trees; the
 * two call into each other through conversions, static-call arguments and `jumps`, which decides
 * the branch of each select node. Noise and blended nodes hold indices into the two spec arrays
 * fixed at construction. Splines are evaluated recursively over their inlined tree by `spline`,
 * and the public static helpers hold the shared math.
 */
package dev.milemex.generatoraccelerator2.dfc.program;

import dev.milemex.generatoraccelerator2.dfc.ir.BlendedSpec;
import dev.milemex.generatoraccelerator2.dfc.ir.INode;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import dev.milemex.generatoraccelerator2.dfc.ir.NoiseSpec;
import dev.milemex.generatoraccelerator2.dfc.lift.StaticCalls;

import java.util.List;

import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Evaluates an IR program as density-function math. Cheap IR nodes are
 * evaluated here directly; noises are sampled through the specs referenced by
 * index, and opaque leaves (beardifier, end islands and anything unsupported)
 * are delegated to their linked vanilla functions.
 */
public final class Interpreter {

    /**
     * Indexed by the `spec()` field of noise-like nodes; an index outside the array throws rather
     * than sampling a default noise.
     */
    private final NoiseSpec[] specs;
    private final BlendedSpec[] blended;

    public Interpreter(List<NoiseSpec> specs, List<BlendedSpec> blended) {
        // `toArray` builds fresh arrays, so later changes to the caller's lists are not seen here.
        this.specs = specs.toArray(new NoiseSpec[0]);
        this.blended = blended.toArray(new BlendedSpec[0]);
    }

    /** The noise specification behind a {@link Node.Noise} index. */
    public NoiseSpec spec(int index) {
        return specs[index];
    }

    public double eval(Node n, DensityFunction.FunctionContext ctx) {
        return switch (n) {
            case Node.Const c -> c.value();
            case Node.Ap2 a -> {
                double left = eval(a.a(), ctx);
                yield switch (a.type()) {
                    case ADD -> left + eval(a.b(), ctx);
                    // A zero left side skips evaluating the right, so a NaN or infinite right side
                    // gives 0 here instead of NaN.
                    case MUL -> left == 0.0 ? 0.0 : left * eval(a.b(), ctx);
                    // If the left value is already below the right node's `min()` bound, the right
                    // is never evaluated; e.g. left -2 with `min()` 0 returns -2 at once. MAX
                    // mirrors this with `max()`.
                    case MIN -> left < a.b().min() ? left : Math.min(left, eval(a.b(), ctx));
                    case MAX -> left > a.b().max() ? left : Math.max(left, eval(a.b(), ctx));
                };
            }
            case Node.MulOrAdd m -> {
                double v = eval(m.input(), ctx);
                yield m.mul() ? v * m.argument() : v + m.argument();
            }
            case Node.Mapped m -> mapped(m.type(), eval(m.input(), ctx));
            case Node.Clamp c -> clamp(eval(c.input(), ctx), c.lo(), c.hi());
            case Node.RangeChoice r -> {
                double input = eval(r.input(), ctx);
                // The range is half-open and only the chosen branch is evaluated.
                yield input >= r.minInclusive() && input < r.maxExclusive()
                        ? eval(r.inRange(), ctx) : eval(r.outRange(), ctx);
            }
            // Example: fromY -64, toY 320, values 1.5 to -1.5 at blockY 128 gives t = 0.5 and
            // result 0.
            case Node.YGradient y -> clampedMap(ctx.blockY(), y.fromY(), y.toY(), y.fromValue(), y.toValue());

            case Node.Noise s -> specs[s.spec()].getValue(ctx.blockX() * s.xzScale(), ctx.blockY() * s.yScale(),
                    ctx.blockZ() * s.xzScale());
            case Node.ShiftedNoise s -> {
                double x = ctx.blockX() * s.xzScale() + eval(s.shiftX(), ctx);
                double y = ctx.blockY() * s.yScale() + eval(s.shiftY(), ctx);
                double z = ctx.blockZ() * s.xzScale() + eval(s.shiftZ(), ctx);
                yield specs[s.spec()].getValue(x, y, z);
            }
            // Shift samples at quarter resolution and multiplies by 4; ShiftA drops y, while
            // ShiftB feeds (z, x, 0) in that swapped order.
            case Node.ShiftA s -> specs[s.spec()].getValue(ctx.blockX() * 0.25, 0.0, ctx.blockZ() * 0.25) * 4.0;
            case Node.ShiftB s -> specs[s.spec()].getValue(ctx.blockZ() * 0.25, ctx.blockX() * 0.25, 0.0) * 4.0;
            case Node.Shift s -> specs[s.spec()].getValue(ctx.blockX() * 0.25, ctx.blockY() * 0.25,
                    ctx.blockZ() * 0.25) * 4.0;
            case Node.Weird w -> {
                double input = eval(w.input(), ctx);
                // Example: a 3D rarity input of 0.3 picks scale 1.5, so the noise is sampled at
                // block coordinates divided by 1.5 and the result is 1.5 times its magnitude. A
                // negative spec index yields 0.
                double scale = w.type1() ? rarity3D(input) : rarity2D(input);
                double noise = w.spec() < 0 ? 0.0 : specs[w.spec()].getValue(
                        ctx.blockX() / scale, ctx.blockY() / scale, ctx.blockZ() / scale);
                yield scale * Math.abs(noise);
            }
            case Node.Spline s -> spline(s.spline(), ctx);
            case Node.Blended b -> blended[b.spec()].compute(ctx.blockX(), ctx.blockY(), ctx.blockZ());

            // Only density goes through the context's blender; alpha and offset are the fixed
            // values 1 and 0.
            case Node.BlendDensity b -> ctx.getBlender().blendDensity(ctx, eval(b.input(), ctx));
            case Node.BlendAlpha a -> 1.0;
            case Node.BlendOffset o -> 0.0;
            case Node.Beardifier b -> b.vanilla().compute(ctx);
            case Node.EndIslands e -> e.vanilla().compute(ctx);
            case Node.Marker m -> eval(m.child(), ctx);
            case Node.Unsupported u -> u.vanilla().compute(ctx);

            case Node.Select s -> jumps(s.cond(), ctx) ? eval(s.whenJump(), ctx) : eval(s.whenFall(), ctx);
            case Node.StaticCall c -> {
                // The owner "$op" encodes a binary double operator whose first two arguments must
                // be `Node`s; any name other than the four listed falls to the remainder.
                if (c.owner().equals("$op")) {
                    double a = eval((Node) c.args().get(0), ctx);
                    double b = eval((Node) c.args().get(1), ctx);
                    yield switch (c.name()) {
                        case "dadd" -> a + b;
                        case "dsub" -> a - b;
                        case "dmul" -> a * b;
                        case "ddiv" -> a / b;
                        default -> a % b;
                    };
                }
                // Arguments are packed into the fixed array and exactly five are passed, so
                // `StaticCalls.MAX_ARGS` must be at least 5.
                double[] a = callArgs(c.args(), ctx);
                yield StaticCalls.invoke(c.owner(), c.name(), c.desc(), a[0], a[1], a[2], a[3], a[4]);
            }
            case Node.NoiseAt na -> specs[na.spec()].getValue(eval(na.x(), ctx), eval(na.y(), ctx), eval(na.z(), ctx));
            case Node.IntToDouble i -> (double) evalInt(i.value(), ctx);
            // Narrowing to float and widening back reproduces float rounding in the double result.
            case Node.RoundFloat r -> (float) eval(r.value(), ctx);
        };
    }

    /** Evaluates an integer-domain IR node; see {@link INode}. */
    public int evalInt(INode node, DensityFunction.FunctionContext ctx) {
        return switch (node) {
            case INode.IntConst c -> c.value();
            // Axis 0 is x, 1 is y, and any other value reads z.
            case INode.IntCoord c -> c.axis() == 0 ? ctx.blockX()
                    : (c.axis() == 1 ? ctx.blockY() : ctx.blockZ());
            case INode.IntBin b -> {
                int x = evalInt(b.a(), ctx);
                int y = evalInt(b.b(), ctx);
                yield switch (b.op()) {
                    case ADD -> x + y;
                    case SUB -> x - y;
                    case MUL -> x * y;
                    // Plain Java int semantics apply: DIV and REM by zero throw
                    // `ArithmeticException`, overflow wraps, and shifts use only the low five bits
                    // of y.
                    case DIV -> x / y;
                    case REM -> x % y;
                    case SHL -> x << y;
                    case SHR -> x >> y;
                    case USHR -> x >>> y;
                    case AND -> x & y;
                    case OR -> x | y;
                    case XOR -> x ^ y;
                };
            }
            case INode.IntNeg n -> -evalInt(n.a(), ctx);
            // The cast truncates toward zero, maps NaN to 0 and saturates values outside the int
            // range.
            case INode.DoubleToInt d -> (int) eval(d.value(), ctx);
            case INode.IntStaticCall c -> {
                double[] a = callArgs(c.args(), ctx);
                // The uniform call shape returns the int result widened to double.
                yield (int) StaticCalls.invoke(c.owner(), c.name(), c.desc(), a[0], a[1], a[2], a[3], a[4]);
            }
            case INode.SelectInt s -> jumps(s.cond(), ctx) ? evalInt(s.whenJump(), ctx)
                    : evalInt(s.whenFall(), ctx);
        };
    }

    /** Mixed {@link Node.StaticCall} arguments in the uniform call shape of
     *  {@link StaticCalls#invoke}: {@link StaticCalls#MAX_ARGS} doubles, ints widened, unused ones 0. */
    private double[] callArgs(List<Object> args, DensityFunction.FunctionContext ctx) {
        // More arguments than `MAX_ARGS` throws an index error. Any entry that is not a `Node` is
        // cast to `INode`.
        double[] out = new double[StaticCalls.MAX_ARGS];
        for (int i = 0; i < args.size(); i++) {
            Object a = args.get(i);
            out[i] = a instanceof Node n ? eval(n, ctx) : evalInt((INode) a, ctx);
        }
        return out;
    }

    public boolean jumps(Node.Cond c, DensityFunction.FunctionContext ctx) {
        int cmp;
        // Both paths reduce to a -1/0/1 comparison, then the operator tests it. A NaN operand
        // yields -1 under DCMPL and 1 otherwise, so with DCMPL and NaN, LT jumps and GT does not.
        if (c.kind() == Node.CmpKind.ICMP) {
            int a = evalInt(c.intA(), ctx);
            int b = evalInt(c.intB(), ctx);
            cmp = Integer.compare(a, b);
        } else {
            double a = eval(c.a(), ctx);
            double b = eval(c.b(), ctx);
            if (Double.isNaN(a) || Double.isNaN(b)) {
                cmp = c.kind() == Node.CmpKind.DCMPL ? -1 : 1;
            } else {
                cmp = a < b ? -1 : (a == b ? 0 : 1);
            }
        }
        return switch (c.op()) {
            case EQ -> cmp == 0;
            case NE -> cmp != 0;
            case LT -> cmp < 0;
            case GE -> cmp >= 0;
            case GT -> cmp > 0;
            case LE -> cmp <= 0;
        };
    }

    public static double mapped(Node.MappedType type, double v) {
        return switch (type) {
            case ABS -> Math.abs(v);
            case SQUARE -> v * v;
            case CUBE -> v * v * v;
            // Negative inputs are scaled down and positive ones pass through; zero stays zero.
            case HALF_NEGATIVE -> v > 0.0 ? v : v * 0.5;
            case QUARTER_NEGATIVE -> v > 0.0 ? v : v * 0.25;
            // An input of 0 gives an infinite result.
            case INVERT -> 1.0 / v;
            case SQUEEZE -> {
                double clamped = clamp(v, -1.0, 1.0);
                // Example: v = 2 clamps to 1, giving 0.5 - 1/24 ≈ 0.4583.
                yield clamped / 2.0 - clamped * clamped * clamped / 24.0;
            }
        };
    }

    public static double clamp(double v, double lo, double hi) {
        // A NaN input fails the lower test and `Math.min` returns NaN, so NaN passes through.
        return v < lo ? lo : Math.min(v, hi);
    }

    public static double clampedMap(double v, double a, double b, double from, double to) {
        // t is the position of v between a and b; values before a give `from`, values past b give
        // `to`.
        double t = (v - a) / (b - a);
        if (t < 0.0) {
            return from;
        }
        return t > 1.0 ? to : from + t * (to - from);
    }

    public static double rarity3D(double v) {
        // Thresholds step the scale upward with v, e.g. -0.6 gives 0.75 and 0.7 gives 2.0.
        if (v < -0.5) {
            return 0.75;
        } else if (v < 0.0) {
            return 1.0;
        }
        return v < 0.5 ? 1.5 : 2.0;
    }

    public static double rarity2D(double v) {
        if (v < -0.75) {
            return 0.5;
        } else if (v < -0.5) {
            return 0.75;
        } else if (v < 0.5) {
            return 1.0;
        }
        return v < 0.75 ? 2.0 : 3.0;
    }

    /** {@code CubicSpline.apply} over the program's inlined tree. */
    private float spline(Node.SplineSpec spec, DensityFunction.FunctionContext ctx) {
        if (spec instanceof Node.SplineConst c) {
            return c.value();
        }
        Node.SplineMulti m = (Node.SplineMulti) spec;
        float[] locations = m.locations();
        // The coordinate is narrowed to float before the interval search, matching the float
        // spline math.
        float pos = (float) eval(m.coordinate(), ctx);
        int i = findIntervalStart(locations, pos);
        int last = locations.length - 1;
        // Below the first location or at or past the last one, the end value is extended along its
        // end derivative.
        if (i < 0) {
            return linearExtend(pos, locations, spline(m.values().get(0), ctx), m.derivatives(), 0);
        }
        if (i == last) {
            return linearExtend(pos, locations, spline(m.values().get(last), ctx), m.derivatives(), last);
        }
        float loc0 = locations[i];
        float loc1 = locations[i + 1];
        // Cubic Hermite step between neighbouring locations. Example: locations 0 and 1, values 0
        // and 1, derivatives 0 and 0, pos 0.5 gives t 0.5, a -1, b 1, so 0.5 + 0.25 * 0 = 0.5.
        float t = (pos - loc0) / (loc1 - loc0);
        float deriv0 = m.derivatives()[i];
        float deriv1 = m.derivatives()[i + 1];
        float value0 = spline(m.values().get(i), ctx);
        float value1 = spline(m.values().get(i + 1), ctx);
        float a = deriv0 * (loc1 - loc0) - (value1 - value0);
        float b = -deriv1 * (loc1 - loc0) + (value1 - value0);
        return Interpreter.lerp(t, value0, value1) + t * (1.0F - t) * Interpreter.lerp(t, a, b);
    }

    public static float lerp(float t, float a, float b) {
        return a + t * (b - a);
    }

    public static float linearExtend(float pos, float[] locations, float value, float[] derivatives, int index) {
        float derivative = derivatives[index];
        // A zero derivative returns the value unchanged.
        return derivative == 0.0F ? value : value + derivative * (pos - locations[index]);
    }

    /**
     * Binary search returning the index of the last location ≤ pos, or -1 if pos is below all of
     * them. Example: locations [-1, 0, 1] and pos 0.5 leaves min at 2, so it returns 1. pos 1
     * returns 2, the last index, which `spline` extends linearly.
     */
    public static int findIntervalStart(float[] locations, float pos) {
        int min = 0;
        int i = locations.length;
        while (i > 0) {
            int half = i / 2;
            int mid = min + half;
            // Equal values move `min` past mid, so ties resolve to the rightmost matching
            // location.
            if (pos < locations[mid]) {
                i = half;
            } else {
                min = mid + 1;
                i -= half + 1;
            }
        }
        return min - 1;
    }
}
