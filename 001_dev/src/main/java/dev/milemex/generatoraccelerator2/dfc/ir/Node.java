package dev.milemex.generatoraccelerator2.dfc.ir;

import java.util.List;

import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * The typed node tree of the DFC pipeline.
 *
 * <p>A lowered density function is a tree of these records, an IR that knows nothing about the
 * backend. It carries op kind, children, captured parameters/specs and the node's
 * {@code min}/{@code max}. The family is sealed, so consumers can match over it exhaustively.
 */
public sealed interface Node permits
        Node.Const, Node.Ap2, Node.MulOrAdd, Node.Mapped, Node.Clamp, Node.RangeChoice,
        Node.YGradient, Node.Noise, Node.ShiftedNoise, Node.ShiftA, Node.ShiftB, Node.Shift,
        Node.Weird, Node.Spline, Node.Blended, Node.BlendDensity, Node.BlendAlpha, Node.BlendOffset,
        Node.Beardifier, Node.EndIslands, Node.Marker, Node.Unsupported,
        Node.Select, Node.StaticCall, Node.NoiseAt, Node.IntToDouble, Node.RoundFloat {

    /** Lower bound of this subtree's value. */
    double min();

    /** Upper bound of this subtree's value. */
    double max();

    enum Ap2Type { ADD, MUL, MIN, MAX }

    enum MappedType { ABS, SQUARE, CUBE, HALF_NEGATIVE, QUARTER_NEGATIVE, INVERT, SQUEEZE }

    enum MarkerType { INTERPOLATED, FLAT_CACHE, CACHE_2D, CACHE_ONCE, CACHE_ALL_IN_CELL }

    /** A constant value; its bounds are the value itself. */
    record Const(double value) implements Node {
        /**
         * A constant's value is its own tight bound, and a NaN value gives NaN bounds.
         */
        @Override public double min() { return value; }
        @Override public double max() { return value; }
    }

    /** Two-operand arithmetic. {@code min}/{@code max} are captured from the source node's bounds. */
    record Ap2(Node.Ap2Type type, Node a, Node b, double min, double max) implements Node {}

    /** Affine {@code input * k} or {@code input + k}. */
    record MulOrAdd(boolean mul, Node input, double argument, double min, double max) implements Node {}

    /** Pointwise unary map applied to a child (ABS / SQUARE / CUBE / …). */
    record Mapped(Node.MappedType type, Node input, double min, double max) implements Node {}

    /** Clamp a child to {@code [lo, hi]}. */
    record Clamp(Node input, double lo, double hi) implements Node {
        @Override public double min() { return lo; }
        @Override public double max() { return hi; }
    }

    /** {@code inRange} if {@code input ∈ [minInclusive, maxExclusive)} else {@code outRange}. */
    record RangeChoice(Node input, double minInclusive, double maxExclusive, Node inRange, Node outRange,
                       double min, double max) implements Node {}

    /** Vertical linear gradient between two Y levels. */
    record YGradient(int fromY, int toY, double fromValue, double toValue) implements Node {
        @Override public double min() { return Math.min(fromValue, toValue); }
        @Override public double max() { return Math.max(fromValue, toValue); }
    }

    /** A noise sample at the context coordinates. */
    record Noise(int spec, double xzScale, double yScale, double max) implements Node {
        /**
         * Noise bounds are symmetric, so only max is stored and min is its negation.
         */
        @Override public double min() { return -max; }
    }

    /** A noise sample at context-coordinates-plus-shift (three child shift expressions). */
    record ShiftedNoise(Node shiftX, Node shiftY, Node shiftZ, double xzScale, double yScale, int spec,
                        double max) implements Node {
        @Override public double min() { return -max; }
    }

    /** Vanilla {@code shift_a} offset noise. */
    record ShiftA(int spec, double max) implements Node {
        @Override public double min() { return -max; }
    }

    /** Vanilla {@code shift_b} offset noise. */
    record ShiftB(int spec, double max) implements Node {
        @Override public double min() { return -max; }
    }

    /** Vanilla {@code shift} offset noise. */
    record Shift(int spec, double max) implements Node {
        @Override public double min() { return -max; }
    }

    /** A weird-scaled (cave-rarity) sample; a {@code spec} of {@code -1} marks unbound noise. */
    record Weird(Node input, int spec, boolean type1, double max) implements Node {
        /**
         * The lower bound is fixed at 0 whatever the spec, including -1 for unbound noise.
         */
        @Override public double min() { return 0.0; }
    }

    /** A spline evaluation over a tree of spline-node specs. */
    record Spline(Node.SplineSpec spline, double min, double max) implements Node {}

    /** A blended-noise evaluation (instance captured as a {@link BlendedSpec}). */
    record Blended(int spec, double max) implements Node {
        @Override public double min() { return -max; }
    }

    /** Blend density over a lowered input; unbounded. */
    record BlendDensity(Node input) implements Node {
        @Override public double min() { return Double.NEGATIVE_INFINITY; }
        @Override public double max() { return Double.POSITIVE_INFINITY; }
    }

    /** Blend alpha; its bounds are the constant {@code 1.0D}. */
    record BlendAlpha() implements Node {
        @Override public double min() { return 1.0D; }
        @Override public double max() { return 1.0D; }
    }

    /** Blend offset; unbounded. */
    record BlendOffset() implements Node {
        @Override public double min() { return Double.NEGATIVE_INFINITY; }
        @Override public double max() { return Double.POSITIVE_INFINITY; }
    }

    /** Structure-dependent Beardifier/Marker — holds the vanilla function. */
    record Beardifier(DensityFunction vanilla, double min, double max) implements Node {}

    /** End-island density — holds the captured function. */
    record EndIslands(DensityFunction vanilla) implements Node {
        /**
         * Fixed bounds, independent of the captured function.
         */
        @Override public double min() { return -0.84375; }
        @Override public double max() { return 0.5625; }
    }

    /** A vanilla marker ({@link MarkerType}) wrapping a lowered child, keeping the marked function. */
    record Marker(Node.MarkerType type, Node child, DensityFunction vanilla, double min, double max) implements Node {}

    /** A subtree no lowering modelled — recorded in the coverage report with its reason and kept
     *  as the vanilla function. */
    record Unsupported(DensityFunction vanilla, String reason, double min, double max) implements Node {}

    /** Spline node-spec tree. Coordinates are lowered {@link Node}s. */
    sealed interface SplineSpec permits SplineConst, SplineMulti {}

    record SplineConst(float value) implements SplineSpec {}

    /**
     * Arrays compare by reference in record equality, so equal-content splines with separate
     * arrays do not intern together.
     */
    record SplineMulti(Node coordinate, float[] locations, List<SplineSpec> values, float[] derivatives)
            implements SplineSpec {}

    // ---------------------------------------------------------------- structural ops
    // Flow control and opaque calls, as produced by the bytecode lifter.

    /** Comparison family a jump uses (mirrors JVM {@code if_icmp*}/{@code dcmp*}+{@code if*}). */
    enum CmpKind { DCMPL, DCMPG, ICMP }

    /** Jump sense; {@code whenJump} is taken when the comparison holds, {@code whenFall} otherwise. */
    enum JumpOp { EQ, NE, LT, GE, GT, LE }

    /** A comparison of two double values, or (with {@link CmpKind#ICMP}) two int values, standing
     *  in a branch condition. */
    record Cond(CmpKind kind, JumpOp op, Node a, Node b, INode intA, INode intB) {}

    /** Branch on a {@link Cond} and yield one of two doubles. */
    record Select(Node.Cond cond, Node whenJump, Node whenFall) implements Node {
        /**
         * The bounds are the union of both branches, so they stay valid whichever way the
         * condition goes.
         */
        @Override public double min() { return Math.min(whenJump.min(), whenFall.min()); }
        @Override public double max() { return Math.max(whenJump.max(), whenFall.max()); }
    }

    /** A call to a static <i>double</i>-returning method; bounds are the full range. */
    record StaticCall(String owner, String name, String desc, List<Object> args) implements Node {
        @Override public double min() { return Double.NEGATIVE_INFINITY; }
        @Override public double max() { return Double.POSITIVE_INFINITY; }
    }

    /** A noise sample at computed coordinates {@code (x, y, z)}. */
    record NoiseAt(int spec, Node x, Node y, Node z, double max) implements Node {
        @Override public double min() { return -max; }
    }

    /** {@code (double) intExpr} — int→double coercion; bounded by the int range. */
    record IntToDouble(INode value) implements Node {
        /**
         * Every int converts to double exactly, so the int range is a complete bound.
         */
        @Override public double min() { return Integer.MIN_VALUE; }
        @Override public double max() { return Integer.MAX_VALUE; }
    }

    /** A float-precision rounding of a double value; unbounded. */
    record RoundFloat(Node value) implements Node {
        /**
         * Rounding to float can give infinity for finite doubles that are too large, so no finite
         * bound is claimed.
         */
        @Override public double min() { return Double.NEGATIVE_INFINITY; }
        @Override public double max() { return Double.POSITIVE_INFINITY; }
    }
}
