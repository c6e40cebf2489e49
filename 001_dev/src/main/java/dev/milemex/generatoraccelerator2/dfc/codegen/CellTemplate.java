/*
 * Holds what a loaded cell class needs to produce bound instances: a constructor handle, the spec
 * and spline arrays, state recipes, and marker, column-count and bounds metadata for callers.
 * instantiate invokes the handle with the shared arrays, the caller's externs and a state array
 * rebuilt on each call. Instances therefore share specs and splines but get their own state array.
 */
package dev.milemex.generatoraccelerator2.dfc.codegen;

import dev.milemex.generatoraccelerator2.dfc.analysis.CellBounds;
import dev.milemex.generatoraccelerator2.dfc.ir.BlendedSpec;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import dev.milemex.generatoraccelerator2.dfc.ir.NoiseSpec;

import java.lang.invoke.MethodHandle;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.level.levelgen.DensityFunction;

/** Template of a specialized cell program: the loaded class plus everything needed to bind a fresh
 *  instance. */
public final class CellTemplate {

    private final MethodHandle ctor;
    private final NoiseSpec[] specs;
    private final BlendedSpec[] blended;
    private final SplineRt[] splines;
    private final StateDesc[] states;
    private final int scratchSize;
    public final DensityFunction[] externTemplates;
    /** The interpolation marker, or null. */
    @Nullable public final Node.Marker marker;
    public final List<Node.Marker> statefulMarkers;
    public final int columnCaches;
    public final int columnValues;
    @Nullable public final CellBounds bounds;

    CellTemplate(
        MethodHandle ctor, NoiseSpec[] specs, BlendedSpec[] blended, SplineRt[] splines, StateDesc[] states,
        int scratchSize, DensityFunction[] externTemplates, @Nullable Node.Marker marker, List<Node.Marker> statefulMarkers,
        int columnCaches, int columnValues,
        @Nullable CellBounds bounds
    ) {
        this.ctor = ctor;
        this.specs = specs;
        this.blended = blended;
        this.splines = splines;
        this.states = states;
        this.scratchSize = scratchSize;
        this.externTemplates = externTemplates;
        this.marker = marker;
        // Stored as an immutable copy, so later changes to the caller's list do not show here.
        // List.copyOf also rejects null elements.
        this.statefulMarkers = List.copyOf(statefulMarkers);
        this.columnCaches = columnCaches;
        this.columnValues = columnValues;
        this.bounds = bounds;
    }
    public int scratchSize() { return scratchSize; }

    /** Bind a fresh instance to the given externs. */
    public CellProgram instantiate(DensityFunction[] externs) {
        try {
            // The argument order follows CompiledProgram's constructor. The trailing 0 fills
            // CellProgram's last int parameter.
            return (CellProgram) ctor.invoke(specs, blended, externs, splines, StateDesc.instantiate(states, specs, blended), scratchSize, 0);
        } catch (Throwable t) {
            // Any Throwable from the handle, errors included, becomes a DfcCompileException with
            // sizeLimit false.
            throw new DfcCompileException("could not instantiate cell program", t);
        }
    }
}
