/*
 * Compiles a tree of density functions made without noise into point, column and cell programs.
 * Every output must equal DensityFunction.compute exactly: at sample positions, at the column's
 * corner heights, and at each block of a cell interpolated from eight corners. A final test wraps
 * an opaque looping function, which IrBuilder marks Unsupported and reports. The compiled program
 * then reaches that function through one extern template and still gives the tree's values.
 */
package dev.milemex.generatoraccelerator2.dfc.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.dfc.ir.IrBuilder;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import dev.milemex.generatoraccelerator2.dfc.pipeline.CoverageReport;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.util.CubicSpline;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

import org.junit.jupiter.api.Test;

class ProgramCompilerTest {

    /**
     * The positions include the bottom y -64, the top y 319 and a point inside the gradients'
     * ranges.
     */
    private static final int[][] POSITIONS = {
        {0, -64, 0}, {5, 12, 9}, {-37, 70, 1003}, {250, 200, -4}, {-1, 319, -1}, {17, 64, 33}
    };

    /** clamp(yGradient * 2 + spline(yGradient2), -1, 1): constant, sum, product, clamp, y-gradient, spline. */
    private static DensityFunction tree() {
        // Runs from 1.5 at y -64 down to -1.5 at y 320 and is clamped outside that span; at y 128
        // it is 0.
        DensityFunction gradient = new DensityFunctions.YClampedGradient(-64, 320, 1.5, -1.5);
        // Doubling gives -3..3, matching the bounds handed to the Ap2.
        DensityFunction twice = new DensityFunctions.Ap2(DensityFunctions.TwoArgumentSimpleFunction.Type.MUL,
            gradient, new DensityFunctions.Constant(2.0), -3.0, 3.0);
        // Runs from -1 at y 0 to 1 at y 256, so the spline points -0.5, 0 and 0.5 fall at y 64,
        // 128 and 192.
        DensityFunction coordinate = new DensityFunctions.YClampedGradient(0, 256, -1.0, 1.0);
        CubicSpline<DensityFunctions.Spline.Point, DensityFunctions.Spline.Coordinate> spline =
            new CubicSpline.Multipoint<>(new DensityFunctions.Spline.Coordinate(Holder.direct(coordinate)),
                new float[]{-0.5f, 0.0f, 0.5f},
                List.of(new CubicSpline.Constant<>(0.25f), new CubicSpline.Constant<>(-0.4f),
                    new CubicSpline.Constant<>(0.7f)),
                new float[]{0.1f, 0.0f, -0.3f}, -1.0f, 1.0f);
        DensityFunction sum = new DensityFunctions.Ap2(DensityFunctions.TwoArgumentSimpleFunction.Type.ADD,
            twice, new DensityFunctions.Spline(spline), -4.0, 4.0);
        // The sum can reach -4..4, and the outer clamp limits the result to -1..1.
        return new DensityFunctions.Clamp(sum, -1.0, 1.0);
    }

    private static double at(DensityFunction fn, int x, int y, int z) {
        return fn.compute(new DensityFunction.SinglePointContext(x, y, z));
    }

    @Test
    void pointProgramsGiveTheTreesValues() {
        DensityFunction fn = tree();
        IrBuilder b = new IrBuilder(new CoverageReport());
        Node root = b.build("tree", fn);
        // The same tree is compiled in both emitter modes, and both must give the same values.
        for (Emitter.Mode mode : new Emitter.Mode[]{Emitter.Mode.POINT, Emitter.Mode.COLUMN}) {
            // The root is listed twice, so the program has two outputs that must agree.
            PointTemplate t = ProgramCompiler.compilePointTemplate("tree", List.of(root, root), b.specs(),
                b.blendedSpecs(), mode);
            PointProgram p = t.instantiate(t.externTemplates);
            double[] scratch = new double[Math.max(1, t.scratchSize())];
            double[] values = new double[t.rootCount()];
            for (int[] q : POSITIONS) {
                p.computeAll(new DensityFunction.SinglePointContext(q[0], q[1], q[2]), scratch, values);
                assertEquals(at(fn, q[0], q[1], q[2]), values[0], mode + " at " + q[1]);
                assertEquals(values[0], values[1]);
                // Same column: the x/z-only part is kept.
                p.computeColumnPoint(new DensityFunction.SinglePointContext(q[0], q[1] - 7, q[2]), scratch, values, true);
                assertEquals(at(fn, q[0], q[1] - 7, q[2]), values[0], mode + " column point at " + (q[1] - 7));
            }
        }
    }

    @Test
    void columnProgramFillsTheInterpolatedChildrenAtEachCorner() {
        DensityFunction fn = tree();
        IrBuilder b = new IrBuilder(new CoverageReport());
        Node.Marker marker = (Node.Marker) b.build("final_density",
            new DensityFunctions.Marker(DensityFunctions.Marker.Type.Interpolated, fn));
        ColumnTemplate t = ProgramCompiler.compileColumn("router", List.of(marker), b.specs(), b.blendedSpecs());
        assertEquals(1, t.rootCount());
        ColumnProgram p = t.instantiate(t.externTemplates);
        // Starting at cell -8 with height 8, the 49 slices span y -64 to (-8 + 48) * 8 = 320.
        int cellHeight = 8;
        int startCell = -8;
        int count = 48;
        double[][] rows = new double[1][count + 1];
        double[] scratch = new double[Math.max(1, t.scratchSize())];
        p.fillColumn(new DensityFunction.SinglePointContext(0, 0, 0), scratch, rows, 16, -32, startCell, cellHeight, count);
        for (int i = 0; i <= count; i++) {
            assertEquals(at(fn, 16, (startCell + i) * cellHeight, -32), rows[0][i], "slice " + i);
        }
    }

