// Stand-in for Minecraft's NoiseChunk: the per-chunk view of a router; only the members this project calls.
package net.minecraft.world.level.levelgen;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ColumnPos;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.material.MaterialRuleList;
import net.minecraft.util.Mth;

public class NoiseChunk implements DensityFunction.ContextProvider, DensityFunction.FunctionContext {
    private final NoiseRouter router;
    private final Aquifer aquifer;
    private final Blender blender;

    private final NoiseSettings noiseSettings;
    private final DensityFunction preliminarySurfaceLevel;
    private final Long2IntMap preliminarySurfaceLevelCache = new Long2IntOpenHashMap();
    final int cellCountXZ;
    final int cellCountY;
    final int cellNoiseMinY;
    private final int cellWidth;
    private final int cellHeight;
    int cellStartBlockX;
    int cellStartBlockY;
    int cellStartBlockZ;
    private final int firstCellX;
    private final int firstCellZ;
    boolean interpolating;
    boolean fillingCell;
    int inCellX;
    int inCellY;
    int inCellZ;
    long interpolationCounter;
    long arrayInterpolationCounter;
    int arrayIndex;
    /** Places the slice fills: the index is the cell row along Y. */
    private final DensityFunction.ContextProvider sliceFillingContextProvider = new DensityFunction.ContextProvider() {
        @Override
        public DensityFunction.FunctionContext forIndex(int index) {
            cellStartBlockY = (index + cellNoiseMinY) * cellHeight;
            interpolationCounter++;
            inCellY = 0;
            arrayIndex = index;
            return NoiseChunk.this;
        }

        @Override
        public void fillAllDirectly(double[] values, DensityFunction function) {
            for (int i = 0; i < cellCountY + 1; i++) {
                values[i] = function.compute(forIndex(i));
            }
        }
    };
    final List<NoiseInterpolator> interpolators = new ArrayList<>();
    final List<CacheAllInCell> cellCaches = new ArrayList<>();
    private final DensityFunctions.BeardifierOrMarker beardifier;
    private final BlockStateFiller blockStateRule;

    private NoiseChunk(int cellCountXZ, RandomState random, int firstBlockX, int firstBlockZ, NoiseSettings noiseSettings,
                       DensityFunctions.BeardifierOrMarker beardifier, NoiseGeneratorSettings settings,
                       Aquifer.FluidPicker fluidPicker, Blender blender) {
        this.noiseSettings = noiseSettings;
        this.blender = blender;
        this.beardifier = beardifier;
        this.cellCountXZ = cellCountXZ;
        this.cellWidth = noiseSettings.getCellWidth();
        this.cellHeight = noiseSettings.getCellHeight();
        this.cellCountY = noiseSettings.height() / cellHeight;
        this.cellNoiseMinY = Math.floorDiv(noiseSettings.minY(), cellHeight);
        this.firstCellX = Math.floorDiv(firstBlockX, cellWidth);
        this.firstCellZ = Math.floorDiv(firstBlockZ, cellWidth);
        // the router is wrapped once the cell counts its interpolators are sized by are known
        NoiseRouter router = random.router().mapAll(this::wrap);
        this.router = router;
        this.preliminarySurfaceLevel = router.preliminarySurfaceLevel();
        // The aquifer is always disabled here, while Minecraft builds a full aquifer when the
        // settings enable aquifers.
        this.aquifer = Aquifer.createDisabled(fluidPicker);
        // the block's substance from the final density with the structures' beard added, cached over the cell
        DensityFunction cellCached = new DensityFunctions.Marker(DensityFunctions.Marker.Type.CacheAllInCell,
                DensityFunctions.add(router.finalDensity(), beardifier));
        DensityFunction finalDensity = cellCached.mapAll(this::wrap);
        List<BlockStateFiller> rules = new ArrayList<>();
        // This holds only the aquifer rule, while Minecraft also adds an ore vein rule when the
        // settings enable ore veins.
        rules.add(context -> aquifer.computeSubstance(context, finalDensity.compute(context)));
        this.blockStateRule = new MaterialRuleList(rules.toArray(new BlockStateFiller[0]));
    }

