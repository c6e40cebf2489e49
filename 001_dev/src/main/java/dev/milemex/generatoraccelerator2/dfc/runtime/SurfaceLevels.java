package dev.milemex.generatoraccelerator2.dfc.runtime;

import dev.milemex.generatoraccelerator2.dfc.analysis.CoordDeps;
import dev.milemex.generatoraccelerator2.dfc.analysis.RefCount;
import dev.milemex.generatoraccelerator2.dfc.codegen.PointProgram;
import dev.milemex.generatoraccelerator2.dfc.codegen.PointTemplate;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

import javax.annotation.Nullable;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseRouter;

/**
 * The compiled {@code preliminary_surface_level} walk. For a {@code find_top_surface} shape the {@code upper_bound} program runs once per
 * column, then the {@code density} program runs per cell step downward until it turns positive; any other shape is one program evaluation.
 */
public final class SurfaceLevels {
    /** Kill-switch: set {@code -Dgeneratoraccelerator2.surfaceLevelProgram=false} to disable the compiled walk. */
    public static final boolean ENABLED = !"false".equals(
            System.getProperty("generatoraccelerator2.surfaceLevelProgram"));

    /** Column walks answered by the programs. */
    public static final LongAdder COLUMNS = new LongAdder();

    /** The field for the density of a {@code find_top_surface} surface level. */
    public static final String DENSITY = "preliminary_surface_level.density";

    /** The field for the upper bound of a {@code find_top_surface} surface level. */
    public static final String UPPER_BOUND = "preliminary_surface_level.upper_bound";

    /** The whole surface-level field, used when the shape is not recognized. */
    public static final String WHOLE = "preliminary_surface_level";

    /** The fields present for the surface level: the split density and upper-bound pair, else the whole field. */
    public static String[] fields(Map<String, Node> roots) {
        // The split pair is chosen only by the presence of DENSITY; UPPER_BOUND is assumed to
        // accompany it.
        return roots.containsKey(DENSITY) ? new String[]{DENSITY, UPPER_BOUND} : new String[]{WHOLE};
    }

    /** The compiled templates of the walk, the optional upper bound and the optional flat-cache table. */
    public record Templates(PointTemplate walk, @Nullable PointTemplate upper, @Nullable PointTemplate flats,
                            /** Flat-cache marker → index in the flat-cache table. */
                            Map<DensityFunction, Integer> flatIndex, @Nullable Top top) {}

    /** The recognized {@code find_top_surface} shape. */
    public record Top(DensityFunction density, DensityFunction upperBound, int lowerBound, int cellHeight) {
        /** The shape behind any holder wrappers, or {@code null} when it is not a {@code find_top_surface}. */
        @Nullable
        public static Top of(DensityFunction level) {
            DensityFunction f = level;
            // Unwraps any depth of holder references before matching the shape.
            while (f instanceof DensityFunctions.HolderHolder h) {
                f = h.function().value();
            }
            return f instanceof DensityFunctions.FindTopSurface t
                    ? new Top(t.density(), t.upperBound(), t.lowerBound(), t.cellHeight()) : null;
        }
    }

    /** Per-instance scratches over the programs. */
    private final PointProgram program;
    @Nullable private final PointProgram upper;
    @Nullable private final Top top;
    private final double[] scratch;
    private final double[] upperScratch;
    private final double[] out;
    @Nullable private final MutableContext moved; // reused context when every extern is a flat table value

    private SurfaceLevels(PointProgram program, @Nullable PointProgram upper, @Nullable Top top, boolean pure) {
        this.program = program;
        this.upper = upper;
        this.top = top;
        // At least one slot, so a program with no scratch still gets a valid array.
        this.scratch = new double[Math.max(1, program.scratchSize)];
        this.upperScratch = upper == null ? null : new double[Math.max(1, upper.scratchSize)];
        // Sized for the larger root count of the two programs, because both write into the same
        // out array.
        this.out = new double[Math.max(program.rootCount, upper == null ? 0 : upper.rootCount)];
        // A reused context is only allowed when every extern is a flat table value. Those read
        // coordinates immediately and do not retain the context.
        this.moved = pure ? new MutableContext() : null;
    }

    /** A fresh instance over the templates' instantiations. */
    public static SurfaceLevels bind(Templates templates, NoiseRouter base, NoiseRouter wrapped) {
        return bind(templates, MarkerPairing.of(base, wrapped));
    }

    public static SurfaceLevels bind(Templates templates, MarkerPairing pairing) {
        // Flat caches read one shared per-column table filled by the flats program.
        FlatColumn flats = templates.flats() == null ? null
                : new FlatColumn(templates.flats().instantiate(Arrays.stream(templates.flats().externTemplates)
                        .map(pairing::resolve).toArray(DensityFunction[]::new)));
        // A one-element array lets instantiate clear the flag across both the walk and the upper
        // programs. It starts true only when the flats program itself has no externs.
        boolean[] pure = {templates.flats() == null || templates.flats().externTemplates.length == 0};
        // The walk and upper programs share the single FlatColumn, so a column's table is computed
        // once for both.
        PointProgram walk = instantiate(templates.walk(), templates, flats, pairing, pure);
        PointProgram upper = templates.upper() == null ? null : instantiate(templates.upper(), templates, flats, pairing, pure);
        return new SurfaceLevels(walk, upper, templates.top(), pure[0]);
    }

