/*
 * Checks that a density function with no lowering is lifted from its bytecode into the IR, and
 * that the interpreter gives the function's own result at several positions. The coverage report
 * must record a LIFTED entry, and the interpreter is built from the builder's specs after build
 * has run.
 */
package dev.milemex.generatoraccelerator2.dfc.program;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.dfc.ir.IrBuilder;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import dev.milemex.generatoraccelerator2.dfc.pipeline.CoverageReport;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

import org.junit.jupiter.api.Test;

class InterpreterTest {

    /** A function without a lowering, lifted from its bytecode: static calls on doubles and ints, and a branch. */
    private record Lifted(double scale) implements DensityFunction.SimpleFunction {
        @Override
        public double compute(FunctionContext context) {
            // Clamps blockX from below: at x -50 this gives -20, and at x 7 it stays 7.
            int x = Math.max(context.blockX(), -20);
            double v = Math.abs(context.blockZ() * scale) + x;
            // The positions reach both arms and the boundary: y 70 and 65 return v, while y 10 and
            // 64 return -v. For {100, 64, 1001}, v is 1001 * 0.75 + 100 = 850.75, so the result is
            // -850.75.
            return context.blockY() > 64 ? v : -v;
        }

        @Override
        public double minValue() {
            return -1.0e9;
        }

        @Override
        public double maxValue() {
            return 1.0e9;
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            throw new UnsupportedOperationException();
        }
    }

    @Test
    void liftedStaticCallsAndBranchesEvaluateAsTheFunction() {
        CoverageReport report = new CoverageReport();
        IrBuilder b = new IrBuilder(report);
        DensityFunction fn = new Lifted(0.75);
        Node root = b.build("lifted", fn);
        // The failure message joins every coverage line, so a failed lift shows what the builder
        // recorded instead.
        assertTrue(report.entries().stream().anyMatch(e -> e.kind == CoverageReport.Kind.LIFTED),
            String.join("\n", report.lines()));
        Interpreter interpreter = new Interpreter(b.specs(), b.blendedSpecs());
        int[][] positions = {{-50, 70, 3}, {7, 10, -9}, {100, 64, 1001}, {-3, 65, -77}};
        for (int[] q : positions) {
            DensityFunction.SinglePointContext ctx = new DensityFunction.SinglePointContext(q[0], q[1], q[2]);
            // There is no tolerance, so the lifted evaluation must give exactly the same double.
            assertEquals(fn.compute(ctx), interpreter.eval(root, ctx));
        }
    }
}
