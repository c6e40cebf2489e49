/*
 * Registers, for each Lithostitched density function class that can be loaded by name, a lowering
 * that rebuilds the function as interned IR nodes through the shared lowering context. Each
 * lowering reads the function's components reflectively and returns null when their shape does not
 * match. It lowers the inner functions through ctx.lower and composes the results from
 * coordinates, constants, JVM-style comparisons, selects and static calls. Most results pass
 * through bounded, so the node carries the declared min and max of the function it replaces. Range
 * tests are first built as a small predicate tree, then flattened into nested selects. register
 * also hands the cellular sampler's GPU source to ExternSamplers.
 */
package dev.milemex.generatoraccelerator2.compat.lithostitched;

import dev.milemex.generatoraccelerator2.api.DensityFunctionLowering;
import dev.milemex.generatoraccelerator2.compat.Reflect;
import dev.milemex.generatoraccelerator2.dfc.ir.CoordSubstitution;
import dev.milemex.generatoraccelerator2.dfc.ir.INode;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import dev.milemex.generatoraccelerator2.dfc.runtime.ExternSamplers;

import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.util.InclusiveRange;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Lithostitched's density functions: shift, axis, select (its range branches collapsed into a select chain),
 * mix, the merged marker, the one-argument transforms (floor, ceil, sin, cos, sqrt) and cellular.
 */
public final class LithostitchedFunctions {
    /**
     * Prefix for Lithostitched's binary class names; the names below are resolved by Reflect
     * rather than imported.
     */
    private static final String PKG = "dev.worldgen.lithostitched.impl.worldgen.densityfunction.";
    static final String SHIFT = PKG + "ShiftDensityFunction";
    static final String AXIS = PKG + "AxisDensityFunction";
    static final String SELECT = PKG + "SelectDensityFunction";
    /**
     * The selection type is nested inside the select function, so its binary name uses '$'.
     */
    static final String SELECTION = PKG + "SelectDensityFunction$Selection";
    static final String MIX = PKG + "MixDensityFunction";
    static final String MERGED = PKG + "marker.MergedDensityFunction";

    /**
     * Owner in internal slash form and the JVM descriptor for a double-to-double method, used
     * together by call for the Math transforms.
     */
    private static final String MATH = "java/lang/Math";
    private static final String D_D = "(D)D";

    private LithostitchedFunctions() {}

