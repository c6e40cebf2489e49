package dev.milemex.generatoraccelerator2.dfc.runtime;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.aquifer.CellAir;
import dev.milemex.generatoraccelerator2.dfc.DfcConfig;
import dev.milemex.generatoraccelerator2.dfc.analysis.CellBounds;
import dev.milemex.generatoraccelerator2.dfc.analysis.SkyBounds;
import dev.milemex.generatoraccelerator2.dfc.codegen.CellProgram;
import dev.milemex.generatoraccelerator2.dfc.codegen.CellTemplate;
import dev.milemex.generatoraccelerator2.dfc.codegen.ColumnProgram;
import dev.milemex.generatoraccelerator2.dfc.codegen.ColumnTemplate;
import dev.milemex.generatoraccelerator2.dfc.ir.Node;
import dev.milemex.generatoraccelerator2.dfc.pipeline.Compiler;
import dev.milemex.generatoraccelerator2.mixin.dfc.NoiseChunkAccessor;
import dev.milemex.generatoraccelerator2.mixin.dfc.NoiseInterpolatorAccessor;
import dev.milemex.generatoraccelerator2.platform.Names;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import javax.annotation.Nullable;

import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Per-chunk binding of the compiled column and cell programs.
 *
 * <ul>
 *   <li>{@link #fillSliceColumn} fills all column roots at the current block column once and copies
 *       out the slice of the interpolator that asked for it.</li>
 *   <li>{@link #fillCell} evaluates a recognized cell filler from the 8 corner values of each
 *       interpolator root through the cell program, optionally only classifying the cell.</li>
 * </ul>
 */
public final class ChunkBinding {

    /** Warnings rate limit: at most 3 column-binding incompleteness logs per process. */
    private static final AtomicInteger DIAG_LOGS = new AtomicInteger();

    private final NoiseChunk chunk;
    private final NoiseChunkAccessor acc;
    private final ColumnProgram column; // null: column interception disabled
    private final Map<NoiseChunk.NoiseInterpolator, Integer> rootIndex = new IdentityHashMap<>();
    /** rootIndex's inverse: the interpolator bound to each vanilla marker/root. */
    private final NoiseChunk.NoiseInterpolator[] interpolatorByRoot;

    private final double[] columnScratch;
    /** out[root][cornerY]; refilled per block column. */
    private final double[][] out;
    private final int cellCountY;
    private final int cellNoiseMinY;
    private final int cellHeight;

    private final int cellWidth;
    private int lastColumnX = Integer.MIN_VALUE;
    private int lastColumnZ = Integer.MIN_VALUE;

    /** The rows the current column's slices are copied from, when not served by a cached snapshot. */
    private double[][] current;

    /** Shared cache of border columns; null when border caching doesn't apply. */
    private BorderColumnCache borderCache;

    /** Block columns visited, whether computed or served from the cache. */
    public long columnsFilled;

    /** Cell interception: the wrapped cell filler mapped to its program index. */
    private final Map<DensityFunction, Integer> cellIndex = new IdentityHashMap<>();
    private final CellProgram[] cells;
    private final double[][] cellScratch;
    /**
     * The corner values of the interpolators feeding the current cell: 8 consecutive slots per
     * interpolator root — {@code [b+0]=noise000}, {@code [b+1]=noise100}, .., {@code [b+4]=noise001},
     * .., {@code [b+7]=noise111}. Refreshed by {@link #loadCorners}.
     */
    private final double[] corners;

    /** Beardifier culling by block box; null when the beardifier can't be culled. */
    private final BeardCuller culler;
    /** True when the beardifier must be applied to every cell. */
    private final boolean beardEverywhere;
    public long cellsFilled;
    public long cellsWithBeard;

    /** Per-cell value bounds, parallel to {@code cells}; null entries classify nothing. */
    private final CellBounds[] bounds;
    /** Whether the chunk's blender is empty; passed to the bounds classifier. */
    private final boolean blenderEmpty;
    /** When non-null, cell fills into this array only classify, stashing the cell for
     * {@link #fillCurrentCell}. */
    private double[] classifyValues;

    /** Air check a sky-classified cell must pass to be skipped. */
    private CellSkipper skipper;

    /** Classify-then-fill: the stashed cell program, and its parameters. */
    private CellProgram pendingProgram;
    private int pendingIndex;
    private double[] pendingValues;
    private int pendingX0;
    private int pendingY0;
    private int pendingZ0;

    /** Cell classification counters. */
    public long cellsSky;
    public long cellsSolid;

    /** Sky predictor; null when inactive for this chunk. */
    @Nullable
    private SkyBounds.Column sky;

    /** Corners per axis of the planned sky grid; 0 when no plan is active. */
    private int skySide;
    private int skyMinX, skyMinZ;
    /** Per corner: highest slice the column fill must compute; slices above it are left NaN. */
    private int[] skyNeed;
    /** Per corner: number of leading slices already computed. */
    private int[] skyHave;
    /** Per cell: lowest cell layer planned as sky, cellCountY when none. */
    private int[] skyFrom;
    /** Buffer for partial column fills, keeping the shared out rows untouched. */
    private double[][] partOut;

    /** Sky plans made across the process. */
    public static final LongAdder SKY_PLANS = new LongAdder();

    /** Corner slices left uncomputed by sky planning. */
    public static final LongAdder SKY_CORNERS_SKIPPED = new LongAdder();
    /** Corner slices computed afterwards to complete planned cells. */
    public static final LongAdder SKY_CORNERS_COMPLETED = new LongAdder();
    /** When positive, every Nth planned-sky cell is completed and fully filled instead of skipped;
     * 0 skips every planned cell that passes the air check. */
    public static int COMPLETE_EVERY;
    private int completeSeen;
    /** Sky test scratch (lazy). */
    private double[] skyLo;
    private double[] skyHi;
    /** The cached snapshot the current column's slices are copied from; null when {@code current} is used. */
    private double[] currentShared;

    private ChunkBinding(
            NoiseChunk chunk, ColumnProgram column, int columnRoots, int columnScratch,
            CellProgram[] cells, int[] cellScratch, CellBounds[] bounds,
            BeardCuller culler, boolean beardEverywhere) {
        this.chunk = chunk;
        this.acc = (NoiseChunkAccessor) chunk;
        this.column = column;
        this.cellCountY = acc.ga2$cellCountY();
        this.cellNoiseMinY = acc.ga2$cellNoiseMinY();
        this.cellHeight = acc.ga2$cellHeight();
        this.cellWidth = acc.ga2$cellWidth();
        this.interpolatorByRoot = new NoiseChunk.NoiseInterpolator[columnRoots];
        // Both arrays get at least one slot, so that an empty size still yields an array to pass
        // along.
        this.columnScratch = new double[Math.max(1, columnScratch)];
        this.out = new double[columnRoots][cellCountY + 1];

        this.cells = cells;
        this.cellScratch = new double[cells.length][];
        for (int i = 0; i < cells.length; i++) {
            this.cellScratch[i] = new double[Math.max(1, cellScratch[i])];
        }
        // The corners array has eight slots per root, with at least eight in all even when there
        // are no roots.
        this.corners = new double[Math.max(8, columnRoots * 8)];
        this.bounds = bounds;
        this.blenderEmpty = chunk.getBlender() == Blender.empty();
        this.culler = culler;
        this.beardEverywhere = beardEverywhere;
    }

    /**
     * Binds the shared programs to one chunk. Column pairing and cell pairing degrade independently;
     * cell interception additionally requires complete column pairing.
     */
    public static ChunkBinding bind(NoiseChunk chunk, ProgramSet set, NoiseRouter baseRouter, NoiseRouter wrappedRouter) {
        return bind(chunk, set, MarkerPairing.of(baseRouter, wrappedRouter));
    }

    public static ChunkBinding bind(NoiseChunk chunk, ProgramSet set, MarkerPairing pairing) {
        NoiseChunkAccessor acc = (NoiseChunkAccessor) chunk;
        pairing.put(DensityFunctions.BeardifierMarker.INSTANCE, acc.ga2$beardifier());
        ColumnTemplate columnTemplate = DfcConfig.columnPrograms() ? set.column() : null;
        ColumnProgram column = null;
        int columnRoots = 0;
        if (columnTemplate != null) {
            column = columnTemplate.instantiate(resolve(pairing, columnTemplate.externTemplates));
            columnRoots = columnTemplate.rootCount();
        }
        // Root markers are paired even when column programs are off.
        List<Node.Marker> rootMarkers = set.column() != null ? set.column().rootMarkers : List.of();
        columnRoots = Math.max(columnRoots, rootMarkers.size());

        List<CellTemplate> cellTemplates = DfcConfig.cellPrograms() ? set.cells() : List.of();
        CellProgram[] cells = new CellProgram[cellTemplates.size()];
        int[] cellScratch = new int[cells.length];
        CellBounds[] bounds = new CellBounds[cells.length];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = cellTemplates.get(i).instantiate(resolve(pairing, cellTemplates.get(i).externTemplates));
            cellScratch[i] = cellTemplates.get(i).scratchSize();
            // One classifier per chunk binding: CellBounds keeps mutable state.
            bounds[i] = cellTemplates.get(i).bounds == null ? null : cellTemplates.get(i).bounds.fresh();
        }

        // Only vanilla's exact Beardifier class is culled; any other non-marker beardifier applies
        // to every cell.
        DensityFunction beardifier = acc.ga2$beardifier();
        // The getClass check keeps subclasses out, so culling applies only to a beardifier that
        // BeardCuller.mayCull accepts.
        BeardCuller culler = beardifier instanceof Beardifier bd
                && bd.getClass() == Beardifier.class && BeardCuller.mayCull(bd) ? BeardCuller.of(bd) : null;
        boolean beardEverywhere = culler == null
                && beardifier != DensityFunctions.BeardifierMarker.INSTANCE;
        ChunkBinding binding = new ChunkBinding(
                chunk, column, columnRoots,
                columnTemplate == null ? 0 : columnTemplate.scratchSize(),
                cells, cellScratch, bounds, culler, beardEverywhere);
        // Border snapshots are shared between chunks, so they are used only when the column values
        // depend on position alone. That rules out blending, stateful markers and reading the
        // beardifier.
        if (columnTemplate != null && DfcConfig.borderColumnCache()
                && chunk.getBlender() == Blender.empty()
                && columnTemplate.statefulMarkers.isEmpty() && !columnTemplate.readsBeardifier
                && set.borderCache() != null) {
            binding.borderCache = set.borderCache();
        }
        for (int r = 0; r < rootMarkers.size(); r++) {
            DensityFunction wrapper = pairing.lookup(rootMarkers.get(r).vanilla());
            if (wrapper instanceof NoiseChunk.NoiseInterpolator interpolator) {
                binding.rootIndex.put(interpolator, r);
                binding.interpolatorByRoot[r] = interpolator;
            }
        }
        // Incomplete pairing leaves the unpaired interpolators on vanilla's path; it is logged, rate-limited.
        List<NoiseChunk.NoiseInterpolator> chunkInterpolators = acc.ga2$interpolators();
        // Pairing is complete only when the paired set equals the chunk's interpolator set
        // exactly: equal size, plus containment.
        boolean complete = binding.rootIndex.size() == chunkInterpolators.size()
                && binding.rootIndex.keySet().containsAll(chunkInterpolators);
        // getAndIncrement keeps counting after the first three, so only the first three incomplete
        // bindings in the process are logged.
        if (!complete && DIAG_LOGS.getAndIncrement() < 3) {
            StringBuilder sb = new StringBuilder();
            sb.append("column binding incomplete: chunk has ").append(chunkInterpolators.size())
                    .append(" interpolators, ").append(binding.rootIndex.size())
                    .append(" paired of ").append(rootMarkers.size()).append(" markers; blender empty=")
                    .append(chunk.getBlender() == Blender.empty()).append("; walk divergences=")
                    .append(pairing.divergences());
            for (int r = 0; r < rootMarkers.size(); r++) {
                DensityFunction w = pairing.lookup(rootMarkers.get(r).vanilla());
                sb.append("\n  marker ").append(r).append(" -> ")
                        .append(w == null ? "null" : Names.mojangSimpleName(w.getClass()))
                        .append(w instanceof NoiseChunk.NoiseInterpolator ni
                                && chunkInterpolators.contains(ni)
                                ? " (in chunk list)" : " (NOT in chunk list)");
            }
            int idx = 0;
            for (NoiseChunk.NoiseInterpolator ni : chunkInterpolators) {
                sb.append("\n  chunk interpolator ").append(idx++)
                        .append(" wrapped=").append(Names.mojangSimpleName(ni.wrapped().getClass()))
                        .append(binding.rootIndex.containsKey(ni) ? " paired" : " UNPAIRED");
            }
            Compiler.LOGGER.warn(sb.toString());
        }
        List<DensityFunction> cellCaches = acc.ga2$cellCaches();
        Map<DensityFunction, Boolean> claimed = new IdentityHashMap<>();
        for (int i = 0; i < cellTemplates.size(); i++) {
            Node.Marker marker = cellTemplates.get(i).marker;
            if (marker == null) {
                continue;
            }
            DensityFunction wrapper = pairing.lookup(marker.vanilla());
            if (wrapper instanceof DensityFunctions.MarkerOrMarked mm) {
                binding.cellIndex.put(mm.wrapped(), i);
                claimed.put(wrapper, Boolean.TRUE);
            }
        }
        // Marker-less cells pair with the first unclaimed cell cache, in list order.
        for (int i = 0; i < cellTemplates.size(); i++) {
            if (cellTemplates.get(i).marker != null) {
                continue;
            }
            // Each cache is claimed at most once. A marker-less template left with no unclaimed
            // cache stays unbound and falls back to vanilla's filler.
            for (DensityFunction cache : cellCaches) {
                if (!claimed.containsKey(cache) && cache instanceof DensityFunctions.MarkerOrMarked mm) {
                    binding.cellIndex.put(mm.wrapped(), i);
                    claimed.put(cache, Boolean.TRUE);
                    break;
                }
            }
        }
        // Cell fills are intercepted only when every chunk interpolator is paired.
        if (!complete) {
            binding.cellIndex.clear();
        }

        // Sky prediction needs complete pairing, an empty blender, no unconditional beard, a single
        // marker-less cell program, and cell verification off.
        SkyBounds skyTemplate = set.sky();
        // Planned sky needs a single marker-less cell program. That is why plannedSky ignores
        // which filler is being written.
        if (skyTemplate != null && SkyBounds.ENABLED && column != null && complete
                && binding.blenderEmpty && !beardEverywhere && cells.length == 1
                && cellTemplates.get(0).marker == null && VERIFY_CELLS == 0) {
            binding.sky = skyTemplate.forChunk(resolve(pairing, skyTemplate.externTemplates()));
        }
        return binding;
    }

    /** Block y of corner layer {@code j}. */
    private int cornerY(int j) {
        return (j + cellNoiseMinY) * cellHeight;
    }

    /**
     * Plans which upper cells of the chunk are sky: finds each corner column's lowest sky layer,
     * folds the corners into per-cell floors, and derives how many slices each corner column must
     * compute. Leaves no plan when nothing can be skipped.
     */
    public void planSky(int minX, int minZ, @Nullable Aquifer.FluidPicker picker) {
        skySide = 0;
        // A plan needs classification armed (classifyValues non-null) and a cell width that
        // divides 16, so that the corner grid of (16 / cellWidth) + 1 per side covers the chunk
        // exactly. For cellWidth 4 that is 5 x 5 corners.
        if (sky == null || picker == null || classifyValues == null || cellWidth <= 0 || 16 % cellWidth != 0) {
            return;
        }
        int cells = 16 / cellWidth;
        int side = cells + 1;
        int pickFrom = cellCountY; // lowest layer from which the fluid picker gives only air, no lava
        // The scan moves down from the top layer and stops at the first layer the fluid picker
        // cannot prove to be lava-free air. Because of that, pickFrom is the lowest layer of a
        // contiguous air run that reaches the top.
        for (int cy = cellCountY - 1; cy >= 0; cy--) {
            int y0 = cornerY(cy);
            if (!CellAir.noLava(picker, minX, y0, minZ, cellWidth, cellHeight)
                    || !CellAir.allAir(picker, minX, y0, minZ, cellWidth, cellHeight)) {
                break;
            }
            pickFrom = cy;
        }
        if (pickFrom >= cellCountY) {
            return;
        }
        int roots = interpolatorByRoot.length;
        int[] from = new int[side * side];
        double[][] lo = new double[side * side][roots];
        double[][] hi = new double[side * side][roots];
        int guess = pickFrom;
        for (int i = 0; i < side; i++) {
            for (int k = 0; k < side; k++) {
                int c = i * side + k;
                int x = minX + i * cellWidth;
                int z = minZ + k * cellWidth;
                sky.column(x, cornerY(0), z);
                // The search does not go below pickFrom, so no corner's frontier lies where the
                // fluid picker could place water or lava.
                from[c] = lowestSky(x, z, guess, pickFrom, lo[c], hi[c]);
                // Adjacent corners have nearby frontiers: seed the next search with this one.
                if (from[c] < cellCountY) {
                    guess = from[c];
                }
            }
        }
        // A cell is planned sky from the highest frontier of its four corners, if the union of their
        // root bounds still proves sky there.
        int[] cellFrom = new int[cells * cells];
        double[] unionLo = new double[roots];
        double[] unionHi = new double[roots];
        int top = cornerY(cellCountY) - 1;
        boolean any = false;
        for (int a = 0; a < cells; a++) {
            for (int b = 0; b < cells; b++) {
                int c00 = a * side + b;
                int c10 = (a + 1) * side + b;
                int c01 = a * side + b + 1;
                int c11 = (a + 1) * side + b + 1;
                // A cell can be sky only from a layer at which all four of its corners are sky, so
                // the highest of the four corner frontiers is taken. A frontier of cellCountY
                // means the cell is not planned at all.
                int j0 = Math.max(Math.max(from[c00], from[c10]), Math.max(from[c01], from[c11]));
                int x0 = minX + a * cellWidth;
                int z0 = minZ + b * cellWidth;
                if (j0 < cellCountY) {
                    for (int r = 0; r < roots; r++) {
                        unionLo[r] = Math.min(Math.min(lo[c00][r], lo[c10][r]), Math.min(lo[c01][r], lo[c11][r]));
                        unionHi[r] = Math.max(Math.max(hi[c00][r], hi[c10][r]), Math.max(hi[c01][r], hi[c11][r]));
                    }
                    // Each corner's bounds were proven only for that corner. The cell's interior
                    // is covered by the union of the four corners' bounds, checked once more over
                    // the cell's full width.
                    if (!sky.sky(unionLo, unionHi, x0, cornerY(j0), z0, cellWidth, top)) {
                        j0 = cellCountY;
                    }
                }
                // Layers the beardifier may reach stay unplanned.
                if (culler != null) {
                    // The scan starts at the top layer and moves down. The first layer, counting
                    // down, that the beardifier box touches moves the floor to just above it, so
                    // no planned cell can be touched by the beard.
                    for (int cy = cellCountY - 1; cy >= j0; cy--) {
                        int y0 = cornerY(cy);
                        if (culler.intersects(x0, y0, z0, x0 + cellWidth - 1, y0 + cellHeight - 1, z0 + cellWidth - 1)) {
                            j0 = cy + 1;
                            break;
                        }
                    }
                }
                cellFrom[a * cells + b] = j0;
                any |= j0 < cellCountY;
            }
        }
        if (!any) {
            return;
        }
        // Each corner must be computed up to the highest floor of the cells around it.
        int[] need = new int[side * side];
        for (int i = 0; i < side; i++) {
            for (int k = 0; k < side; k++) {
                int n = 0;
                // Corner (i, k) is shared by up to four cells, (i-1..i, k-1..k), clamped to the
                // grid edges. It must be computed up to the highest floor among them, since every
                // layer below a floor is filled normally.
                for (int a = Math.max(0, i - 1); a <= Math.min(cells - 1, i); a++) {
                    for (int b = Math.max(0, k - 1); b <= Math.min(cells - 1, k); b++) {
                        n = Math.max(n, cellFrom[a * cells + b]);
                    }
                }
                // need is the highest slice index to compute. A cell with floor cellCountY needs
                // every slice, 0..cellCountY.
                need[i * side + k] = Math.min(n, cellCountY);
            }
        }
        skyFrom = cellFrom;
        skyNeed = need;
        skyHave = new int[side * side];
        skyMinX = minX;
        skyMinZ = minZ;
        skySide = side;
        SKY_PLANS.increment();
    }

    /**
     * Lowest layer at or above {@code min} from which the column is sky, cellCountY when none;
     * leaves that layer's root bounds in {@code lo}/{@code hi}.
     */
    private int lowestSky(int x, int z, int guess, int min, double[] lo, double[] hi) {
        int top = cellCountY - 1;
        int g = Math.max(min, Math.min(top, guess));
        // Gallop out from the guess to bracket the frontier, then bisect.
        int low;
        int high;
        if (skyAt(x, z, g)) {
            high = g;
            low = min;
            // The search gallops downward in doubling steps while the column stays sky, which
            // brackets the frontier in [low, high]. For example, sky at g=20, 19, 17 and 13 but
            // not at 5 gives low=6 and high=13.
            for (int step = 1; high - step >= min; step <<= 1) {
                int t = high - step;
                if (!skyAt(x, z, t)) {
                    low = t + 1;
                    break;
                }
                high = t;
            }
        } else {
            low = g + 1;
            high = cellCountY;
            // The search gallops upward in doubling steps while the column is not sky. If no sky
            // is found, high stays cellCountY and the bisection returns "none".
            for (int step = 1; low + step - 1 <= top; step <<= 1) {
                int t = low + step - 1;
                if (skyAt(x, z, t)) {
                    high = t;
                    break;
                }
                low = t + 1;
            }
        }
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (skyAt(x, z, mid)) {
                high = mid;
            } else {
                low = mid + 1;
            }
        }
        if (low < cellCountY) {
            // The bounds are recomputed for the final layer only, because each skyAt probe
            // overwrites the shared scratch arrays.
            sky.roots(cornerY(low), cornerY(cellCountY), lo, hi); // the frontier's bounds for the caller
        }
        return low;
    }

    private boolean skyAt(int x, int z, int cy) {
        double[] lo = skyLo;
        double[] hi = skyHi;
        if (lo == null) {
            lo = skyLo = new double[interpolatorByRoot.length];
            hi = skyHi = new double[interpolatorByRoot.length];
        }
        sky.roots(cornerY(cy), cornerY(cellCountY), lo, hi);
        return sky.sky(lo, hi, x, cornerY(cy), z, cellWidth, cornerY(cellCountY) - 1);
    }

    /** Computes slices [from, to] of a column into partOut, leaving the shared out rows untouched. */
    private void computePart(int x, int z, int from, int to) {
        double[][] part = partOut;
        if (part == null) {
            part = partOut = new double[out.length][cellCountY + 1];
        }
        column.fillColumn(chunk, columnScratch, part, x, z, cellNoiseMinY + from, cellHeight, to - from);
    }

    /** The corner's planned highest slice — cellCountY (compute all) when nothing is planned. */
    private int plannedNeed(int x, int z) {
        if (skySide == 0) {
            return cellCountY;
        }
        int dx = x - skyMinX;
        int dz = z - skyMinZ;
        int i = dx / cellWidth;
        int k = dz / cellWidth;
        // Only positions exactly on the planned grid carry a plan. Any other column, including one
        // outside the grid, computes all slices.
        if (dx < 0 || dz < 0 || dx != i * cellWidth || dz != k * cellWidth || i >= skySide || k >= skySide) {
            return cellCountY;
        }
        return skyNeed[i * skySide + k];
    }

    /** Records the number of leading slices computed for a planned corner. */
    private void setHave(int x, int z, int have) {
        if (skySide == 0) {
            return;
        }
        int dx = x - skyMinX;
        int dz = z - skyMinZ;
        int i = dx / cellWidth;
        int k = dz / cellWidth;
        if (dx >= 0 && dz >= 0 && dx == i * cellWidth && dz == k * cellWidth
                && i < skySide && k < skySide) {
            skyHave[i * skySide + k] = have;
        }
    }

    private static DensityFunction[] resolve(MarkerPairing pairing, DensityFunction[] templates) {
        DensityFunction[] externs = new DensityFunction[templates.length];
        for (int i = 0; i < externs.length; i++) {
            externs[i] = pairing.resolve(templates[i]);
        }
        return externs;
    }

    /** @return whether the interpolator is bound to a column program slot. */
    public boolean handles(NoiseChunk.NoiseInterpolator interpolator) {
        return column != null && rootIndex.containsKey(interpolator);
    }

    /** @return whether the filler is a recognized cell filler with a bound program for this chunk. */
    public boolean handlesCell(DensityFunction filler) {
        return cellIndex.containsKey(filler);
    }

    /**
     * Fills all column roots once per block column (from the border cache when it holds enough),
     * copies the requested interpolator's slice into {@code target}, and advances the chunk's
     * interpolation counter.
     */
    public void fillSliceColumn(NoiseChunk.NoiseInterpolator interpolator, double[] target) {
        int x = acc.ga2$cellStartBlockX();
        int z = acc.ga2$cellStartBlockZ();
        int stride = cellCountY + 1;
        if (x != lastColumnX || z != lastColumnZ) {
            int need = plannedNeed(x, z);
            int countAt = out.length * stride;
            BorderColumnCache cache = BorderColumnCache.border(x, z) ? borderCache : null;
            long key = cache == null ? 0 : BorderColumnCache.key(
                    Math.floorDiv(x, cellWidth), Math.floorDiv(z, cellWidth), cellNoiseMinY, cellCountY);
            double[] cached = cache == null ? null : cache.get(key);
            // Each cache snapshot is the root rows laid end to end (root r starts at r * stride),
            // followed by its count of valid leading slices at index countAt. A snapshot holding
            // exactly need slices is too short, because slices 0..need must all be valid; it has
            // to hold more than need.
            if (cached != null && (int) cached[countAt] > need) {
                // Everything needed fits the snapshot: read from it and fill nothing.
                currentShared = cached;
                current = null;
                setHave(x, z, (int) cached[countAt]);
            } else {
                // Slices below have came from the snapshot and are reused. fillCorners computes
                // only slices have..need and does nothing when have exceeds need.
                int have = 0; // leading slices already valid from the snapshot
                if (cached != null) {
                    have = (int) cached[countAt];
                    for (int r = 0; r < out.length; r++) {
                        System.arraycopy(cached, r * stride, out[r], 0, stride);
                    }
                }
                fillCorners(x, z, have, need);
                current = out;
                currentShared = null;
                setHave(x, z, need + 1);
                if (cache != null) {
                    // Miss, or a snapshot too short for this request: store the new fill.
                    double[] snapshot = new double[countAt + 1 + 2];
                    for (int r = 0; r < out.length; r++) {
                        System.arraycopy(out[r], 0, snapshot, r * stride, stride);
                    }
                    // Slices 0..need are now valid, so need + 1 of them are recorded. Slices above
                    // need were filled with NaN, and the count keeps a later reader from trusting
                    // them.
                    snapshot[countAt] = need + 1;
                    cache.put(key, snapshot);
                }
            }
            lastColumnX = x;
            lastColumnZ = z;
            columnsFilled++;
        }
        // Copy out the requested root's slice.
        int root = rootIndex.get(interpolator);
        double[] shared = currentShared;
        if (shared != null) {
            System.arraycopy(shared, root * stride, target, 0, stride);
        } else {
            System.arraycopy(current[root], 0, target, 0, stride);
        }
        ((Ga2NoiseChunk) chunk).ga2$advanceInterpolationCounter(stride);
    }

    /** Computes slices [from, to] of the column into out; slices above {@code to} are set to NaN. */
    private void fillCorners(int x, int z, int from, int to) {
        int stride = cellCountY + 1;
        // A fresh fill writes straight into out. A fill that resumes part-way goes through
        // partOut, because fillColumn writes from index 0 of its target rows.
        if (from == 0) {
            column.fillColumn(chunk, columnScratch, out, x, z, cellNoiseMinY, cellHeight, to);
        } else if (from <= to) {
            computePart(x, z, from, to);
            for (int r = 0; r < out.length; r++) {
                // computePart wrote slices from..to at partOut indices 0..to-from, so they are
                // shifted up by from as they are copied into out.
                System.arraycopy(partOut[r], 0, out[r], from, to - from + 1);
            }
        }
        // A corner that is not fully computed gets NaN above its planned top, so any later read of
        // an unplanned slice shows up as NaN instead of a stale value from an earlier column.
        if (to < cellCountY) {
            for (int r = 0; r < out.length; r++) {
                Arrays.fill(out[r], to + 1, stride, Double.NaN);
            }
            // Resumed fills are not counted, because their NaN tail was already counted when the
            // first fill left it short.
            if (from == 0) { // counted only for fresh fills
                SKY_CORNERS_SKIPPED.add(cellCountY - to);
            }
        }
    }

    /** Whether the cell starting at the given block lies in the planned sky region. */
    private boolean plannedSky(int x0, int y0, int z0) {
        int cells = skySide - 1;
        int dx = x0 - skyMinX;
        int dz = z0 - skyMinZ;
        int a = dx / cellWidth;
        int b = dz / cellWidth;
        // The y test uses floorDiv, so cells below y=0 map to the correct layer. For cellHeight 8,
        // y0 = -64 gives -8, less cellNoiseMinY.
        if (dx < 0 || dz < 0 || a >= cells || b >= cells) {
            return false;
        }
        return Math.floorDiv(y0, cellHeight) - cellNoiseMinY >= skyFrom[a * cells + b];
    }

    /**
     * Computes the missing slices of the cell's four corner columns up to the cell's top layer,
     * directly into the interpolators' slice rows, then reselects and reloads the corners.
     */
    private void completeCell(int x0, int y0, int z0) {
        int a = (x0 - skyMinX) / cellWidth;
        int b = (z0 - skyMinZ) / cellWidth;
        int cy = Math.floorDiv(y0, cellHeight) - cellNoiseMinY;
        int to = cy + 1;
        for (int di = 0; di <= 1; di++) {
            for (int dk = 0; dk <= 1; dk++) {
                int c = (a + di) * skySide + b + dk;
                int have = skyHave[c];
                // skyHave counts the leading slices already present, so the cell's rows up to its
                // top corner layer (to = cy + 1) are complete once have exceeds to.
                if (have > to) {
                    continue;
                }
                computePart(skyMinX + (a + di) * cellWidth, skyMinZ + (b + dk) * cellWidth, have, to);
                for (int r = 0; r < interpolatorByRoot.length; r++) {
                    NoiseChunk.NoiseInterpolator it = interpolatorByRoot[r];
                    if (it == null) {
                        continue;
                    }
                    // slice0 holds the corner columns at the cell's low x and slice1 those at the
                    // next x, each indexed by z cell. So corner (a + di, b + dk) lands in row b +
                    // dk of slice di.
                    double[] row = (di == 0
                            ? ((NoiseInterpolatorAccessor) it).ga2$slice0()
                            : ((NoiseInterpolatorAccessor) it).ga2$slice1())[b + dk];
                    System.arraycopy(partOut[r], 0, row, have, to - have + 1);
                }
                skyHave[c] = to + 1;
                SKY_CORNERS_COMPLETED.add(to - have + 1);
            }
        }
        // Reselect the cell on the completed rows, then reload the corners the cell program reads.
        for (NoiseChunk.NoiseInterpolator it : interpolatorByRoot) {
            if (it != null) {
                ((NoiseInterpolatorAccessor) it).ga2$selectCellYZ(cy, b);
            }
        }
        loadCorners();
    }

    private void loadCorners() {
        for (int r = 0; r < interpolatorByRoot.length; r++) {
            NoiseInterpolatorAccessor it = (NoiseInterpolatorAccessor) interpolatorByRoot[r];
            if (it != null) {
                int b = r * 8;
                corners[b] = it.ga2$noise000();
                corners[b + 1] = it.ga2$noise100();
                corners[b + 2] = it.ga2$noise010();
                corners[b + 3] = it.ga2$noise110();
                corners[b + 4] = it.ga2$noise001();
                corners[b + 5] = it.ga2$noise101();
                corners[b + 6] = it.ga2$noise011();
                corners[b + 7] = it.ga2$noise111();
            }
        }
    }

    /**
     * Evaluates a recognized cell filler through its cell program from the current corner values.
     * While classifying, a cell proven sky or solid is only stashed for {@link #fillCurrentCell}.
     */
    public void fillCell(DensityFunction filler, double[] values) {
        int index = cellIndex.get(filler);
        CellProgram program = cells[index];
        loadCorners();
        int x0 = acc.ga2$cellStartBlockX();
        int y0 = acc.ga2$cellStartBlockY();
        int z0 = acc.ga2$cellStartBlockZ();
        boolean beard = beardEverywhere || culler != null
                && culler.intersects(x0, y0, z0, x0 + cellWidth - 1, y0 + cellHeight - 1, z0 + cellWidth - 1);
        if (beard) {
            cellsWithBeard++;
        }
        cellsFilled++;
        if (values == classifyValues && !beard) {
            // Planned sky cells skip the bounds classifier. Classes: 1 sky, 0 unknown, other solid.
            boolean planned = skySide != 0 && plannedSky(x0, y0, z0);
            CellBounds b = bounds[index];
            int cls = planned ? 1
                    : b == null ? 0
                    : b.classify(corners, x0, y0, z0, cellWidth, cellHeight, blenderEmpty);
            // A planned or classified sky cell is still skipped only when the skipper's air check
            // passes. When COMPLETE_EVERY is set, every Nth planned cell is forced through the
            // full fill even if it passes.
            if (cls == 1 && (!skipper.cellAir(x0, y0, z0, cellWidth, cellHeight)
                    || planned && COMPLETE_EVERY > 0
                    && ++completeSeen % COMPLETE_EVERY == 0)) {
                cls = 0; // air check failed or sampled cell: run the whole fill
                if (planned) {
                    // A planned cell's upper corner slices are NaN, so they have to be computed
                    // before the full fill reads them.
                    completeCell(x0, y0, z0); // the planned corners were never computed
                }
            }
            if (cls != 0) {
                if (cls == 1) {
                    cellsSky++;
                } else {
                    cellsSolid++;
                }
                pendingProgram = program;
                pendingIndex = index;
                pendingValues = values;
                pendingX0 = x0;
                pendingY0 = y0;
                pendingZ0 = z0;
                ((Ga2NoiseChunk) chunk).ga2$setCellClass(cls);
                // The chunk receives the class through ga2$setCellClass. The values array is left
                // as it is until fillCurrentCell runs the stashed program.
                return; // values deliberately untouched until fillCurrentCell
            }
        }
        // The last argument tells the program whether to add the beardifier: 1 adds it, 0 leaves
        // it out.
        program.fillCell(chunk, cellScratch[index], values, corners, x0, y0, z0, cellWidth, cellHeight, beard ? 1 : 0);
        if (VERIFY_CELLS > 0 && VERIFY_SEEN.incrementAndGet() % VERIFY_CELLS == 0) {
            verifyCell(filler, values, x0, y0, z0);
        }
    }

    /** Diagnostic sampling knob: verify one cell in N against vanilla's filler — 0 disables
     * (system property generatoraccelerator2.verify.cells, default 0). */
    private static final int VERIFY_CELLS = Integer.getInteger("generatoraccelerator2.verify.cells", 0);

    private static final AtomicLong VERIFY_SEEN = new AtomicLong();
    public static final AtomicLong CELLS_VERIFIED = new AtomicLong();
    public static final AtomicLong CELLS_DIFFERING = new AtomicLong();

    /** Recomputes the cell with vanilla's filler and compares bitwise, logging the first differing
     * value of up to 10 differing cells. */
    private void verifyCell(DensityFunction filler, double[] values, int x0, int y0, int z0) {
        // The vanilla filler is run into a separate array. Comparing raw bits treats NaN and
        // signed zeros as differing only when their bits differ.
        double[] expected = new double[values.length];
        filler.fillArray(expected, chunk);
        CELLS_VERIFIED.incrementAndGet();
        for (int i = 0; i < expected.length; i++) {
            if (Double.doubleToLongBits(expected[i]) != Double.doubleToLongBits(values[i])) {
                if (CELLS_DIFFERING.incrementAndGet() <= 10) {
                    Ga2Log.get("Verify").warn("cell at {},{},{} value {}: expected {}, got {}",
                            x0, y0, z0, i, expected[i], values[i]);
                }
                return;
            }
        }
    }

    /** Arms cell classification for one density write. */
    public void classifyCells(double[] values, CellSkipper skipper) {
        this.classifyValues = values;
        this.skipper = skipper;
    }

    /** Disarms cell classification after the density write. */
    public void stopClassifying() {
        this.classifyValues = null;
        this.skipper = null;
        this.pendingProgram = null;
        // Clearing skySide drops the sky plan, so the next density write starts with no plan
        // unless planSky runs again.
        this.skySide = 0;
    }

    /** Cell corner values + bounds — for diagnosing cells classified after the fact. */
    public String debugLastCell() {
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < interpolatorByRoot.length; r++) {
            if (interpolatorByRoot[r] != null) {
                sb.append(" root ").append(r).append(" [");
                for (int i = 0; i < 8; i++) {
                    sb.append(i == 0 ? "" : ", ").append(corners[r * 8 + i]);
                }
                sb.append("]");
            }
        }
        for (CellBounds b : bounds) {
            if (b != null) {
                sb.append(" bounds ").append(b.lastLo).append("..").append(b.lastHi);
            }
        }
        return sb.toString();
    }

    /** Fills the stashed classified cell into its array. */
    public void fillCurrentCell() {
        CellProgram program = pendingProgram;
        if (program != null) {
            pendingProgram = null;
            // The stashed cell is always filled without the beard, because classification is
            // skipped for any cell the beard touches.
            program.fillCell(chunk, cellScratch[pendingIndex], pendingValues, corners,
                    pendingX0, pendingY0, pendingZ0, cellWidth, cellHeight, 0);
        }
    }
}
