/*
 * Base type that generated cell classes extend. It adds a per-slot stamp array and an epoch
 * counter to the shared compiled-program fields, and declares fillCell, whose signature FILL_DESC
 * spells out. Callers bump the epoch with advance between fills, so stamps written under an
 * earlier epoch no longer match the current one.
 */
package dev.milemex.generatoraccelerator2.dfc.codegen;

import dev.milemex.generatoraccelerator2.dfc.ir.BlendedSpec;
import dev.milemex.generatoraccelerator2.dfc.ir.NoiseSpec;
import dev.milemex.generatoraccelerator2.platform.Names;

import java.util.Arrays;

import net.minecraft.world.level.levelgen.DensityFunction;

/** Superclass of every generated cell plan. */
public abstract class CellProgram extends CompiledProgram {

    public static final String INTERNAL = "dev/milemex/generatoraccelerator2/dfc/codegen/CellProgram";
    /** Descriptor of {@link #fillCell}. */
    public static final String FILL_DESC = Names.runtimeDesc(
        "(Lnet/minecraft/world/level/levelgen/DensityFunction$FunctionContext;[D[D[D" + "IIIIII)V");

    /** Per-scratch-slot stamps, compared against {@link #epoch}. */
    public final int[] stamps;
    /**
     * Starts at 1 so the zero-filled stamps never match it before any slot is stamped.
     */
    public int epoch;

    public CellProgram(
        NoiseSpec[] specs, BlendedSpec[] blended, DensityFunction[] externs, SplineRt[] splines, Object[] states, int scratchSize,
        int unused
    ) {
        super(specs, blended, externs, splines, states, scratchSize);
        this.epoch = 1;
        // Allocates at least one slot even when scratchSize is 0.
        this.stamps = new int[Math.max(1, scratchSize)];
    }

    /** Advance the fill epoch, clearing the stamps only when the counter wraps. */
    public static void advance(CellProgram program) {
        // Reaches 0 only after 2^32 - 1 advances. Clearing the stamps and restarting at 1 stops
        // stale stamps from matching a reused epoch.
        if (++program.epoch == 0) {
            Arrays.fill(program.stamps, 0);
            program.epoch = 1;
        }
    }

    public abstract void fillCell(
        DensityFunction.FunctionContext ctx, double[] out, double[] fx, double[] fz,
        int blockX, int blockY, int blockZ, int cellWidth, int cellHeight, int cellXSlices
    );
}