    /**
     * Each add is independent: a class that cannot be found, or is not a DensityFunction, is
     * skipped and the others still register.
     */
    public static void register() {
        add(SHIFT, LithostitchedFunctions::shift);
        add(AXIS, LithostitchedFunctions::axis);
        add(SELECT, LithostitchedFunctions::select);
        add(MIX, LithostitchedFunctions::mix);
        // Codec-invisible wrappers: resolve to the function they carry.
        add(PKG + "marker.MergedDensityFunction", (fn, ctx) -> {
            // The merged marker only carries functions; the third component, full, is lowered in
            // its place, and any other shape yields null.
            Object[] c = Reflect.components(fn, PKG + "marker.MergedDensityFunction",
                    "original", "wrapped", "full");
            return c != null && c[2] instanceof DensityFunction full ? ctx.lower(full) : null;
        });
        // The transform family: one argument, the built-in function's op.
        add(PKG + "FloorDensityFunction", (fn, ctx) -> transform(fn, ctx, a -> call(ctx, "floor", a)));
        add(PKG + "CeilDensityFunction", (fn, ctx) -> transform(fn, ctx, a -> call(ctx, "ceil", a)));
        add(PKG + "SinDensityFunction", (fn, ctx) -> transform(fn, ctx, a -> call(ctx, "sin", a)));
        add(PKG + "CosDensityFunction", (fn, ctx) -> transform(fn, ctx, a -> call(ctx, "cos", a)));
        add(PKG + "SqrtDensityFunction", (fn, ctx) -> transform(fn, ctx, a -> sqrt(ctx, a)));
        add(PKG + "CellularDensityFunction", LithostitchedCellular::lower);
        // OpenCL source: a seeded integer generator, floor division, and litho_cellular, which
        // reads its integer parameters from p, scans the neighbouring cells (a 3x3 ring when the
        // vertical size p[1] is zero, else 3x3x3), keeps the nearest and second-nearest distances
        // plus the nearest cell's value, and returns one of them or a combination chosen by p[4];
        // the test kernel evaluates it at n given points.
        ExternSamplers.addGpuSource("""
            ulong lc_next(ulong* st, int bits) { *st = (*st * 25214903917UL + 11UL) & 281474976710655UL; return *st >> (48 - bits); }
            int lc_next_int(ulong* st, int bound) {
              if ((bound & (bound - 1)) == 0) return (int) (((long) bound * (long) (int) lc_next(st, 31)) >> 31);
              int j, k;
              do { j = (int) lc_next(st, 31); k = j % bound; } while ((int) ((uint) j - (uint) k + (uint) (bound - 1)) < 0);
              return k;
            }
            int lc_floor_div(int a, int b) { int q = a / b; return (q * b != a && (a < 0) != (b < 0)) ? q - 1 : q; }
            double litho_cellular(__global const int* p, __global const float* fp, __global const float* rv, double x, double y, double z) {
              int bx = (int) x, by = (int) y, bz = (int) z;
              int h = p[0], v = p[1], jh = p[2], jv = p[3], ret = p[4], salt = p[5];
              ulong seed = (ulong) (uint) p[6] | ((ulong) (uint) p[7] << 32);
              int flat = v == 0;
              int gx = lc_floor_div(bx, h), gz = lc_floor_div(bz, h), gy = flat ? 0 : lc_floor_div(by, v);
              float d1 = FLT_MAX, d2 = FLT_MAX, value = FLT_MAX;
              for (int xo = -1; xo <= 1; xo++) {
                for (int yo = flat ? 0 : -1; yo <= (flat ? 0 : 1); yo++) {
                  for (int zo = -1; zo <= 1; zo++) {
                    ulong s = (ulong) (long) (gx + xo) * 341873128712UL + (ulong) (long) (gz + zo) * 132897987541UL + seed + (ulong) (long) salt;
                    if (!flat) s += (ulong) (long) (gy + yo) * 297845856431UL;
                    ulong st = (s ^ 25214903917UL) & 281474976710655UL;
                    int tx = (int) ((uint) (gx + xo) * (uint) h + (uint) lc_next_int(&st, jh + 1));
                    int ty = flat ? 0 : (int) ((uint) (gy + yo) * (uint) v + (uint) lc_next_int(&st, jv + 1));
                    int tz = (int) ((uint) (gz + zo) * (uint) h + (uint) lc_next_int(&st, jh + 1));
                    float cell = (float) (int) lc_next(&st, 24) * 5.9604645E-8f;
                    double dx = (double) (int) ((uint) tx - (uint) bx), dz = (double) (int) ((uint) tz - (uint) bz);
                    float distance;
                    if (flat) {
                      distance = (float) sqrt(dx * dx + dz * dz);
                    } else {
                      double dy = (double) (int) ((uint) ty - (uint) by);
                      distance = (float) sqrt(dx * dx + dy * dy + dz * dz);
                    }
                    if (distance < d2) {
                      if (distance < d1) { d2 = d1; d1 = distance; value = cell; } else d2 = distance;
                    }
                  }
                }
              }
              switch (ret) {
                case 0: return (double) value;
                case 1: return (double) d1;
                case 2: return (double) d2;
                case 3: return (double) (d2 + d1) * 0.5;
                case 4: return (double) (d2 - d1);
                case 5: return (double) (d2 * d1) * 0.5;
                default: return (double) (float) ((double) d1 / (double) d2);
              }
            }
            /* the setup's check: litho_cellular at given points */
            __kernel void k_litho_cellular_test(__global const int* oi, __global const float* of, int io, int fo, int to, __global const double* xyz, int n,
                                                __global double* out) {
              int g = get_global_id(0);
              if (g >= n) return;
              out[g] = litho_cellular(oi + io, of + fo, of + to, xyz[g * 3], xyz[g * 3 + 1], xyz[g * 3 + 2]);
            }
            """);
    }

    private static void add(String name, DensityFunctionLowering lowering) {
        // A null type means the class could not be resolved, so nothing is registered for it.
        Class<?> type = Reflect.type(name);
        if (type != null && DensityFunction.class.isAssignableFrom(type)) {
            // Unchecked cast; the isAssignableFrom test above is what makes it hold.
            DensityFunctionLowering.register((Class<DensityFunction>) type, lowering);
        }
    }

    /** Applies the function's declared min/max to the node unless they already match it bit for bit. */
    private static Node bounded(Node node, DensityFunction fn, DensityFunctionLowering.Context ctx) {
        double min = fn.minValue();
        double max = fn.maxValue();
        // Raw bits are compared so that -0.0 against 0.0, or different NaN payloads, still count
        // as a mismatch; for example a node min of 0.0 with a declared min of -0.0 gets wrapped.
        if (Double.doubleToRawLongBits(node.min()) == Double.doubleToRawLongBits(min)
                && Double.doubleToRawLongBits(node.max()) == Double.doubleToRawLongBits(max)) {
            return node;
        }
        // Wraps the node in a MulOrAdd with factor 1.0 and the declared bounds, so the value
        // passes through while min and max come from fn.
        return ctx.intern(new Node.MulOrAdd(true, node, 1.0, min, max));
    }

