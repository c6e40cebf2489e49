package dev.milemex.generatoraccelerator2.dfc.lift;

import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import dev.milemex.generatoraccelerator2.dfc.program.Interpreter;

import java.util.Random;

import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Differential validation: the lifted tree must reproduce the original
 * compute() bit for bit (IEEE bit pattern) at many sample points.
 *
 * Points: uniform x/z, a vertical-cell-aligned y subset, and block-aligned
 * inputs (4-multiples). Accept only if there are zero mismatches.
 */
public final class LiftValidator {

    /**
     * Number of sample points checked per function. Each point calls both the original and the
     * lifted evaluation once.
     */
    public static final int POINTS = 3000;

    private LiftValidator() {}

    /** @return null if equivalent, else a human-readable mismatch description. */
    public static String validate(DensityFunction fn, Node lifted, Interpreter interpreter) {
        // The seed depends only on the class name. String.hashCode is specified, so a given
        // function type gets the same points on every run, and a mismatch is reproducible.
        Random rnd = new Random(0x11f7L ^ fn.getClass().getName().hashCode());
        for (int i = 0; i < POINTS; i++) {
            int x, z, y;
            // Cases 0 and 1 each take a quarter of the points. The default branch takes the other
            // half.
            switch (rnd.nextInt(4)) {
                case 0 -> { // wide uniform
                    // Range is -30,000,000 to 29,999,999.
                    x = rnd.nextInt(60_000_000) - 30_000_000;
                    z = rnd.nextInt(60_000_000) - 30_000_000;
                }
                case 1 -> { // block-aligned (multiples of 4)
                    // Range is -4000 to 3996 in steps of 4.
                    x = (rnd.nextInt(2000) - 1000) * 4;
                    z = (rnd.nextInt(2000) - 1000) * 4;
                }
                default -> { // narrow near origin
                    x = rnd.nextInt(8192) - 4096;
                    z = rnd.nextInt(8192) - 4096;
                }
            }
            // y: mix vertical-cell-aligned samples with arbitrary heights.
            if (rnd.nextInt(3) == 0) {
                // y runs from -64 to 320 in steps of 8.
                y = -64 + rnd.nextInt(49) * 8;
            } else {
                // Range is -70 to 329.
                y = rnd.nextInt(400) - 70;
            }

            DensityFunction.SinglePointContext ctx = new DensityFunction.SinglePointContext(x, y, z);
            double original;
            // An exception from either side ends validation with a description instead of
            // propagating.
            try {
                original = fn.compute(ctx);
            } catch (RuntimeException e) {
                return "original compute threw " + e + " at ("
                    + x + "," + y + "," + z + ")";
            }
            double recomputed;
            try {
                recomputed = interpreter.eval(lifted, ctx);
            } catch (RuntimeException e) {
                return "lifted evaluation threw " + e + " at ("
                    + x + "," + y + "," + z + ")";
            }
            // Raw bit comparison tells 0.0 from -0.0 and separates NaN payloads. With ==, 0.0 and
            // -0.0 would match and NaN would never match.
            if (Double.doubleToRawLongBits(original) != Double.doubleToRawLongBits(recomputed)) {
                return "differential mismatch at ("
                    + x + "," + y + "," + z + "): original=" + original
                    + " lifted=" + recomputed;
            }
        }
        return null;
    }
}
