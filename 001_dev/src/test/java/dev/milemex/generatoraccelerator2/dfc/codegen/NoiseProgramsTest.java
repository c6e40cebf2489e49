/*
 * Runs Check inside MixinTestHost with ImprovedNoiseMixin and the perlin, normal and blended noise
 * accessors. The noise specs are read through those accessors. Check builds a tree of normal,
 * shifted, spline and blended noise and lowers it to IR with IrBuilder. It compiles point, column
 * and cell programs from that IR. Every value the programs produce must equal
 * DensityFunction.compute exactly at the same block.
 */
package dev.milemex.generatoraccelerator2.dfc.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.milemex.generatoraccelerator2.dfc.ir.IrBuilder;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import dev.milemex.generatoraccelerator2.dfc.pipeline.CoverageReport;
import dev.milemex.generatoraccelerator2.MixinTestHost;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.util.CubicSpline;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

import org.junit.jupiter.api.Test;

/** Trees with noise compiled to point, column and cell programs, on noises that carry the mixins. */
class NoiseProgramsTest {

    @Test
    void programsOfANoiseTreeGiveTheTreesValues() throws Exception {
        // The four mixin class names are passed by their full names; null fills the argument
        // before them.
        MixinTestHost.run(Check.class, null, "dev.milemex.generatoraccelerator2.mixin.ImprovedNoiseMixin",
                "dev.milemex.generatoraccelerator2.mixin.PerlinNoiseAccessor", "dev.milemex.generatoraccelerator2.mixin.NormalNoiseAccessor",
                "dev.milemex.generatoraccelerator2.mixin.BlendedNoiseAccessor");
    }

    /** Loaded in the host, so the noises implement the accessors the specs read. */
    static final class Check implements Runnable {
        /**
         * The positions reach the lowest and highest y (-64 and 319), negative x and z, and a far
         * z of 1003.
         */
        private static final int[][] POSITIONS = {{0, -64, 0}, {5, 12, 9}, {-37, 70, 1003}, {250, 200, -4}, {-1, 319, -1}};

        /**
         * Each holder pairs its parameters with a NormalNoise created from a RandomSource seeded
         * with the given value, so every run gets the same noise.
         */
        private static DensityFunction.NoiseHolder holder(long seed, int firstOctave, Double... amplitudes) {
            NormalNoise.NoiseParameters parameters = new NormalNoise.NoiseParameters(firstOctave, List.of(amplitudes));
            return new DensityFunction.NoiseHolder(Holder.direct(parameters), NormalNoise.create(RandomSource.create(seed), parameters));
        }

        private static DensityFunction add(DensityFunction a, DensityFunction b) {
            // The bounds -10..10 are the min and max the Ap2 reports for the sum.
            return new DensityFunctions.Ap2(DensityFunctions.TwoArgumentSimpleFunction.Type.ADD, a, b, -10.0, 10.0);
        }

        /** noise + spline(shifted noise) + blended noise. */
        private static DensityFunction tree() {
            // First holder: seed 42, first octave -5, amplitudes 1.0, 0.0, 0.5, so the middle
            // octave carries weight 0.0; xz scale 1.0, y scale 0.5.
            DensityFunction noise = new DensityFunctions.Noise(holder(42L, -5, 1.0, 0.0, 0.5), 1.0, 0.5);
            DensityFunction.NoiseHolder offsets = holder(7L, -3, 1.0, 1.0);
            // ShiftA and ShiftB share the offsets holder with a constant 0 y shift, xz scale 0.25
            // and y scale 0.0, over a third holder with seed 9.
            DensityFunction shifted = new DensityFunctions.ShiftedNoise(new DensityFunctions.ShiftA(offsets),
                new DensityFunctions.Constant(0.0), new DensityFunctions.ShiftB(offsets), 0.25, 0.0, holder(9L, -7, 1.0, 2.0, 1.0));
            // Three spline points at -0.5, 0 and 0.5 with constant values and the given
            // derivatives; the spline is bounded to -1..1.
            DensityFunction spline = new DensityFunctions.Spline(new CubicSpline.Multipoint<>(
                new DensityFunctions.Spline.Coordinate(Holder.direct(shifted)), new float[]{-0.5f, 0.0f, 0.5f},
                List.of(new CubicSpline.Constant<>(0.25f), new CubicSpline.Constant<>(-0.4f), new CubicSpline.Constant<>(0.7f)),
                new float[]{0.1f, 0.0f, -0.3f}, -1.0f, 1.0f));
            DensityFunction blended = new BlendedNoise(RandomSource.create(3L), 0.25, 0.125, 80.0, 160.0, 8.0);
            return add(add(noise, spline), blended);
        }