    private static Node shift(DensityFunction fn, DensityFunctionLowering.Context ctx) {
        // All four components must be density functions, otherwise the function is not lowered.
        Object[] c = Reflect.components(fn, SHIFT, "input", "shiftX", "shiftY", "shiftZ");
        if (c == null || !(c[0] instanceof DensityFunction input)
                || !(c[1] instanceof DensityFunction sx) || !(c[2] instanceof DensityFunction sy)
                || !(c[3] instanceof DensityFunction sz)) {
            return null;
        }
        // Each shift is lowered into an integer coordinate expression before the input, which is
        // then evaluated at those coordinates.
        INode x = coordinate(ctx, 0, ctx.lower(sx));
        INode y = coordinate(ctx, 1, ctx.lower(sy));
        INode z = coordinate(ctx, 2, ctx.lower(sz));
        try {
            return bounded(CoordSubstitution.at(ctx.lower(input), x, y, z, ctx), fn, ctx);
        } catch (CoordSubstitution.Declined e) {
            ctx.decline("input at a shifted position: " + e.getMessage());
            return null;
        }
    }

    private static INode coordinate(DensityFunctionLowering.Context ctx, int axis, Node shift) {
        INode coordinate = new INode.IntCoord(axis);
        // Any constant equal to 0.0 takes this path, so -0.0 is skipped as well.
        if (shift instanceof Node.Const k && k.value() == 0.0) {
            return coordinate; // a zero shift leaves the coordinate unchanged
        }
        // Otherwise the block coordinate is widened to double, the lowered shift added, and the
        // sum turned back into an int; for example x = 3 with a constant shift of 2.0 becomes
        // dadd(3.0, 2.0) = 5.0.
        Node sum = ctx.intern(new Node.StaticCall("$op", "dadd", "(DD)D",
                List.of(ctx.intern(new Node.IntToDouble(coordinate)), shift)));
        return new INode.DoubleToInt(sum);
    }

    private static Node axis(DensityFunction fn, DensityFunctionLowering.Context ctx) {
        Object[] c = Reflect.components(fn, AXIS, "axis");
        if (c == null || !(c[0] instanceof Enum<?> axis)) {
            return null;
        }
        // Axis enum names map X to 0, Y to 1 and Z to 2; any other constant yields -1 and so null
        // below.
        int a = switch (axis.name()) {
            case "X" -> 0;
            case "Y" -> 1;
            case "Z" -> 2;
            default -> -1;
        };
        return a < 0 ? null : bounded(ctx.intern(new Node.IntToDouble(new INode.IntCoord(a))), fn, ctx);
    }

    /** {@code arg1*(1-in) + arg2*in}, with in>=1 -> arg2 and in<=0 -> arg1. */
    private static Node mix(DensityFunction fn, DensityFunctionLowering.Context ctx) {
        Object[] c = Reflect.components(fn, MIX, "input", "argument1", "argument2");
        if (c == null || !(c[0] instanceof DensityFunction inputFn)
                || !(c[1] instanceof DensityFunction a1Fn) || !(c[2] instanceof DensityFunction a2Fn)) {
            return null;
        }
        Node input = ctx.lower(inputFn); // shared: the leaves stay shared through the blend
        Node a1 = ctx.lower(a1Fn);
        Node a2 = ctx.lower(a2Fn);
        // Trace: input 0.25 gives a1*0.75 + a2*0.25; the two selects below replace this with a2
        // from 1 upward and a1 from 0 downward.
        Node blend = op(ctx, "dadd", op(ctx, "dmul", a1, op(ctx, "dsub", constant(ctx, 1.0), input)),
                op(ctx, "dmul", a2, input));
        // The upper clamp sits inside the lower one, so the input <= 0 test is made first.
        Node upper = ctx.intern(new Node.Select(cmp(Node.CmpKind.DCMPL, Node.JumpOp.GE, input, constant(ctx, 1.0)),
                a2, blend));
        return bounded(ctx.intern(new Node.Select(
                cmp(Node.CmpKind.DCMPG, Node.JumpOp.LE, input, constant(ctx, 0.0)), a1, upper)), fn, ctx);
    }