    /** Interpolated and cell-cached markers become this chunk's interpolator and cell cache; other functions are sampled directly. */
    private DensityFunction wrap(DensityFunction function) {
        // Minecraft memoizes this mapping, so a function reached twice is wrapped once, and also
        // replaces the flat, 2D and once caches, the blend markers and the beardifier marker; this
        // stub handles only these two marker types and wraps again on each visit, so a function
        // reached twice gets two interpolators.
        if (function instanceof DensityFunctions.Marker marker) {
            if (marker.type() == DensityFunctions.Marker.Type.Interpolated) return new NoiseInterpolator(marker.wrapped());
            if (marker.type() == DensityFunctions.Marker.Type.CacheAllInCell) return new CacheAllInCell(marker.wrapped());
        }
        return function;
    }

    private Climate.Sampler cachedClimateSampler(NoiseRouter router, List<Climate.ParameterPoint> spawnTarget) {
        return new Climate.Sampler(router.temperature().mapAll(this::wrap), router.vegetation().mapAll(this::wrap),
                router.continents().mapAll(this::wrap), router.erosion().mapAll(this::wrap), router.depth().mapAll(this::wrap),
                router.ridges().mapAll(this::wrap), spawnTarget);
    }

    /** The state of the current block. */
    private BlockState getInterpolatedState() {
        return blockStateRule.calculate(this);
    }

    public static NoiseChunk forChunk(ChunkAccess chunk, RandomState random, DensityFunctions.BeardifierOrMarker beardifier,
                                      NoiseGeneratorSettings settings, Aquifer.FluidPicker fluidPicker, Blender blender) {
        NoiseSettings noise = settings.noiseSettings().clampToHeightAccessor(chunk);
        ChunkPos pos = chunk.getPos();
        return new NoiseChunk(16 / noise.getCellWidth(), random, pos.getMinBlockX(), pos.getMinBlockZ(), noise, beardifier,
                settings, fluidPicker, blender);
    }

    /** The level of the column's quart corner, computed once per column. */
    public int preliminarySurfaceLevel(int x, int z) {
        int cornerX = QuartPos.toBlock(QuartPos.fromBlock(x));
        int cornerZ = QuartPos.toBlock(QuartPos.fromBlock(z));
        return preliminarySurfaceLevelCache.computeIfAbsent(ColumnPos.asLong(cornerX, cornerZ), this::computePreliminarySurfaceLevel);
    }

    /** The highest preliminary surface level over the quart columns of this block range. */
    public int maxPreliminarySurfaceLevel(int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
        int max = Integer.MIN_VALUE;
        for (int qz = QuartPos.fromBlock(minBlockZ); qz <= QuartPos.fromBlock(maxBlockZ); qz++) {
            for (int qx = QuartPos.fromBlock(minBlockX); qx <= QuartPos.fromBlock(maxBlockX); qx++) {
                max = Math.max(max, preliminarySurfaceLevel(QuartPos.toBlock(qx), QuartPos.toBlock(qz)));
            }
        }
        return max;
    }

    private int computePreliminarySurfaceLevel(long column) {
        return (int) Math.floor(preliminarySurfaceLevel.compute(
                new DensityFunction.SinglePointContext(ColumnPos.getX(column), 0, ColumnPos.getZ(column))));
    }

    public Aquifer aquifer() {
        return aquifer;
    }

    // The cell loop: slices of corner values per cell column, the current cell, and the block within it.

    public void initializeForFirstCellX() {
        // Minecraft throws IllegalStateException here when interpolation is already running; this
        // stub has no such check.
        this.interpolating = true;
        this.interpolationCounter = 0L;
        fillSlice(true, firstCellX);
    }

    private void fillSlice(boolean first, int cellX) {
        this.cellStartBlockX = cellX * cellWidth;
        this.inCellX = 0;
        for (int i = 0; i < cellCountXZ + 1; i++) {
            this.cellStartBlockZ = (firstCellZ + i) * cellWidth;
            this.inCellZ = 0;
            this.arrayInterpolationCounter++;
            for (NoiseInterpolator interpolator : interpolators) {
                double[] column = (first ? interpolator.slice0 : interpolator.slice1)[i];
                interpolator.fillArray(column, sliceFillingContextProvider);
            }
        }
        this.arrayInterpolationCounter++;
    }

    public void advanceCellX(int cellX) {
        fillSlice(false, firstCellX + cellX + 1);
        this.cellStartBlockX = (firstCellX + cellX) * cellWidth;
    }