    @Test
    void cellProgramFillsTheCellInTheGamesOrderFromTheCorners() {
        IrBuilder b = new IrBuilder(new CoverageReport());
        // Only the tree under the marker comes from the corners; the added gradient is computed at
        // each block.
        DensityFunction interpolated = new DensityFunctions.Marker(DensityFunctions.Marker.Type.Interpolated, tree());
        DensityFunction gradient = new DensityFunctions.YClampedGradient(-64, 320, 1.0, -1.0);
        DensityFunction fn = new DensityFunctions.Ap2(DensityFunctions.TwoArgumentSimpleFunction.Type.ADD,
            interpolated, gradient, -2.0, 2.0);
        Node root = b.build("final_density", fn);
        // b() is the gradient, and a() is the marker that compileCell maps to corner set 0.
        Node.Marker marker = (Node.Marker) ((Node.Ap2) root).a();
        CellTemplate t = ProgramCompiler.compileCell("final_density", root, null, Map.of(marker, 0),
            b.specs(), b.blendedSpecs());
        CellProgram p = t.instantiate(t.externTemplates);
        int w = 4;
        int h = 8;
        int x0 = 20;
        int y0 = 40;
        int z0 = -12;
        // Corner order follows lerp3: index bit 0 selects x, bit 1 selects y and bit 2 selects z,
        // so c[0] is the low corner and c[7] the high one.
        double[] corners = {0.1, -0.3, 0.7, 0.25, -0.9, 0.5, 0.05, -0.6};
        double[] values = new double[w * w * h];
        double[] scratch = new double[Math.max(1, t.scratchSize())];
        // Twice, so the second fill runs on reused scratch.
        for (int pass = 0; pass < 2; pass++) {
            p.fillCell(new DensityFunction.SinglePointContext(0, 0, 0), scratch, values, corners, x0, y0, z0, w, h, 0);
            for (int iy = 0; iy < h; iy++) {
                for (int ix = 0; ix < w; ix++) {
                    for (int iz = 0; iz < w; iz++) {
                        // Each block is weighted by its offset inside the cell; ix 2 of 4 gives
                        // 0.5 and iy 2 of 8 gives 0.25.
                        double lerped = lerp3((double) ix / w, (double) iy / h, (double) iz / w, corners);
                        double expected = lerped + at(gradient, x0 + ix, y0 + iy, z0 + iz);
                        // The output holds y from the top down, as in the game's order, so block
                        // iy is read from row h - 1 - iy.
                        assertEquals(expected, values[((h - 1 - iy) * w + ix) * w + iz], ix + "," + iy + "," + iz);
                    }
                }
            }
        }
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    private static double lerp3(double dx, double dy, double dz, double[] c) {
        // x is blended first between pairs (0,1), (2,3), (4,5), (6,7), then y, then z.
        return lerp(dz, lerp(dy, lerp(dx, c[0], c[1]), lerp(dx, c[2], c[3])),
            lerp(dy, lerp(dx, c[4], c[5]), lerp(dx, c[6], c[7])));
    }

    /** A density function whose compute loops, so no lowering or lift takes it. */
    private record Looping(int rounds) implements DensityFunction.SimpleFunction {
        @Override
        public double compute(FunctionContext context) {
            // Three rounds at blockX 10 give (0.01 + 0) + (0.01 + 1) + (0.01 + 2) = 3.03.
            double v = 0.0;
            for (int i = 0; i < rounds; i++) {
                v += context.blockX() * 0.001 + i;
            }
            return v;
        }

        @Override
        public double minValue() {
            // The wide bounds keep the Ap2 around it from clamping the value.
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
    void anUncompilableFunctionFallsBackAndIsReported() {
        CoverageReport report = new CoverageReport();
        IrBuilder b = new IrBuilder(report);
        DensityFunction looping = new Looping(3);
        DensityFunction fn = new DensityFunctions.Ap2(DensityFunctions.TwoArgumentSimpleFunction.Type.ADD,
            tree(), looping, -1.0e9, 1.0e9);
        Node root = b.build("final_density", fn);
        // The looping side is kept as an Unsupported node while the tree side is compiled.
        assertInstanceOf(Node.Unsupported.class, ((Node.Ap2) root).b());
        assertTrue(report.hasFallbacks());
        assertTrue(String.join("\n", report.lines()).contains("Looping"), String.join("\n", report.lines()));

        PointTemplate t = ProgramCompiler.compilePointTemplate("fallback", List.of(root), b.specs(),
            b.blendedSpecs(), Emitter.Mode.POINT);
        // The single extern template calls the looping function directly.
        assertEquals(1, t.externTemplates.length);
        PointProgram p = t.instantiate(t.externTemplates);
        double[] scratch = new double[Math.max(1, t.scratchSize())];
        double[] values = new double[1];
        for (int[] q : POSITIONS) {
            p.computeAll(new DensityFunction.SinglePointContext(q[0], q[1], q[2]), scratch, values);
            // Values through the fallback must still equal the tree's own compute exactly.
            assertEquals(at(fn, q[0], q[1], q[2]), values[0]);
        }
    }
}