    /**
     * Picks the first selection whose range contains the input, else the fallback. The chain is built back to front;
     * each range test compares in {@link Double#compareTo} order, so NaN and signed zeros are handled by the
     * {@link Pred} tests below.
     */
    private static Node select(DensityFunction fn, DensityFunctionLowering.Context ctx) {
        // Only input, fallback and selections are used to build the node.
        Object[] c = Reflect.components(fn, SELECT, "input", "fallback", "selections", "min", "max");
        if (c == null || !(c[0] instanceof DensityFunction inputFn) || !(c[1] instanceof DensityFunction fallbackFn)
                || !(c[2] instanceof List<?> selections)) {
            return null;
        }
        Node value = ctx.lower(inputFn);
        // Every selection is validated before any node is built; one bad selection, or a range
        // bound that is not a Double, rejects the whole function.
        Object[][] parts = new Object[selections.size()][];
        for (int i = 0; i < parts.length; i++) {
            Object[] s = Reflect.components(selections.get(i), SELECTION, "range", "function");
            if (s == null || !(s[0] instanceof InclusiveRange<?> range)
                    || !(range.minInclusive() instanceof Double lo) || !(range.maxInclusive() instanceof Double hi)
                    || !(s[1] instanceof DensityFunction f)) {
                return null;
            }
            parts[i] = new Object[]{lo, hi, f};
        }
        // Built from the last selection to the first, so the first matching range ends up
        // outermost and wins; with [0,1] to A, [0.5,2] to B and an input of 0.7, A is chosen even
        // though both ranges contain it.
        Node result = ctx.lower(fallbackFn);
        for (int i = parts.length - 1; i >= 0; i--) {
            // The same lowered input node is tested against every range.
            Pred inRange = new And(
                    atLeast(ctx, value, (Double) parts[i][0]), atMost(ctx, value, (Double) parts[i][1]));
            result = choose(ctx, inRange, ctx.lower((DensityFunction) parts[i][2]), result);
        }
        return bounded(result, fn, ctx);
    }

    /**
     * Predicate tree with no boolean node of its own: choose expands it into nested selects.
     */
    private sealed interface Pred permits Atom, And, Or, True {
    }

    private record Atom(Node.Cond cond) implements Pred {
    }

    private record And(Pred a, Pred b) implements Pred {
    }

    private record Or(Pred a, Pred b) implements Pred {
    }

    private record True() implements Pred {
    }

    /**
     * And(A, B) becomes Select(A, Select(B, t, f), f) and Or(A, B) becomes Select(A, t, Select(B,
     * t, f)), so whenFalse or whenTrue is reused by reference in two branches; True needs no
     * select at all.
     */
    private static Node choose(DensityFunctionLowering.Context ctx, Pred p, Node whenTrue, Node whenFalse) {
        return switch (p) {
            case True t -> whenTrue;
            case Atom a -> ctx.intern(new Node.Select(a.cond(), whenTrue, whenFalse));
            case And a -> choose(ctx, a.a(), choose(ctx, a.b(), whenTrue, whenFalse), whenFalse);
            case Or o -> choose(ctx, o.a(), whenTrue, choose(ctx, o.b(), whenTrue, whenFalse));
        };
    }

    /** {@code v >= c}, also true for a NaN {@code v}; a NaN bound admits only NaN, and +0.0 excludes -0.0. */
    private static Pred atLeast(DensityFunctionLowering.Context ctx, Node v, double c) {
        // With a NaN lower bound, only NaN itself is at least the bound.
        if (Double.isNaN(c)) {
            return isNaN(v);
        }
        // Zero bits identify +0.0; -0.0 falls through to the general case, where both zeros pass.
        if (c == 0.0 && Double.doubleToRawLongBits(c) == 0L) {
            // >= +0.0: positive values (incl. +inf), +0.0 or NaN.
            return new Or(atom(Node.CmpKind.DCMPL, Node.JumpOp.GT, v, constant(ctx, 0.0)),
                    new Or(positiveZero(ctx, v), isNaN(v)));
        }
        // General case, for example c = 1.5: v >= 1.5, or v is NaN.
        return new Or(atom(Node.CmpKind.DCMPL, Node.JumpOp.GE, v, constant(ctx, c)), isNaN(v));
    }