        private static double at(DensityFunction fn, int x, int y, int z) {
            return fn.compute(new DensityFunction.SinglePointContext(x, y, z));
        }

        @Override
        public void run() {
            DensityFunction fn = tree();
            CoverageReport report = new CoverageReport();
            IrBuilder b = new IrBuilder(report);
            // The tree sits under an Interpolated marker, as the router's final density would;
            // build returns a Node, so the marker is cast.
            Node.Marker marker = (Node.Marker) b.build("final_density",
                new DensityFunctions.Marker(DensityFunctions.Marker.Type.Interpolated, fn));
            // The three seeded holders give three specs; offsets is used twice but counted once.
            // BlendedNoise gives the one blended spec, and any fallback lines are printed if one
            // appears.
            assertEquals(3, b.specs().size());
            assertEquals(1, b.blendedSpecs().size());
            assertFalse(report.hasFallbacks(), String.join("\n", report.lines()));

            // The point program compiles the marker's child, the tree without its marker.
            PointTemplate pt = ProgramCompiler.compilePointTemplate("tree", List.of(marker.child()), b.specs(),
                b.blendedSpecs(), Emitter.Mode.POINT);
            PointProgram point = pt.instantiate(pt.externTemplates);
            // Scratch has at least one slot, even when the program needs none.
            double[] scratch = new double[Math.max(1, pt.scratchSize())];
            double[] values = new double[1];
            for (int[] q : POSITIONS) {
                point.computeAll(new DensityFunction.SinglePointContext(q[0], q[1], q[2]), scratch, values);
                assertEquals(at(fn, q[0], q[1], q[2]), values[0], "point at " + q[0] + "," + q[1] + "," + q[2]);
            }

            // The column program takes the marker itself as its root.
            ColumnTemplate ct = ProgramCompiler.compileColumn("router", List.of(marker), b.specs(), b.blendedSpecs());
            ColumnProgram column = ct.instantiate(ct.externTemplates);
            double[][] rows = new double[1][49];
            scratch = new double[Math.max(1, ct.scratchSize())];
            // Column at x 16, z -32, from cell -8 with 8-block cells over 48 cells. That gives 49
            // slices, the last cell's top corner included.
            column.fillColumn(new DensityFunction.SinglePointContext(0, 0, 0), scratch, rows, 16, -32, -8, 8, 48);
            for (int i = 0; i <= 48; i++) {
                // Slice i lies at y (i - 8) * 8, so slice 0 is at -64 and slice 48 at 320.
                assertEquals(at(fn, 16, (i - 8) * 8, -32), rows[0][i], "column slice " + i);
            }

            // The cell: interpolated corners plus the noise tree at each block.
            Node root = b.build("cell", add(new DensityFunctions.Marker(DensityFunctions.Marker.Type.Interpolated,
                new DensityFunctions.Constant(0.0)), fn));
            // The root is Ap2(marker(0), fn), so a() is the interpolated marker that takes its
            // value from the corners.
            Node.Marker cornerMarker = (Node.Marker) ((Node.Ap2) root).a();
            // The corner marker reads corner set 0; null is passed for the argument after the
            // root.
            CellTemplate cellT = ProgramCompiler.compileCell("cell", root, null, Map.of(cornerMarker, 0), b.specs(),
                b.blendedSpecs());
            CellProgram cell = cellT.instantiate(cellT.externTemplates);
            int w = 4;
            int h = 8;
            // All eight corners are 0, so the interpolated part adds nothing and each block equals
            // the tree.
            double[] corners = {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
            double[] cellValues = new double[w * w * h];
            scratch = new double[Math.max(1, cellT.scratchSize())];
            // Cell origin (20, 40, -12), 4 blocks wide, 8 high, offset 0.
            cell.fillCell(new DensityFunction.SinglePointContext(0, 0, 0), scratch, cellValues, corners, 20, 40, -12, w, h, 0);
            for (int iy = 0; iy < h; iy++) {
                for (int ix = 0; ix < w; ix++) {
                    for (int iz = 0; iz < w; iz++) {
                        // Values are stored with y from the top down: iy 0 is at ((8 - 1 - 0) * 4
                        // + ix) * 4 + iz, which is 112 for ix = iz = 0, and iy 7 fills indices
                        // 0..15.
                        assertEquals(0.0 + at(fn, 20 + ix, 40 + iy, -12 + iz), cellValues[((h - 1 - iy) * w + ix) * w + iz],
                            "cell at " + ix + "," + iy + "," + iz);
                    }
                }
            }
        }
    }
}
