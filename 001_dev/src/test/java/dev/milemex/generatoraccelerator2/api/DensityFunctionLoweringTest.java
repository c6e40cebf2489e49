/*
 * These tests check that a lowering registered with DensityFunctionLowering is used by
 * IrBuilder.build for the registered class and for subclasses that register nothing. They also
 * check that a lowering which gives wrong values, or which declines, leaves the function to
 * another route, and that a super-helper call inside an override is lifted. Each test builds an IR
 * tree from a function wrapped around GRADIENT and reads the builder's CoverageReport.
 * assertSameValues then runs the tree through an Interpreter made from the builder's specs and
 * compares it with the function's own compute. The lowerings are registered on separate classes:
 * Scaled, Doubled and Halved.
 */
package dev.milemex.generatoraccelerator2.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.dfc.ir.IrBuilder;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import dev.milemex.generatoraccelerator2.dfc.pipeline.CoverageReport;
import dev.milemex.generatoraccelerator2.dfc.program.Interpreter;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

import org.junit.jupiter.api.Test;

class DensityFunctionLoweringTest {

    /** A mod's density function: its input times a factor. */
    static class Scaled implements DensityFunction.SimpleFunction {
        final DensityFunction input;
        final double factor;

        Scaled(DensityFunction input, double factor) {
            this.input = input;
            this.factor = factor;
        }

        @Override
        public double compute(FunctionContext context) {
            return input.compute(context) * factor;
        }

        @Override
        public double minValue() {
            // The bounds ±|factor| hold only while the input stays within [-1, 1], which GRADIENT
            // does.
            return -Math.abs(factor);
        }

        @Override
        public double maxValue() {
            return Math.abs(factor);
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            throw new UnsupportedOperationException();
        }
    }

    /** A subclass that registers nothing of its own. */
    static final class Tripled extends Scaled {
        Tripled(DensityFunction input) {
            super(input, 3.0);
        }
    }

    /** Its own class, so its registration does not meet the other tests'. */
    static final class Doubled extends Scaled {
        Doubled(DensityFunction input) {
            super(input, 2.0);
        }
    }

    /**
     * This class gets a lowering that declines, and it is registered on this class alone.
     */
    static final class Halved extends Scaled {
        Halved(DensityFunction input) {
            super(input, 0.5);
        }
    }

    /** A mod's density function whose compute goes through an overridable helper. */
    static class Shifted implements DensityFunction.SimpleFunction {
        final DensityFunction input;

        Shifted(DensityFunction input) {
            this.input = input;
        }

        @Override
        public double compute(FunctionContext context) {
            return shift(input.compute(context));
        }

        /**
         * compute calls this virtually, so a subclass override changes compute's result without
         * touching compute itself.
         */
        double shift(double v) {
            return v + 0.25;
        }

        @Override
        public double minValue() {
            return -4.0;
        }

        @Override
        public double maxValue() {
            return 4.0;
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            throw new UnsupportedOperationException();
        }
    }

    /** Overrides the helper and calls the super helper from it. */
    static final class ShiftedTwice extends Shifted {
        ShiftedTwice(DensityFunction input) {
            super(input);
        }

        @Override
        double shift(double v) {
            // The super call must resolve to Shifted.shift and not back to this override; for v =
            // 0.5 the result is (0.5 + 0.25) * 2 = 1.5.
            return super.shift(v) * 2.0;
        }
    }

    /**
     * The gradient maps y -64 to -1 and y 320 to 1, clamped outside that span; y 128, the
     * midpoint, gives 0.
     */
    private static final DensityFunction GRADIENT = DensityFunctions.yClampedGradient(-64, 320, -1.0, 1.0);

    /**
     * The Interpreter uses the specs the builder gathered while building, so this must be called
     * after build on the same builder. Values are compared exactly, with no tolerance.
     */
    private static void assertSameValues(DensityFunction fn, IrBuilder b, Node root) {
        Interpreter interpreter = new Interpreter(b.specs(), b.blendedSpecs());
        // y runs -80, -73, … up to 340 (61 heights), so it passes beyond both clamp ends of the
        // gradient; x = 3y and z = -y vary the other coordinates too.
        for (int y = -80; y <= 340; y += 7) {
            DensityFunction.SinglePointContext ctx = new DensityFunction.SinglePointContext(y * 3, y, -y);
            assertEquals(fn.compute(ctx), interpreter.eval(root, ctx), "y=" + y);
        }
    }