    /** {@code v <= c}, false for a NaN {@code v}; a NaN bound admits everything, and -0.0 excludes +0.0. */
    private static Pred atMost(DensityFunctionLowering.Context ctx, Node v, double c) {
        // A NaN upper bound is above every value, NaN included, so no test is emitted.
        if (Double.isNaN(c)) {
            return new True();
        }
        // Equal to zero with nonzero bits means -0.0, which must not admit +0.0.
        if (c == 0.0 && Double.doubleToRawLongBits(c) != 0L) {
            // <= -0.0: negative values (incl. -inf) or -0.0.
            return new Or(atom(Node.CmpKind.DCMPG, Node.JumpOp.LT, v, constant(ctx, 0.0)),
                    negativeZero(ctx, v));
        }
        // DCMPG makes a NaN v fail the <= test, which keeps NaN out as the javadoc states.
        return atom(Node.CmpKind.DCMPG, Node.JumpOp.LE, v, constant(ctx, c));
    }

    private static Pred isNaN(Node v) {
        // A value differs from itself only when it is NaN.
        return atom(Node.CmpKind.DCMPL, Node.JumpOp.NE, v, v);
    }

    private static Pred positiveZero(DensityFunctionLowering.Context ctx, Node v) {
        // v == +0.0  <=>  v == 0 && 1/v > 0.
        return new And(atom(Node.CmpKind.DCMPL, Node.JumpOp.EQ, v, constant(ctx, 0.0)),
                atom(Node.CmpKind.DCMPL, Node.JumpOp.GT, op(ctx, "ddiv", constant(ctx, 1.0), v), constant(ctx, 0.0)));
    }

    private static Pred negativeZero(DensityFunctionLowering.Context ctx, Node v) {
        // Same pattern as positiveZero: 1 / -0.0 is negative infinity, so the second test passes
        // only for -0.0.
        return new And(atom(Node.CmpKind.DCMPL, Node.JumpOp.EQ, v, constant(ctx, 0.0)),
                atom(Node.CmpKind.DCMPG, Node.JumpOp.LT, op(ctx, "ddiv", constant(ctx, 1.0), v), constant(ctx, 0.0)));
    }

    private static Atom atom(Node.CmpKind kind, Node.JumpOp op, Node a, Node b) {
        return new Atom(cmp(kind, op, a, b));
    }

    private static Node.Cond cmp(Node.CmpKind kind, Node.JumpOp op, Node a, Node b) {
        return new Node.Cond(kind, op, a, b, null, null);
    }

    private static Node transform(DensityFunction fn, DensityFunctionLowering.Context ctx, UnaryOperator<Node> transform) {
        Object argument;
        try {
            // The argument is read through a public no-argument method named argument; any
            // reflective or runtime failure means no lowering.
            argument = fn.getClass().getMethod("argument").invoke(fn);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
        // A non-function argument also gives null; otherwise the transform is applied to the
        // lowered argument and the declared bounds are attached.
        return argument instanceof DensityFunction a
                ? bounded(transform.apply(ctx.lower(a)), fn, ctx)
                : null;
    }

    private static Node sqrt(DensityFunctionLowering.Context ctx, Node v) {
        // 0.0 for either zero, sqrt(v) for positive values, -sqrt(-v) otherwise (negative values and NaN).
        Node negative = negate(ctx, call(ctx, "sqrt", negate(ctx, v)));
        // For example v = -4 misses the v > 0 test and gives -sqrt(4) = -2.
        Node nonZero = ctx.intern(new Node.Select(
                cmp(Node.CmpKind.DCMPL, Node.JumpOp.GT, v, constant(ctx, 0.0)),
                call(ctx, "sqrt", v), negative));
        // The zero test comes outermost, so both +0.0 and -0.0 give +0.0.
        return ctx.intern(new Node.Select(
                cmp(Node.CmpKind.DCMPL, Node.JumpOp.EQ, v, constant(ctx, 0.0)), constant(ctx, 0.0), nonZero));
    }

    private static Node negate(DensityFunctionLowering.Context ctx, Node v) {
        return op(ctx, "dsub", constant(ctx, -0.0), v); // IEEE negation, signed zeros included
    }

    private static Node call(DensityFunctionLowering.Context ctx, String name, Node argument) {
        // Static call on java.lang.Math by name, for example floor or sqrt, taking and returning a
        // double.
        return ctx.intern(new Node.StaticCall(MATH, name, D_D, List.of(argument)));
    }

    private static Node op(DensityFunctionLowering.Context ctx, String name, Node a, Node b) {
        // Binary double arithmetic under the "$op" owner, named after its JVM opcode, such as dadd
        // or ddiv.
        return ctx.intern(new Node.StaticCall("$op", name, "(DD)D", List.of(a, b)));
    }

    private static Node constant(DensityFunctionLowering.Context ctx, double v) {
        // Constants also go through ctx.intern, like every other node built here.
        return ctx.intern(new Node.Const(v));
    }
}
