package dev.milemex.generatoraccelerator2.gpu;

import dev.milemex.generatoraccelerator2.aquifer.LiquidRegions;
import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.compat.MixinTargets;
import dev.milemex.generatoraccelerator2.compat.yungscavebiomes.FrostedCaves;
import dev.milemex.generatoraccelerator2.mixin.aquifer.FluidStatusAccessor;
import dev.milemex.generatoraccelerator2.mixin.gpu.AquiferStatusInvoker;
import dev.milemex.generatoraccelerator2.surface.ColumnHooks;

import java.util.concurrent.atomic.LongAdder;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Per-chunk GPU terrain data and the {@link Aquifer} view over it.
 *
 * <p>Layout of {@code data}: two ints per aquifer cell (fluid level; lava bit and the cell
 * centre's x, y, z offsets in bits 8-11, 12-15, 16-19), then the 5x5 preliminary surface levels
 * of the chunk's quart columns, and at the end the skip line and the fluid update flag.
 */
public final class GpuTerrain {
    /** Preliminary-surface-level reads outside the computed grid, which were answered by evaluating the level function. */
    public static final LongAdder LEVEL_FALLBACKS = new LongAdder();
    /**
     * Counts chunks; nothing in this class increments it.
     */
    public static final LongAdder CHUNKS = new LongAdder();

    private static final HookTargets.Hook HOOK = HookTargets.hook("gpu.terrain");
    private static final HookTargets.Hook SURFACE_BUILD = HookTargets.hook("surface.buildSurface");
    private static final HookTargets.Hook TOP_MATERIAL = HookTargets.hook("surface.topMaterial");
    /** The system property kill switch ({@code -Dgeneratoraccelerator2.gpu.terrain=false}). */
    private static final boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.gpu.terrain"));

    /** The settings-level state the terrain grid depends on. */
    public static final class Spec {
        final int cellsPerChunk;
        final int minGridY;
        final int height;
        final int minY;
        final int cellHeight;
        final BlockState fluid;
        final Aquifer.FluidPicker picker;
        final DensityFunction barrier;
        final DensityFunction levels;
        /** True when the levels tree holds a 2D cache marker. */
        final boolean walk;
        /**
         * Built on first use by globalLava and shared by all threads through this volatile field.
         */
        private volatile boolean[] lavaAt;

        Spec(int cellsPerChunk, int minGridY, int minY, int height, int cellHeight, BlockState fluid,
             Aquifer.FluidPicker picker, DensityFunction barrier, DensityFunction levels) {
            this.cellsPerChunk = cellsPerChunk;
            this.minGridY = minGridY;
            this.minY = minY;
            this.height = height;
            this.cellHeight = cellHeight;
            this.fluid = fluid;
            this.picker = picker;
            this.barrier = barrier;
            this.levels = levels;
            boolean[] cache2d = new boolean[1];
            levels.mapAll(g -> {
                if (g instanceof DensityFunctions.Marker m && m.type() == DensityFunctions.Marker.Type.Cache2D) cache2d[0] = true;
                return g;
            });
            walk = cache2d[0];
        }

        /**
         * Whether the picker gives lava at the cell. Within the height range the answer is
         * computed once per row (at x = z = 0); outside it the picker is queried directly.
         */
        boolean globalLava(int x, int y, int z) {
            // Read the volatile field once; two threads may both build the table, but each builds
            // the same values, so the race only costs repeated work.
            boolean[] t = lavaAt;
            if (t == null) {
                // The table spans one row below minY through one above the top, hence height + 2
                // entries and the offset of 1 at lookup: y = minY - 1 maps to index 0.
                t = new boolean[height + 2];
                for (int k = 0; k < t.length; k++) {
                    int yy = minY - 1 + k;
                    t[k] = picker.computeFluid(0, yy, 0).at(yy).is(Blocks.LAVA);
                }
                lavaAt = t;
            }
            int k = y - minY + 1;
            // Rows outside the table fall back to a direct query at the real x and z, since only
            // in-range rows are assumed not to depend on position.
            return k >= 0 && k < t.length ? t[k]
                    : picker.computeFluid(x, y, z).at(y).is(Blocks.LAVA);
        }

        /**
         * The levels function with every 2D cache marker replaced by {@link LastColumn}, which
         * remembers only the last queried column.
         */
        DensityFunction walkLevels() {
            // A fresh tree on every call, so each LastColumn starts empty and its remembered
            // column is never shared between callers.
            return levels.mapAll(g -> g instanceof DensityFunctions.Marker m
                    && m.type() == DensityFunctions.Marker.Type.Cache2D ? new LastColumn(m.wrapped()) : g);
        }

        /**
         * The terrain grid spec, or null when {@link #unsupported} rejects the barrier or the
         * level function.
         */
        public static Spec of(RandomState randomState, int cellsPerChunk, int minGridY, int minY, int height,
                              int cellHeight, BlockState fluid, Aquifer.FluidPicker picker, boolean barrierFlatsXz) {
            if (unsupported(randomState, barrierFlatsXz) != null) return null;
            return new Spec(cellsPerChunk, minGridY, minY, height, cellHeight, fluid, picker,
                    randomState.router().barrierNoise(), randomState.router().preliminarySurfaceLevel());
        }

        /** Why the terrain grid does not apply to these settings, or null when it does. */
        public static String unsupported(RandomState randomState, boolean barrierFlatsXz) {
            // Flat caches in the barrier noise only count when they are not read through the XZ caches.
            if (!pointTransparent(randomState.router().barrierNoise(), !barrierFlatsXz))
                return barrierFlatsXz ? "the barrier noise holds the beardifier" : "the barrier noise holds a flat cache of a function that reads y, or the beardifier";
            // Flat caches in the surface level function are always accepted; only the beardifier
            // rejects it.
            if (!pointTransparent(randomState.router().preliminarySurfaceLevel(), false)) return "the surface level function reads the beardifier";
            return null;
        }

        private static boolean pointTransparent(DensityFunction f, boolean flats) {
            boolean[] bad = new boolean[1];
            f.mapAll(g -> {
                if (g instanceof DensityFunctions.Marker m) {
                    // A flat cache counts against the function only when flats is true.
                    if (m.type() == DensityFunctions.Marker.Type.FlatCache && flats) bad[0] = true;
                }
                // The beardifier or its marker always rejects the function.
                if (g instanceof DensityFunctions.BeardifierOrMarker) bad[0] = true;
                return g;
            });
            return !bad[0];
        }
    }

    /** Repeats the wrapped function's value while consecutive queries stay in one block column. */
    private static final class LastColumn implements DensityFunction {
        private final DensityFunction wrapped;
        private boolean has;
        private int x;
        private int z;
        private double value;

        LastColumn(DensityFunction wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public double compute(FunctionContext ctx) {
            // The has flag keeps the first query from matching the zero-initialised x and z by
            // chance.
            if (!has || ctx.blockX() != x || ctx.blockZ() != z) {
                has = true;
                x = ctx.blockX();
                z = ctx.blockZ();
                value = wrapped.compute(ctx);
            }
            return value;
        }

        @Override
        public void fillArray(double[] values, ContextProvider provider) {
            // Filling point by point keeps the column check per position instead of caching a
            // whole array.
            provider.fillAllDirectly(values, this);
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            // The rebuilt node goes through the visitor too, so a visitor replacing cache markers
            // still sees it.
            return visitor.apply(new LastColumn(wrapped.mapAll(visitor)));
        }

        @Override
        public double minValue() {
            return wrapped.minValue();
        }

        @Override
        public double maxValue() {
            return wrapped.maxValue();
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            // Serialises as the wrapped function, so the wrapper adds nothing to any encoded form.
            return wrapped.codec();
        }
    }


    final Spec spec;
    final int[] data;
    final int cx;
    final int cz;
    private GpuAquifer aquifer;
    /** The cross-chunk liquid table, if one is attached. */
    @Nullable
    public LiquidRegions.Table liquids;

    public GpuTerrain(Spec spec, int[] data, int cx, int cz) {
        this.spec = spec;
        this.data = data;
        this.cx = cx;
        this.cz = cz;
    }

    /** Keep the terrain fills but not the surface passes. */
    public static final boolean WITHOUT_SURFACE = Boolean.getBoolean("generatoraccelerator2.gpu.terrainWithoutSurface");

    private static volatile Boolean enabled;

    /** Whether the GPU terrain applies; decided once on first call. */
    public static boolean enabled() {
        Boolean e = enabled;
        if (e == null) {
            // The result is cached in a volatile field; racing first calls compute the same
            // answer, so the last write does no harm.
            enabled = e = ENABLED && HOOK.allowed()
                    && SURFACE_BUILD.unchanged() && ColumnHooks.noiseChunkFree()
                    && TOP_MATERIAL.unchanged() && HookTargets.handled("surface.topMaterial").isEmpty()
                    && MixinTargets.aquiferVanilla() && MixinTargets.surfaceLevelAllowed();
        }
        return e;
    }

    /**
     * Why {@link #enabled} is false, or null when it is true, checked in the same order with the
     * same tests so a rejection always names its cause.
     */
    @Nullable
    public static String disabledReason() {
        // Same tests in the same order as enabled(), so the first failing check is the one named.
        if (!ENABLED) return "off (-Dgeneratoraccelerator2.gpu.terrain=false)";
        if (!HOOK.allowed()) return "gpu.terrain off";
        if (!SURFACE_BUILD.unchanged()) return "another mod changes the surface build " + HookTargets.foreign("surface.buildSurface");
        if (!ColumnHooks.noiseChunkFree()) return "other mods' code in the surface's column loop may read the NoiseChunk " + HookTargets.handledMixins("surface.buildSurface");
        if (!TOP_MATERIAL.unchanged() || !HookTargets.handled("surface.topMaterial").isEmpty())  return "another mod changes the top material";
        if (!MixinTargets.aquiferVanilla())        return "other mods change the aquifer " + MixinTargets.aquiferChanges();
        if (!MixinTargets.surfaceLevelAllowed()) return "another mod changes the surface level methods";
        return null;
    }

    /** The terrain view attached to the chunk, or null. */
    public static GpuTerrain of(ChunkAccess chunk) {
        Ga2GpuChunk c = Ga2GpuChunk.of(chunk);
        return c == null ? null : c.ga2$gpuTerrain();
    }

    /** Whether the chunk has a terrain view attached. */
    public static boolean viewOf(ChunkAccess chunk) {
        return of(chunk) != null;
    }

    /**
     * Compares the CPU noise chunk's fluid update flag, preliminary surface levels and aquifer
     * cells (centres, levels and fluids) with the GPU data. Returns the first difference, or null.
     */
    public String compare(NoiseChunk cpu, PositionalRandomFactory random) {
        Aquifer aquifer = cpu.aquifer();
        boolean flag = aquifer.shouldScheduleFluidUpdate();
        if (flag != fillFlag()) return "fluid update flag after the fill: CPU " + flag + ", GPU " + fillFlag();
        for (int qx = 0; qx < 5; qx++) for (int qz = 0; qz < 5; qz++) {
            // The shift binds after the addition, so this is (cx * 4 + qx) * 4: chunk 2, qx = 3
            // gives block x 44.
            int x = cx * 4 + qx << 2;
            int z = cz * 4 + qz << 2;
            int a = cpu.preliminarySurfaceLevel(x, z);
            // The surface levels follow the two ints per cell, at 2 * cellsPerChunk plus qx * 5 +
            // qz.
            int b = data[2 * spec.cellsPerChunk + qx * 5 + qz];
            if (a != b) return "surface level at " + x + ", " + z + ": CPU " + a + ", GPU " + b;
        }
        // Without the invoker the cell statuses cannot be read, so only the flag and surface
        // levels are compared.
        if (!(aquifer instanceof AquiferStatusInvoker statuses)) return null;
        for (int cell = 0; cell < spec.cellsPerChunk; cell++) {
            // The cell index runs x fastest, then z, then y over a 3-wide, 3-deep grid: cell 13
            // gives ii = 1, kk = 1, jj = 1, the centre column one grid row above minGridY.
            int ii = cell % 3, t = cell / 3, kk = t % 3, jj = t / 3;
            int gx = cx - 1 + ii, gy = spec.minGridY + jj, gz = cz - 1 + kk;
            RandomSource r = random.at(gx, gy, gz);
            // Draws in the same order as the aquifer's own centre placement (x, then y, then z
            // from one seeded source), so a different draw order would report false centre
            // mismatches.
            int x = gx * 16 + r.nextInt(10), y = gy * 12 + r.nextInt(9), z = gz * 16 + r.nextInt(10);
            if (x != gx * 16 + offsetX(cell) || y != gy * 12 + offsetY(cell) || z != gz * 16 + offsetZ(cell))
                return "aquifer cell " + gx + ", " + gy + ", " + gz + " centre: CPU " + x + ", " + y + ", " + z
                        + ", GPU " + (gx * 16 + offsetX(cell)) + ", " + (gy * 12 + offsetY(cell)) + ", " + (gz * 16 + offsetZ(cell));
            Aquifer.FluidStatus s = statusOf(statuses, gx, gy, gz, BlockPos.asLong(x, y, z));
            FluidStatusAccessor fs = (FluidStatusAccessor) (Object) s;
            if (fs.ga2$fluidLevel() != level(cell) || fs.ga2$fluidType() != fluid(cell))
                return "aquifer cell " + gx + ", " + gy + ", " + gz + ": CPU " + fs.ga2$fluidLevel() + " "
                        + fs.ga2$fluidType() + ", GPU " + level(cell) + " " + fluid(cell);
        }
        return null;
    }

    /** The grid as {@link FrostedCaves.Cells}. */
    public static FrostedCaves.Cells cells(int[] data, int cellsPerChunk, int minGridY, int cx, int cz, boolean defaultLava) {
        return new FrostedCaves.Cells() {
            public int count() { return cellsPerChunk; }
            public long centre(int cell) {
                int ii = cell % 3, t = cell / 3, kk = t % 3, jj = t / 3;
                int bits = data[2 * cell + 1];
                return BlockPos.asLong(
                        (cx - 1 + ii) * 16 + (bits >> 8 & 0xf),
                        (minGridY + jj) * 12 + (bits >> 12 & 0xf),
                        (cz - 1 + kk) * 16 + (bits >> 16 & 0xf));
            }
            // Under a lava default every cell reports non-water, whatever its own lava bit says.
            public boolean water(int cell) { return (data[2 * cell + 1] & 1) == 0 && !defaultLava; }
        };
    }

    /** The cell's status from the aquifer's cache, recording the location if the slot is still empty. */
    public static Aquifer.FluidStatus statusOf(AquiferStatusInvoker aquifer, int gx, int gy, int gz, long location) {
        int index = aquifer.ga2$getIndex(gx, gy, gz);
        long[] locations = aquifer.ga2$locations();
        // Long.MAX_VALUE marks a slot not yet filled; writing the location first keeps the status
        // lookup from seeing an empty slot, and never overwrites a location already recorded.
        if (locations[index] == Long.MAX_VALUE) locations[index] = location;
        return aquifer.ga2$getAquiferStatus(index);
    }

    /** A new view over the same data, without this view's aquifer. */
    public GpuTerrain copy() {
        // Shares the data array; the new view builds its own aquifer on first use, and the liquid
        // table is not carried over.
        return new GpuTerrain(spec, data, cx, cz);
    }

    /**
     * Read from the grid inside the chunk's 5x5 quart columns; elsewhere computed from the level
     * function at the quart corner.
     */
    public int preliminarySurfaceLevel(int x, int z) {
        int qx = QuartPos.fromBlock(x) - cx * 4;
        int qz = QuartPos.fromBlock(z) - cz * 4;
        // Inside the 5x5 quart grid the stored value is returned without evaluating anything.
        if (qx >= 0 && qx < 5 && qz >= 0 && qz < 5) return data[2 * spec.cellsPerChunk + qx * 5 + qz];
        LEVEL_FALLBACKS.increment();
        // Outside the grid, snap to the quart corner so the answer matches what a grid entry at
        // that column would hold.
        int bx = QuartPos.toBlock(QuartPos.fromBlock(x));
        int bz = QuartPos.toBlock(QuartPos.fromBlock(z));
        // With a 2D cache marker in the tree, a walked copy replaces it with per-column caching.
        DensityFunction levels = spec.walk ? spec.walkLevels() : spec.levels;
        // The level function is sampled at y = 0 and floored to an int.
        return Mth.floor(levels.compute(new DensityFunction.SinglePointContext(bx, 0, bz)));
    }

    public Aquifer aquifer() {
        GpuAquifer a = aquifer;
        // Created lazily once per view; the field is not volatile, so concurrent first calls may
        // each build one.
        if (a == null) aquifer = a = new GpuAquifer(this);
        return a;
    }

    boolean fillFlag() {
        // The fluid update flag is the last int, and any non-zero value counts as set.
        return data[data.length - 1] != 0;
    }

    /** The skip line stored with the data. */
    int skipSamplingAboveY() {
        // The skip line sits just before the flag.
        return data[data.length - 2];
    }

    int level(int cell) {
        return data[2 * cell];
    }

    BlockState fluid(int cell) {
        // Bit 0 set means lava; otherwise the spec's default fluid.
        return (data[2 * cell + 1] & 1) != 0 ? Blocks.LAVA.defaultBlockState() : spec.fluid;
    }

    int offsetX(int cell) {
        // Each offset is 4 bits, 0 to 15, enough for the 0 to 9 x and z draws and the 0 to 8 y
        // draw.
        return data[2 * cell + 1] >> 8 & 0xf;
    }

    int offsetY(int cell) {
        return data[2 * cell + 1] >> 12 & 0xf;
    }

    int offsetZ(int cell) {
        return data[2 * cell + 1] >> 16 & 0xf;
    }

}