    private static boolean has(CoverageReport report, CoverageReport.Kind kind, Class<?> type) {
        // Classes are matched by getName, the binary name such as
        // DensityFunctionLoweringTest$Tripled.
        return report.entries().stream().anyMatch(e -> e.kind == kind && e.className.equals(type.getName()));
    }

    @Test
    void registeredLoweringIsUsedForItsFunctionAndSubclasses() {
        AtomicInteger calls = new AtomicInteger();
        // The lowering is registered on Scaled while a Tripled is built, so the lookup must reach
        // the superclass's registration; calls must end at exactly one.
        DensityFunctionLowering.register(Scaled.class, (fn, ctx) -> {
            calls.incrementAndGet();
            Scaled s = (Scaled) fn;
            return new Node.MulOrAdd(true, ctx.lower(s.input), s.factor, s.minValue(), s.maxValue());
        });
        CoverageReport report = new CoverageReport();
        IrBuilder b = new IrBuilder(report);
        DensityFunction fn = new Tripled(GRADIENT);
        Node root = b.build("scaled", fn);

        assertEquals(1, calls.get());
        Node.MulOrAdd lowered = assertInstanceOf(Node.MulOrAdd.class, root);
        assertInstanceOf(Node.YGradient.class, lowered.input());
        // The entry names the built class, Tripled, not the class that holds the registration.
        assertTrue(has(report, CoverageReport.Kind.LOWERED_BY_API, Tripled.class), String.join("\n", report.lines()));
        assertSameValues(fn, b, root);
    }

    @Test
    void loweringThatDisagreesWithTheFunctionIsRejectedAndTheFunctionStillEvaluates() {
        // Lowers a doubling as a tripling: the validation against the function must refuse it.
        DensityFunctionLowering.register(Doubled.class,
                (fn, ctx) -> new Node.MulOrAdd(true, ctx.lower(((Scaled) fn).input), 3.0, -3.0, 3.0));
        CoverageReport report = new CoverageReport();
        IrBuilder b = new IrBuilder(report);
        DensityFunction fn = new Doubled(GRADIENT);
        Node root = b.build("doubled", fn);

        // With no LOWERED_BY_API entry, the matching values in the next step show that the builder
        // fell back to another route.
        assertFalse(has(report, CoverageReport.Kind.LOWERED_BY_API, Doubled.class), String.join("\n", report.lines()));
        assertSameValues(fn, b, root);
    }

    @Test
    void declinedLoweringFallsThroughAndTheFunctionStillEvaluates() {
        DensityFunctionLowering.register(Halved.class, (fn, ctx) -> {
            // Declining goes through the context, and the null returned after it is not used as a
            // node.
            ctx.decline("not this shape");
            return null;
        });
        CoverageReport report = new CoverageReport();
        IrBuilder b = new IrBuilder(report);
        DensityFunction fn = new Halved(GRADIENT);
        Node root = b.build("halved", fn);

        assertFalse(has(report, CoverageReport.Kind.LOWERED_BY_API, Halved.class));
        // Lifted from its bytecode, or kept as the function itself: either way the same values.
        assertTrue(has(report, CoverageReport.Kind.LIFTED, Halved.class)
                || report.entries().stream().anyMatch(e -> e.reason.contains("not this shape")),
                String.join("\n", report.lines()));
        assertSameValues(fn, b, root);
    }

    @Test
    void superHelperCallInAnOverrideIsLiftedAsTheSuperHelper() {
        CoverageReport report = new CoverageReport();
        IrBuilder b = new IrBuilder(report);
        DensityFunction fn = new ShiftedTwice(GRADIENT);
        Node root = b.build("shiftedTwice", fn);

        // No lowering is registered here, so the tree must come from lifting ShiftedTwice.compute
        // with its super call.
        assertTrue(has(report, CoverageReport.Kind.LIFTED, ShiftedTwice.class), String.join("\n", report.lines()));
        assertSameValues(fn, b, root);
    }
}
