package dev.milemex.generatoraccelerator2.dfc.runtime;

import dev.milemex.generatoraccelerator2.dfc.analysis.SkyBounds;
import dev.milemex.generatoraccelerator2.dfc.codegen.CellTemplate;
import dev.milemex.generatoraccelerator2.dfc.codegen.ColumnTemplate;
import dev.milemex.generatoraccelerator2.dfc.codegen.PointTemplate;
import dev.milemex.generatoraccelerator2.dfc.ir.BlendedSpec;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import dev.milemex.generatoraccelerator2.dfc.ir.NoiseSpec;
import dev.milemex.generatoraccelerator2.dfc.pipeline.CoverageReport;
import dev.milemex.generatoraccelerator2.dfc.program.Interpreter;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The compiled programs for one seed: the router roots, the sampler roots, the specs, the interpreter, the optional column, cell and
 * point templates, and the {@linkplain CoverageReport coverage report}.
 */
public record ProgramSet(
        Map<String, Node> routerRoots,
        Map<String, Node> samplerRoots,
        List<NoiseSpec> specs,
        List<BlendedSpec> blendedSpecs,
        Interpreter interpreter,
        /** The columnar program, or {@code null} when there is none. */
        @Nullable ColumnTemplate column,
        List<CellTemplate> cells,
        /** The per-chunk point sampler, or {@code null}. */
        @Nullable PointTemplate chunkSampler,
        /** The whole-router point sampler, or {@code null}. */
        @Nullable PointTemplate globalSampler,
        /** The {@code preliminary_surface_level} templates, or {@code null}. */
        @Nullable SurfaceLevels.Templates surfaceLevels,
        /** The border-column cache, or {@code null}. */
        @Nullable BorderColumnCache borderCache,
        CoverageReport report,
        int internedNodes,
        long compileNanos,
        /** The extern samplers the lowered roots call. */
        List<ExternSamplers.Sampler> externSamplers,
        /** The bounds of the lowered graph, or {@code null}. */
        @Nullable SkyBounds sky) {

    /** The router root for a field, else the sampler root, or {@code null} when neither has {@code name}. */
    public Node root(String name) {
        // A name in both maps resolves to the router root; the sampler root is only a fallback. A
        // name in neither map gives null, since both lookups return null for absent keys.
        Node n = routerRoots.get(name);
        return n != null ? n : samplerRoots.get(name);
    }
}
