package dev.milemex.generatoraccelerator2.dfc.pipeline;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.dfc.DfcConfig;
import dev.milemex.generatoraccelerator2.dfc.analysis.CellCacheOnce;
import dev.milemex.generatoraccelerator2.dfc.analysis.CoordDeps;
import dev.milemex.generatoraccelerator2.dfc.analysis.RefCount;
import dev.milemex.generatoraccelerator2.dfc.analysis.SkyBounds;
import dev.milemex.generatoraccelerator2.dfc.codegen.CellTemplate;
import dev.milemex.generatoraccelerator2.dfc.codegen.ColumnTemplate;
import dev.milemex.generatoraccelerator2.dfc.codegen.DfcCompileException;
import dev.milemex.generatoraccelerator2.dfc.codegen.Emitter;
import dev.milemex.generatoraccelerator2.dfc.codegen.PointTemplate;
import dev.milemex.generatoraccelerator2.dfc.codegen.ProgramCompiler;
import dev.milemex.generatoraccelerator2.dfc.ir.IrBuilder;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import dev.milemex.generatoraccelerator2.dfc.program.Interpreter;
import dev.milemex.generatoraccelerator2.dfc.runtime.BorderColumnCache;
import dev.milemex.generatoraccelerator2.dfc.runtime.BoundSampler;
import dev.milemex.generatoraccelerator2.dfc.runtime.ExternSamplers;
import dev.milemex.generatoraccelerator2.dfc.runtime.ProgramSet;
import dev.milemex.generatoraccelerator2.dfc.runtime.SurfaceLevels;
import dev.milemex.generatoraccelerator2.platform.Names;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseRouter;

import org.slf4j.Logger;

/**
 * The compile orchestrator. Takes the live {@link NoiseRouter} plus an optional climate
 * {@link Climate.Sampler}, lowers every root into ONE shared {@link Node} IR (so shared subtrees
 * dedup across the whole program), then compiles:
 *
 * <ul>
 *   <li><b>column program</b> -- one program over all interpolated markers of the router roots;
 *       stateful markers compiled here are coverage-tracked (PENDING_PORT);</li>
 *   <li><b>per-cell programs</b> -- final_density plus the Beardifier, and every
 *       {@code cache_all_in_cell} sub-tree;</li>
 *   <li><b>point programs</b> -- the climate samplers and the surface levels.</li>
 * </ul>
 *
 * Codegen failures fall back to the vanilla path unless {@code failOnCodegenError} is set.
 */
public final class Compiler {

    public static final Logger LOGGER = Ga2Log.get("DFC");

    private Compiler() {}

    /**
     * Compile one world's density-function graph into a {@link ProgramSet}.
     * {@code climateSampler} may be {@code null}; then no global climate program is built. The
     * column and chunk-climate programs do not depend on it.
     */
    public static ProgramSet compile(NoiseRouter router, Climate.Sampler climateSampler) {
        // Sampler handles created while compiling are gathered here so that ExternSamplers.own can
        // tie their lifetime to this compile and its result.
        List<ExternSamplers.Sampler> externs = new ArrayList<>();
        return ExternSamplers.own(() -> compile(router, climateSampler, externs), externs);
    }

