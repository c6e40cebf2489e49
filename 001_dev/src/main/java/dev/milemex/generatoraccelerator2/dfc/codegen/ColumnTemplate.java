/*
 * Holds what a loaded column class needs to produce bound instances: a constructor handle, the
 * shared spec and spline arrays, state recipes, extern templates, and the root and stateful
 * markers. The constructor also scans the extern templates once to record whether any is a
 * beardifier. instantiate passes the caller's externs, a state array rebuilt on each call and the
 * root marker count, so the instance's rootCount equals rootCount() here.
 */
package dev.milemex.generatoraccelerator2.dfc.codegen;

import dev.milemex.generatoraccelerator2.dfc.ir.BlendedSpec;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import dev.milemex.generatoraccelerator2.dfc.ir.NoiseSpec;

import java.lang.invoke.MethodHandle;
import java.util.List;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

/** Template of a specialized column program: the loaded class plus everything needed to bind a
 *  fresh instance. */
public final class ColumnTemplate {
    private final MethodHandle ctor;
    private final NoiseSpec[] specs;
    private final BlendedSpec[] blended;
    private final SplineRt[] splines;
    /** Recipes for the per-instance state built by {@link #instantiate}. */
    private final StateDesc[] states;
    private final int scratchSize;
    public final DensityFunction[] externTemplates;
    public final List<Node.Marker> rootMarkers;
    public final List<Node.Marker> statefulMarkers;
    /** Whether any extern template is a beardifier. */
    public final boolean readsBeardifier;

    ColumnTemplate(MethodHandle ctor, NoiseSpec[] specs, BlendedSpec[] blended, SplineRt[] splines,
                   StateDesc[] states, int scratchSize, DensityFunction[] externTemplates,
                   List<Node.Marker> rootMarkers, List<Node.Marker> statefulMarkers) {
        this.ctor = ctor;
        this.specs = specs;
        this.blended = blended;
        this.splines = splines;
        this.states = states;
        this.scratchSize = scratchSize;
        this.externTemplates = externTemplates;
        // Stored as given, unlike statefulMarkers below, so rootCount() reads the list's current
        // size.
        this.rootMarkers = rootMarkers;
        this.statefulMarkers = List.copyOf(statefulMarkers);
        boolean beard = false;
        // An empty extern array leaves the flag false.
        for (DensityFunction data : externTemplates) beard |= data instanceof DensityFunctions.BeardifierOrMarker;
        this.readsBeardifier = beard;
    }

    public int rootCount() { return rootMarkers.size(); }
    public int scratchSize() { return scratchSize; }

    /** Bind a fresh instance to the given externs. */
    public ColumnProgram instantiate(DensityFunction[] externs) {
        try {
            return (ColumnProgram) ctor.invoke(
                specs, blended, externs, splines, StateDesc.instantiate(states, specs, blended), scratchSize, rootMarkers.size());
        } catch (Throwable t) {
            // Failures of the handle, errors included, surface as DfcCompileException with
            // sizeLimit false.
            throw new DfcCompileException("could not instantiate column program", t);
        }
    }
}