    private static PointProgram instantiate(PointTemplate template, Templates templates, @Nullable FlatColumn flats,
                                            MarkerPairing pairing, boolean[] pure) {
        DensityFunction[] externs = new DensityFunction[template.externTemplates.length];
        for (int i = 0; i < externs.length; i++) {
            Integer flat = templates.flatIndex().get(template.externTemplates[i]);
            externs[i] = flat != null ? new FlatValue(flats, flat) : pairing.resolve(template.externTemplates[i]);
            pure[0] &= flat != null; // any extern resolved to a vanilla function makes the instance impure
        }
        return template.instantiate(externs);
    }

    /** The column's surface level. */
    public int level(int x, int z) {
        COLUMNS.increment();
        MutableContext moved = this.moved;
        Top top = this.top;
        if (top == null) { // no top-surface shape: one evaluation of the whole field
            // Reaching here requires upper to be non-null whenever top is non-null; the compile
            // step pairs them.
            program.computeColumnPoint(moved != null ? moved.at(x, 0, z) : new DensityFunction.SinglePointContext(x, 0, z), scratch, out, false);
            return Mth.floor(out[0]);
        }
        upper.computeColumnPoint(moved != null ? moved.at(x, 0, z) : new DensityFunction.SinglePointContext(x, 0, z), upperScratch, out, false);
        int cellHeight = top.cellHeight();
        int lowerBound = top.lowerBound();
        // Snaps the upper bound down to a cell boundary. For example, an upper bound of 70.5 with
        // cellHeight 8 gives floor(8.81)*8 = 64. A negative bound floors toward negative infinity,
        // so -3 gives -8.
        int topY = Mth.floor(out[0] / cellHeight) * cellHeight;
        // If the start is at or below the lower bound, the walk never runs and the lower bound is
        // returned.
        if (topY <= lowerBound) {
            return lowerBound;
        }
        boolean hoisted = false; // only the column's first point computes the x/z-only values
        for (int y = topY; y >= lowerBound; y -= cellHeight) {
            // Passing hoisted after the first point reuses the x/z-only values already in the
            // scratch. This is valid only because x and z stay fixed within this loop.
            program.computeColumnPoint(moved != null ? moved.at(x, y, z) : new DensityFunction.SinglePointContext(x, y, z), scratch, out, hoisted);
            hoisted = true;
            if (out[0] > 0.0D) {
                return y;
            }
        }
        // No positive density down to the lower bound falls back to the lower bound itself.
        return lowerBound;
    }

    /** The flat_cache markers in a graph, or {@code null} when any of them depends on more than x and z. */
    @Nullable
    public static List<Node.Marker> flatCaches(Node root) {
        CoordDeps deps = new CoordDeps(false);
        Map<Node, Boolean> seen = new IdentityHashMap<>();
        ArrayDeque<Node> stack = new ArrayDeque<>();
        List<Node.Marker> out = new ArrayList<>();
        stack.push(root);
        while (!stack.isEmpty()) {
            Node n = stack.pop();
            // An identity-keyed seen set visits each shared node once, so a DAG costs linear time.
            if (seen.put(n, Boolean.TRUE) != null) {
                continue;
            }
            if (n instanceof Node.Marker m && m.type() == Node.MarkerType.FLAT_CACHE) {
                // A single flat cache that depends on y rejects the whole graph, so no partial
                // table is built.
                if (!deps.of(m.child()).isXzOrConst()) {
                    return null;
                }
                // Children of an accepted marker are not traversed; its subtree is evaluated by
                // the flats program.
                out.add(m);
            } else {
                for (Node c : RefCount.children(n)) {
                    stack.push(c);
                }
            }
        }
        return out;
    }

    /** The per-column flat-cache table: the program runs once per column, markers return their table entry. */
    private static final class FlatColumn {
        private final PointProgram program;
        private final double[] scratch;
        private final double[] values;
        private boolean valid;
        private int x;
        private int z;

        FlatColumn(PointProgram program) {
            this.program = program;
            this.scratch = new double[Math.max(1, program.scratchSize)];
            this.values = new double[program.rootCount];
        }

        double value(DensityFunction.FunctionContext ctx, int index) {
            int bx = ctx.blockX();
            int bz = ctx.blockZ();
            // Recomputes the whole table only when the column changes, so every marker read in the
            // same x/z is a cached array lookup. The y coordinate is ignored.
            if (!valid || bx != x || bz != z) {
                program.computeAll(ctx, scratch, values);
                valid = true;
                x = bx;
                z = bz;
            }
            return values[index];
        }
    }

    /** A resolved flat-cache marker: reads its entry of the column table. */
    private record FlatValue(FlatColumn column, int index) implements DensityFunction {
        @Override
        public double compute(FunctionContext context) {
            return column.value(context, index);
        }

        @Override
        public void fillArray(double[] array, ContextProvider provider) {
            provider.fillAllDirectly(array, this);
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(this);
        }

        @Override
        public double minValue() {
            // Unbounded range, since the table value's range is not tracked here.
            return Double.NEGATIVE_INFINITY;
        }

        @Override
        public double maxValue() {
            return Double.POSITIVE_INFINITY;
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            throw new UnsupportedOperationException("a compiled surface level value has no codec");
        }
    }
}
