/*
 * Base type that generated point classes extend. It adds the root count to the shared
 * compiled-program fields and declares two entry points: computeAll, and computeColumnPoint, which
 * takes an extra gated flag. The two descriptor constants spell out these signatures, so a change
 * to either method must be matched there.
 */
package dev.milemex.generatoraccelerator2.dfc.codegen;

import dev.milemex.generatoraccelerator2.dfc.ir.BlendedSpec;
import dev.milemex.generatoraccelerator2.dfc.ir.NoiseSpec;
import dev.milemex.generatoraccelerator2.platform.Names;

import net.minecraft.world.level.levelgen.DensityFunction;

/** Superclass of every generated point plan. */
public abstract class PointProgram extends CompiledProgram {

    public static final String INTERNAL = "dev/milemex/generatoraccelerator2/dfc/codegen/PointProgram";
    public static final String COMPUTE_ALL_DESC = Names.runtimeDesc(
        "(Lnet/minecraft/world/level/levelgen/DensityFunction$FunctionContext;[D[D)V");
    /**
     * Same as COMPUTE_ALL_DESC, with a trailing boolean for the gated flag.
     */
    public static final String COMPUTE_COLUMN_POINT_DESC = Names.runtimeDesc(
        "(Lnet/minecraft/world/level/levelgen/DensityFunction$FunctionContext;[D[DZ)V");

    /** Number of roots in the plan. */
    public final int rootCount;

    public PointProgram(
        NoiseSpec[] specs, BlendedSpec[] blended, DensityFunction[] externs, SplineRt[] splines, Object[] states,
        int scratchSize, int rootCount
    ) {
        super(specs, blended, externs, splines, states, scratchSize);
        // PointTemplate passes its stored root count here.
        this.rootCount = rootCount;
    }

    public abstract void computeAll(DensityFunction.FunctionContext fc, double[] scratch, double[] values);

    public abstract void computeColumnPoint(DensityFunction.FunctionContext fc, double[] scratch, double[] values, boolean gated);
}