    public void selectCellYZ(int cellY, int cellZ) {
        for (NoiseInterpolator interpolator : interpolators) {
            interpolator.selectCellYZ(cellY, cellZ);
        }
        this.fillingCell = true;
        this.cellStartBlockY = (cellY + cellNoiseMinY) * cellHeight;
        this.cellStartBlockZ = (firstCellZ + cellZ) * cellWidth;
        this.arrayInterpolationCounter++;
        for (CacheAllInCell cache : cellCaches) {
            cache.noiseFiller.fillArray(cache.values, this);
        }
        this.arrayInterpolationCounter++;
        this.fillingCell = false;
    }

    public void updateForY(int y, double fraction) {
        this.inCellY = y - cellStartBlockY;
        for (NoiseInterpolator interpolator : interpolators) {
            interpolator.updateForY(fraction);
        }
    }

    public void updateForX(int x, double fraction) {
        this.inCellX = x - cellStartBlockX;
        for (NoiseInterpolator interpolator : interpolators) {
            interpolator.updateForX(fraction);
        }
    }

    public void updateForZ(int z, double fraction) {
        this.inCellZ = z - cellStartBlockZ;
        this.interpolationCounter++;
        for (NoiseInterpolator interpolator : interpolators) {
            interpolator.updateForZ(fraction);
        }
    }

    public void swapSlices() {
        for (NoiseInterpolator interpolator : interpolators) {
            interpolator.swapSlices();
        }
    }

    public void stopInterpolation() {
        // Minecraft throws IllegalStateException here when interpolation is not running; this stub
        // just clears the flag.
        this.interpolating = false;
    }

    @Override
    public int blockX() {
        return cellStartBlockX + inCellX;
    }

    @Override
    public int blockY() {
        return cellStartBlockY + inCellY;
    }

    @Override
    public int blockZ() {
        return cellStartBlockZ + inCellZ;
    }

    @Override
    public Blender getBlender() {
        return blender;
    }

    /** Places the current block at the index of a cell's values: Y from the top, then X, then Z. */
    @Override
    public DensityFunction.FunctionContext forIndex(int index) {
        int z = Math.floorMod(index, cellWidth);
        int xy = Math.floorDiv(index, cellWidth);
        this.inCellX = Math.floorMod(xy, cellWidth);
        this.inCellY = cellHeight - 1 - Math.floorDiv(xy, cellWidth);
        this.inCellZ = z;
        this.arrayIndex = index;
        return this;
    }

    @Override
    public void fillAllDirectly(double[] values, DensityFunction function) {
        for (int i = 0; i < values.length; i++) {
            values[i] = function.compute(forIndex(i));
        }
    }

    @FunctionalInterface
    public interface BlockStateFiller {
        BlockState calculate(DensityFunction.FunctionContext context);
    }

    /** A function marked for interpolation: its values at the cell corners, interpolated inside the cell loop. */
    public class NoiseInterpolator implements DensityFunctions.MarkerOrMarked {
        double[][] slice0;
        double[][] slice1;
        private final DensityFunction noiseFiller;
        private double noise000;
        private double noise001;
        private double noise100;
        private double noise101;
        private double noise010;
        private double noise011;
        private double noise110;
        private double noise111;
        private double valueXZ00;
        private double valueXZ10;
        private double valueXZ01;
        private double valueXZ11;
        private double valueZ0;
        private double valueZ1;
        private double value;

        NoiseInterpolator(DensityFunction noiseFiller) {
            this.noiseFiller = noiseFiller;
            this.slice0 = allocateSlice(cellCountY, cellCountXZ);
            this.slice1 = allocateSlice(cellCountY, cellCountXZ);
            interpolators.add(this);
        }

        private double[][] allocateSlice(int cellCountY, int cellCountXZ) {
            return new double[cellCountXZ + 1][cellCountY + 1];
        }

        void selectCellYZ(int cellY, int cellZ) {
            this.noise000 = slice0[cellZ][cellY];
            this.noise001 = slice0[cellZ + 1][cellY];
            this.noise100 = slice1[cellZ][cellY];
            this.noise101 = slice1[cellZ + 1][cellY];
            this.noise010 = slice0[cellZ][cellY + 1];
            this.noise011 = slice0[cellZ + 1][cellY + 1];
            this.noise110 = slice1[cellZ][cellY + 1];
            this.noise111 = slice1[cellZ + 1][cellY + 1];
        }

