package dev.milemex.generatoraccelerator2.dfc.codegen;

import dev.milemex.generatoraccelerator2.dfc.ir.BlendedSpec;
import dev.milemex.generatoraccelerator2.dfc.ir.NoiseSpec;
import dev.milemex.generatoraccelerator2.platform.Names;

import net.minecraft.world.level.levelgen.DensityFunction;

/** State shared by every compiled program: the noise specs, externs, splines and per-instance
 *  state it was bound with. */
public abstract class CompiledProgram {

    public static final String INTERNAL = "dev/milemex/generatoraccelerator2/dfc/codegen/CompiledProgram";
    /**
     * Ends in SplineRt[] then int, with no Object[] states. It must stay in step with whatever
     * constructor the emitter calls through it.
     */
    public static final String CTOR_DESC = Names.runtimeDesc(
        "([Ldev/milemex/generatoraccelerator2/dfc/ir/NoiseSpec;"
            + "[Ldev/milemex/generatoraccelerator2/dfc/ir/BlendedSpec;"
            + "[Lnet/minecraft/world/level/levelgen/DensityFunction;"
            + "[Ldev/milemex/generatoraccelerator2/dfc/codegen/SplineRt;I)V");

    /** Noise specs, indexed by the ids embedded in the generated code. */
    protected final NoiseSpec[] specs;
    /** Blended-noise specs, indexed like {@link #specs}. */
    protected final BlendedSpec[] blended;
    /** Child DensityFunction instances, indexed by the ids embedded in the generated code. */
    protected final DensityFunction[] externs;
    /** Splines to evaluate, indexed by the ids embedded in the generated code. */
    protected final SplineRt[] splines;
    /** Per-instance state built from {@link StateDesc}s. */
    protected final Object[] states;
    /** Number of scratch slots the program uses. */
    public final int scratchSize;

    /**
     * Arrays are kept by reference, not copied. Templates pass the same specs, splines and blended
     * arrays to every instance.
     */
    public CompiledProgram(
        NoiseSpec[] specs, BlendedSpec[] blended, DensityFunction[] externs, SplineRt[] splines,
        Object[] states, int scratchSize
    ) {
        this.specs = specs;
        this.blended = blended;
        this.externs = externs;
        this.splines = splines;
        this.states = states;
        this.scratchSize = scratchSize;
    }

    /** The externs this instance was bound with. */
    public DensityFunction[] externs() {
        // Returns the live array, so writes through it change what this program evaluates.
        return externs;
    }
}