    private static ProgramSet compile(NoiseRouter router, Climate.Sampler climateSampler,
                                      List<ExternSamplers.Sampler> externs) {
        long t0 = System.nanoTime();
        CoverageReport report = new CoverageReport();
        // One builder lowers every root, so structurally shared subtrees intern to a single node
        // and specs are collected once for the whole program.
        IrBuilder b = new IrBuilder(report);

        // Router root fields (name → node), all lowered through the one builder so shared
        // sub-expressions become one node shared by every root that uses them.
        Map<String, Node> routerRoots = new LinkedHashMap<>();
        // vanilla NoiseRouter field order; the preliminary-level field is split into its density
        // and upper bound when possible, else it is lowered whole.
        routerField(b, routerRoots, "barrier", router.barrierNoise());
        routerField(b, routerRoots, "fluid_level_floodedness", router.fluidLevelFloodednessNoise());
        routerField(b, routerRoots, "fluid_level_spread", router.fluidLevelSpreadNoise());
        routerField(b, routerRoots, "lava", router.lavaNoise());
        routerField(b, routerRoots, "temperature", router.temperature());
        routerField(b, routerRoots, "vegetation", router.vegetation());
        routerField(b, routerRoots, "continents", router.continents());
        routerField(b, routerRoots, "erosion", router.erosion());
        routerField(b, routerRoots, "depth", router.depth());
        routerField(b, routerRoots, "ridges", router.ridges());
        // When the preliminary level cannot be split, Top.of gives null and the field is lowered
        // whole under one name; the surface-level code below picks its key from the same null
        // test.
        SurfaceLevels.Top surfaceTop = SurfaceLevels.Top.of(router.preliminarySurfaceLevel());
        if (surfaceTop != null) {
            routerField(b, routerRoots, "preliminary_surface_level.density", surfaceTop.density());
            routerField(b, routerRoots, "preliminary_surface_level.upper_bound", surfaceTop.upperBound());
        } else {
            routerField(b, routerRoots, "preliminary_surface_level", router.preliminarySurfaceLevel());
        }
        routerField(b, routerRoots, "final_density", router.finalDensity());
        routerField(b, routerRoots, "vein_toggle", router.veinToggle());
        routerField(b, routerRoots, "vein_ridged", router.veinRidged());
        routerField(b, routerRoots, "vein_gap", router.veinGap());

        Map<String, Node> samplerRoots = new LinkedHashMap<>();
        // With no climate sampler, samplerRoots stays empty, so the size-6 check below skips the
        // global climate program.
        if (climateSampler != null) {
            routerField(b, samplerRoots, "sampler.temperature", climateSampler.temperature());
            routerField(b, samplerRoots, "sampler.humidity", climateSampler.humidity());
            routerField(b, samplerRoots, "sampler.continentalness", climateSampler.continentalness());
            routerField(b, samplerRoots, "sampler.erosion", climateSampler.erosion());
            routerField(b, samplerRoots, "sampler.depth", climateSampler.depth());
            routerField(b, samplerRoots, "sampler.weirdness", climateSampler.weirdness());
        }

        // The interpreter is built before codegen so that roots whose compile fails still have an
        // exact path in the ProgramSet.
        Interpreter interp = new Interpreter(b.specs(), b.blendedSpecs());

        // ---- column program over the interpolated markers ----
        ColumnTemplate column = null;
        List<Node.Marker> interpolated = collectInterpolated(routerRoots.values());
        // An empty marker list gives no column program, and later steps read column == null as the
        // vanilla corner path.
        if (!interpolated.isEmpty() && DfcConfig.columnPrograms()) {
            try {
                column = ProgramCompiler.compileColumn("router", interpolated, b.specs(), b.blendedSpecs());
                // coverage: every NoiseChunk-stateful marker compiled here is tracked
                for (Node.Marker m : column.statefulMarkers) {
                    report.statefulMarker(m.vanilla(), "final_density", m.type().name());
                }
            } catch (DfcCompileException e) {
                if (DfcConfig.failOnCodegenError()) {
                    throw e;
                }
                LOGGER.error("column program generation failed -> vanilla chunk corner noise", e);
                report.interpreterRouted("column", e.getMessage());
            }
        }

        // ---- per-cell programs ----
        List<CellTemplate> cells = new ArrayList<>();
        if (DfcConfig.cellPrograms()) {
            // Identity keys map each interpolated marker to its slot in the column program's
            // output order; cell programs read lerped values by this index.
            Map<Node.Marker, Integer> lerpIndex = new IdentityHashMap<>();
            for (int i = 0; i < interpolated.size(); i++) {
                lerpIndex.put(interpolated.get(i), i);
            }
            try {
                // Cell program 1: the main density, final_density plus the Beardifier as one
                // root-level ADD. A cache_once on the per-point path cannot share one value per
                // cell, so such a root is routed to the interpreter instead.
                Node finalDensity = routerRoots.get("final_density");
                // The beardifier bounds are given as 0..0 and the ADD keeps final_density's min
                // and max, so the root's range matches final_density alone.
                Node beard = new Node.Beardifier(DensityFunctions.BeardifierMarker.INSTANCE, 0.0D, 0.0D);
                Node mainRoot = new Node.Ap2(Node.Ap2Type.ADD, finalDensity, beard, finalDensity.min(),
                        finalDensity.max());
                // A cache_once reached per point would be shared wrongly across a cell, so such a
                // root is left to the interpreter rather than compiled.
                if (CellCacheOnce.onPointPath(mainRoot)) {
                    report.interpreterRouted("cell",
                            "final_density has a cache_once evaluated point by point inside the cell");
                } else {
                    cells.add(ProgramCompiler.compileCell("final_density", mainRoot, null, lerpIndex, b.specs(), b.blendedSpecs()));
                }
                // Cell program 2: the child of every cache_all_in_cell marker, under the same
                // cache_once restriction.
                for (Node.Marker m : collectMarkers(routerRoots.values(), Node.MarkerType.CACHE_ALL_IN_CELL)) {
                    if (CellCacheOnce.onPointPath(m.child())) {
                        report.interpreterRouted("cell",
                                "cache_all_in_cell has a cache_once evaluated point by point inside the cell");
                        continue;
                    }
                    cells.add(ProgramCompiler.compileCell("cache_all_in_cell", m.child(), m, lerpIndex, b.specs(), b.blendedSpecs()));
                }
                // Stateful markers are reported only after every cell compiles; on a failure the
                // catch clears all cells, so none of them is reported.
                for (CellTemplate t : cells) {
                    for (Node.Marker m : t.statefulMarkers) {
                        report.statefulMarker(m.vanilla(), "final_density(cell)", m.type().name(),
                                whyStateful(m));
                    }
                }
            } catch (DfcCompileException e) {
                if (DfcConfig.failOnCodegenError()) {
                    throw e;
                }
                LOGGER.error("cell program generation failed -> vanilla per-block density", e);
                report.interpreterRouted("cell", e.getMessage());
                // All or nothing: one failed cell program drops every cell program, so cells never
                // holds a partial set.
                cells.clear();
            }
        }

        // ---- climate point programs: chunk model (column mode) + global sampler (point mode) ----
        PointTemplate chunkSampler = null;
        if (DfcConfig.pointPrograms()) {
            try {
                // The order is temperature, vegetation, continents, erosion, depth, ridges, and
                // program outputs follow it; List.of throws on null, so every one of these roots
                // must exist.
                List<Node> climate = List.of(routerRoots.get("temperature"), routerRoots.get("vegetation"),
                        routerRoots.get("continents"), routerRoots.get("erosion"), routerRoots.get("depth"),
                        routerRoots.get("ridges"));
                chunkSampler = ProgramCompiler.compilePointTemplate("chunk-climate", climate,
                        b.specs(), b.blendedSpecs(), Emitter.Mode.COLUMN);
            } catch (DfcCompileException e) {
                if (DfcConfig.failOnCodegenError()) {
                    throw e;
                }
                LOGGER.error("climate sampler generation failed -> vanilla biome sampling", e);
                report.interpreterRouted("climate", e.getMessage());
            }
        }
        PointTemplate globalSampler = null;
        // Exactly six roots are present only when a climate sampler was given, one for each of its
        // six fields.
        if (DfcConfig.pointPrograms() && BoundSampler.GLOBAL && samplerRoots.size() == 6) {
            try {
                globalSampler = ProgramCompiler.compilePointTemplate("global-climate", List.copyOf(samplerRoots.values()),
                        b.specs(), b.blendedSpecs(), Emitter.Mode.POINT);
            } catch (DfcCompileException e) {
                if (DfcConfig.failOnCodegenError()) {
                    throw e;
                }
                LOGGER.error("global climate sampler generation failed -> vanilla path", e);
                report.interpreterRouted("climate-global", e.getMessage());
            }
        }

        // ---- surface levels: column walker + optional upper bound + the flat caches, which are
        // compiled as a separate point program and read by index ----
        SurfaceLevels.Templates surfaceLevels = null;
        Node levels = routerRoots.get(surfaceTop != null ? "preliminary_surface_level.density" : "preliminary_surface_level");
        Node upperBound = surfaceTop != null ? routerRoots.get("preliminary_surface_level.upper_bound") : null;
        // a null flat list means no surface-level programs are built
        List<Node.Marker> levelFlats = levels == null ? null : SurfaceLevels.flatCaches(levels);
        // Fold the upper bound's own flat caches into the walker's flat set, without duplicates.
        List<Node.Marker> upperFlats = upperBound == null ? List.of() : SurfaceLevels.flatCaches(upperBound);
        // upperFlats is never null here: it is either List.of() or the result of flatCaches on the
        // upper bound.
        if (levelFlats != null && upperFlats != null && !upperFlats.isEmpty()) {
            levelFlats = new ArrayList<>(levelFlats);
            for (Node.Marker m : upperFlats) {
                // Dedup uses List.contains, that is equals, so a marker seen in both trees gets
                // one flat slot. Example: level flats [A,B] plus upper flats [B,C] give [A,B,C].
                if (!levelFlats.contains(m)) {
                    levelFlats.add(m);
                }
            }
        }
        if (DfcConfig.pointPrograms() && SurfaceLevels.ENABLED && levelFlats != null && upperFlats != null) {
            try {
                PointTemplate walk = ProgramCompiler.compilePointTemplate("surface-levels", List.of(levels),
                        b.specs(), b.blendedSpecs(), Emitter.Mode.COLUMN);
                PointTemplate upper = upperBound == null ? null : ProgramCompiler.compilePointTemplate(
                        "surface-upper-bound", List.of(upperBound), b.specs(), b.blendedSpecs(), Emitter.Mode.COLUMN);
                PointTemplate flats = null;
                Map<DensityFunction, Integer> flatIndex = new IdentityHashMap<>();
                if (!levelFlats.isEmpty()) {
                    List<Node> children = new ArrayList<>();
                    for (Node.Marker m : levelFlats) {
                        // The index is keyed by the vanilla function's identity and equals the
                        // position of the child in the flats program output.
                        flatIndex.put(m.vanilla(), children.size());
                        children.add(m.child());
                    }
                    flats = ProgramCompiler.compilePointTemplate("surface-flats", children,
                            b.specs(), b.blendedSpecs(), Emitter.Mode.POINT);
                }
                surfaceLevels = new SurfaceLevels.Templates(walk, upper, flats, flatIndex, surfaceTop);
            } catch (DfcCompileException e) {
                if (DfcConfig.failOnCodegenError()) {
                    throw e;
                }
                LOGGER.error("surface level program generation failed -> vanilla surface levels", e);
                report.interpreterRouted("surface-levels", e.getMessage());
            }
        }

        // ---- sky bounds: only when the column program is stateless and reads no beardifier, and
        // there is exactly one cell program (final_density) with bounds and no stateful markers ----
        SkyBounds sky = null;
        // Sky bounds need one stateless final_density cell with known bounds; any stateful marker,
        // cache_all_in_cell program or beardifier read turns them off.
        if (column != null && column.statefulMarkers.isEmpty() && !column.readsBeardifier
                && cells.size() == 1 && cells.get(0).marker == null
                && cells.get(0).bounds != null && cells.get(0).statefulMarkers.isEmpty()) {
            SkyBounds.Result result = SkyBounds.of(column.rootMarkers, cells.get(0).bounds,
                    b.specs(), b.blendedSpecs());
            sky = result.bounds();
            if (sky == null) {
                LOGGER.info("sky corners: {} -> every corner computed", result.reason());
            }
        }

        // The border cache is only useful with a column program; 8192 is its size argument.
        BorderColumnCache borderCache = column != null && DfcConfig.borderColumnCache()
                ? new BorderColumnCache(8192) : null;
        long nanos = System.nanoTime() - t0;
        ProgramSet set = new ProgramSet(
                routerRoots, samplerRoots, b.specs(), b.blendedSpecs(), interp,
                column, List.copyOf(cells), chunkSampler, globalSampler, surfaceLevels, borderCache, report,
                b.internedNodeCount(), nanos, List.copyOf(externs), sky);

        // merge this compile's coverage into the global tracker
        report.mergeInto(CoverageReport.global());
        LOGGER.info("lowered {} router + {} sampler roots -> {} nodes, {} noise specs, {} blended; "
                        + "column: {} roots, {} externs; {} cell programs ({} ms)",
                routerRoots.size(), samplerRoots.size(), b.internedNodeCount(),
                b.specs().size(), b.blendedSpecs().size(),
                column == null ? 0 : column.rootCount(),
                column == null ? 0 : column.externTemplates.length,
                cells.size(), nanos / 1_000_000);
        report.logSummary(LOGGER, "coverage");
        // strict mode: any fallback or interpreter-routed root fails the compile.
        // PENDING_PORT entries do not count.
        if (report.hasFallbacks() && DfcConfig.failOnUnsupported()) {
            throw new IllegalStateException("[GA2/DFC] strict mode: density functions without lowering: "
                    + String.join("; ", report.lines()));
        }
        return set;
    }