        /** Outside the cell loop, or at another context, the wrapped function is read directly. */
        @Override
        public double compute(DensityFunction.FunctionContext context) {
            // Minecraft throws IllegalStateException when this chunk is the context but
            // interpolation is not running, instead of reading the wrapped function.
            if (context != NoiseChunk.this || !interpolating) {
                return noiseFiller.compute(context);
            }
            if (fillingCell) {
                double dx = (double) inCellX / cellWidth;
                double dy = (double) inCellY / cellHeight;
                double dz = (double) inCellZ / cellWidth;
                return Mth.lerp(dz, Mth.lerp2(dx, dy, noise000, noise100, noise010, noise110),
                        Mth.lerp2(dx, dy, noise001, noise101, noise011, noise111));
            }
            return this.value;
        }

        @Override
        public void fillArray(double[] values, DensityFunction.ContextProvider provider) {
            if (fillingCell) {
                provider.fillAllDirectly(values, this);
            } else {
                noiseFiller.fillArray(values, provider);
            }
        }

        @Override
        public DensityFunction mapAll(DensityFunction.Visitor visitor) {
            return visitor.apply(this);
        }

        public void updateForY(double fraction) {
            this.valueXZ00 = Mth.lerp(fraction, noise000, noise010);
            this.valueXZ10 = Mth.lerp(fraction, noise100, noise110);
            this.valueXZ01 = Mth.lerp(fraction, noise001, noise011);
            this.valueXZ11 = Mth.lerp(fraction, noise101, noise111);
        }

        public void updateForX(double fraction) {
            this.valueZ0 = Mth.lerp(fraction, valueXZ00, valueXZ10);
            this.valueZ1 = Mth.lerp(fraction, valueXZ01, valueXZ11);
        }

        void updateForZ(double fraction) {
            this.value = Mth.lerp(fraction, valueZ0, valueZ1);
        }

        void swapSlices() {
            double[][] first = slice0;
            this.slice0 = slice1;
            this.slice1 = first;
        }

        @Override
        public DensityFunction wrapped() {
            return noiseFiller;
        }

        @Override
        public DensityFunctions.Marker.Type type() {
            return DensityFunctions.Marker.Type.Interpolated;
        }

        @Override
        public double minValue() {
            return noiseFiller.minValue();
        }

        @Override
        public double maxValue() {
            return noiseFiller.maxValue();
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return noiseFiller.codec();
        }
    }

    /** A function whose values over the current cell are filled at once when the cell is selected. */
    class CacheAllInCell implements DensityFunctions.MarkerOrMarked {
        final DensityFunction noiseFiller;
        final double[] values;

        CacheAllInCell(DensityFunction noiseFiller) {
            this.noiseFiller = noiseFiller;
            this.values = new double[cellWidth * cellWidth * cellHeight];
            cellCaches.add(this);
        }

        /** Inside the cell loop, the cached value of the current block; otherwise the wrapped function's value. */
        @Override
        public double compute(DensityFunction.FunctionContext context) {
            // As with the interpolator, Minecraft throws IllegalStateException when this chunk is
            // the context outside interpolation, instead of reading the wrapped function.
            if (context != NoiseChunk.this || !interpolating) {
                return noiseFiller.compute(context);
            }
            boolean inside = inCellX >= 0 && inCellY >= 0 && inCellZ >= 0
                    && inCellX < cellWidth && inCellY < cellHeight && inCellZ < cellWidth;
            return inside ? values[((cellHeight - 1 - inCellY) * cellWidth + inCellX) * cellWidth + inCellZ]
                    : noiseFiller.compute(context);
        }

        @Override
        public void fillArray(double[] array, DensityFunction.ContextProvider provider) {
            provider.fillAllDirectly(array, this);
        }

        @Override
        public DensityFunction mapAll(DensityFunction.Visitor visitor) {
            return visitor.apply(this);
        }

        @Override
        public DensityFunction wrapped() {
            return noiseFiller;
        }

        @Override
        public DensityFunctions.Marker.Type type() {
            return DensityFunctions.Marker.Type.CacheAllInCell;
        }

        @Override
        public double minValue() {
            return noiseFiller.minValue();
        }

        @Override
        public double maxValue() {
            return noiseFiller.maxValue();
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return noiseFiller.codec();
        }
    }
}
