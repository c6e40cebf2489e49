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

public class NoiseChunk implements DensityFunction.ContextProvider, DensityFunction.FunctionContext {
    private final NoiseRouter router;
    private final Aquifer aquifer;
    private final Blender blender;
    private int blockX;
    private int blockY;
    private int blockZ;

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
    final List<NoiseInterpolator> interpolators = new ArrayList<>();
    final List<DensityFunction> cellCaches = new ArrayList<>();
    private final DensityFunctions.BeardifierOrMarker beardifier;
    private final BlockStateFiller blockStateRule;

    private NoiseChunk(int cellCountXZ, RandomState random, int firstBlockX, int firstBlockZ, NoiseSettings noiseSettings,
                       DensityFunctions.BeardifierOrMarker beardifier, NoiseGeneratorSettings settings,
                       Aquifer.FluidPicker fluidPicker, Blender blender) {
        this.router = random.router();
        this.noiseSettings = noiseSettings;
        this.preliminarySurfaceLevel = router.preliminarySurfaceLevel();
        this.aquifer = Aquifer.createDisabled(fluidPicker);
        this.blender = blender;
        this.beardifier = beardifier;
        this.cellCountXZ = cellCountXZ;
        this.cellWidth = noiseSettings.getCellWidth();
        this.cellHeight = noiseSettings.getCellHeight();
        this.cellCountY = noiseSettings.height() / cellHeight;
        this.cellNoiseMinY = Math.floorDiv(noiseSettings.minY(), cellHeight);
        // the block's substance from the final density with the structures' beard added
        this.blockStateRule = context -> aquifer.computeSubstance(context,
                router.finalDensity().compute(context) + beardifier.compute(context));
    }

    /** The stand-in samples directly, so a function is used as it is. */
    private DensityFunction wrap(DensityFunction function) {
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

    // The stand-in samples each block directly instead of interpolating cell corners, so the cell
    // steps below only move the current block; the fractions are not needed.

    public void initializeForFirstCellX() {
    }

    public void advanceCellX(int cellX) {
    }

    public void selectCellYZ(int cellY, int cellZ) {
    }

    public void updateForY(int y, double fraction) {
        this.blockY = y;
    }

    public void updateForX(int x, double fraction) {
        this.blockX = x;
    }

    public void updateForZ(int z, double fraction) {
        this.blockZ = z;
    }

    public void swapSlices() {
    }

    public void stopInterpolation() {
    }

    @Override
    public int blockX() {
        return blockX;
    }

    @Override
    public int blockY() {
        return blockY;
    }

    @Override
    public int blockZ() {
        return blockZ;
    }

    @Override
    public Blender getBlender() {
        return blender;
    }

    @Override
    public DensityFunction.FunctionContext forIndex(int index) {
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

    /** A function marked for interpolation; the stand-in reads its value directly. */
    public class NoiseInterpolator implements DensityFunctions.MarkerOrMarked {
        private final DensityFunction noiseFiller;

        NoiseInterpolator(DensityFunction noiseFiller) {
            this.noiseFiller = noiseFiller;
        }

        @Override
        public double compute(DensityFunction.FunctionContext context) {
            return noiseFiller.compute(context);
        }

        @Override
        public void fillArray(double[] values, DensityFunction.ContextProvider provider) {
            provider.fillAllDirectly(values, this);
        }

        @Override
        public DensityFunction mapAll(DensityFunction.Visitor visitor) {
            return visitor.apply(this);
        }

        /** Nothing to step: the stand-in reads the wrapped function directly. */
        public void updateForY(double fraction) {
        }

        public void updateForX(double fraction) {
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
}
