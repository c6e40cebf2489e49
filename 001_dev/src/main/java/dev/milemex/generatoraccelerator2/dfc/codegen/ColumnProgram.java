/*
 * Base type that generated column classes extend. It adds the root count to the shared
 * compiled-program fields and declares fillColumn, whose signature FILL_DESC spells out: a
 * FunctionContext, a double array, a double[][] of rows and five ints.
 */
package dev.milemex.generatoraccelerator2.dfc.codegen;

import dev.milemex.generatoraccelerator2.dfc.ir.BlendedSpec;
import dev.milemex.generatoraccelerator2.dfc.ir.NoiseSpec;
import dev.milemex.generatoraccelerator2.platform.Names;

import net.minecraft.world.level.levelgen.DensityFunction;

/** Superclass of every generated column plan. */
public abstract class ColumnProgram extends CompiledProgram {

    public static final String INTERNAL = "dev/milemex/generatoraccelerator2/dfc/codegen/ColumnProgram";
    /** Descriptor of {@link #fillColumn}. */
    public static final String FILL_DESC = Names.runtimeDesc(
        "(Lnet/minecraft/world/level/levelgen/DensityFunction$FunctionContext;[D[[DIIIII)V");

    /** Number of roots in the plan. */
    public final int rootCount;

    public ColumnProgram(
        NoiseSpec[] specs, BlendedSpec[] blended, DensityFunction[] externs, SplineRt[] splines, Object[] states, int scratchSize,
        int rootCount
    ) {
        super(specs, blended, externs, splines, states, scratchSize);
        // ColumnTemplate passes the size of its root marker list here.
        this.rootCount = rootCount;
    }

    /**
     * FILL_DESC states this signature, so change both together.
     */
    public abstract void fillColumn(
        DensityFunction.FunctionContext ctx, double[] scratch, double[][] rows,
        int startX, int startZ, int cellWidth, int cellHeight, int cellCountY
    );
}