    private static void routerField(IrBuilder b, Map<String, Node> out, String name, DensityFunction f) {
        out.put(name, b.build(name, f));
    }

    /** Why this stateful marker must stay in the wrapper, for the coverage line. */
    private static String whyStateful(Node.Marker m) {
        // Only CACHE_2D markers get a reason; other types report the default "no emulation yet"
        // text.
        if (m.type() != Node.MarkerType.CACHE_2D) {
            return "";
        }
        // The first y read found under the child is reported, since a y read keeps the marker from
        // being cached per column.
        java.lang.String y = new CoordDeps(true).firstReadingY(m.child());
        if (y != null) {
            return "its child reads y (" + y + ")";
        }
        return CellCacheOnce.reachesCacheOnce(m.child())
                ? "its child holds a cache_once" : "child "
                + Names.mojangSimpleName(m.child().getClass()) + " not reached by the column caches";
    }

    /** Every interpolated marker in the closure of {@code roots} (distinct, dedup'd). */
    static List<Node.Marker> collectInterpolated(Iterable<Node> roots) {
        return collectMarkers(roots, Node.MarkerType.INTERPOLATED);
    }

    /** Every marker of one type in the closure of {@code roots} (distinct, dedup'd). */
    static List<Node.Marker> collectMarkers(Iterable<Node> roots, Node.MarkerType type) {
        List<Node.Marker> out = new ArrayList<>();
        Map<Node, Boolean> seen = new IdentityHashMap<>();
        for (Node r : roots) {
            collect(r, seen, out, type);
        }
        return out;
    }

    private static void collect(Node n, Map<Node, Boolean> seen, List<Node.Marker> out,
                                Node.MarkerType type) {
        // Identity-based visited set: each shared node is walked once, which keeps the walk linear
        // on the DAG and adds each marker only once, in first-visit order.
        if (seen.put(n, Boolean.TRUE) != null) {
            return;
        }
        // A matching marker's children are still walked, so nested markers of the same type are
        // collected as well.
        if (n instanceof Node.Marker m && m.type() == type) {
            out.add(m);
        }
        for (Node c : RefCount.children(n)) {
            collect(c, seen, out, type);
        }
    }
}
