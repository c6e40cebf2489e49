// Stand-in for Minecraft's Aquifer: only the members this project calls.
package net.minecraft.world.level.levelgen;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;

import org.apache.commons.lang3.mutable.MutableDouble;

public interface Aquifer {
    static Aquifer createDisabled(FluidPicker picker) {
        return new Aquifer() {
            @Override
            public BlockState computeSubstance(DensityFunction.FunctionContext context, double density) {
                return density > 0.0 ? null : picker.computeFluid(context.blockX(), context.blockY(), context.blockZ()).at(context.blockY());
            }

            @Override
            public boolean shouldScheduleFluidUpdate() {
                return false;
            }
        };
    }

    BlockState computeSubstance(DensityFunction.FunctionContext context, double density);

    boolean shouldScheduleFluidUpdate();

    interface FluidPicker {
        FluidStatus computeFluid(int x, int y, int z);
    }

    record FluidStatus(int fluidLevel, BlockState fluidType) {
        public BlockState at(int y) {
            return y < fluidLevel ? fluidType : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        }
    }

    /**
     * The noise-based aquifer: cells of 16 x 12 x 16 blocks, each with one randomly placed centre
     * whose fluid status comes from the surface levels and the fluid noises; a block takes the
     * status of its nearest centre, walled off by the barrier where neighbouring statuses differ.
     */
    class NoiseBasedAquifer implements Aquifer {
        private static final int X_RANGE = 10;
        private static final int Y_RANGE = 9;
        private static final int Z_RANGE = 10;
        private static final int X_SPACING = 16;
        private static final int Y_SPACING = 12;
        private static final int Z_SPACING = 16;
        private static final double FLOWING_UPDATE_SIMULARITY = similarity(Mth.square(10), Mth.square(12));
        /** Chunk offsets of the columns whose surface levels a status looks at. */
        private static final int[][] SURFACE_SAMPLING_OFFSETS_IN_CHUNKS = {
            {0, 0}, {-2, -1}, {-1, -1}, {0, -1}, {1, -1}, {-3, 0}, {-2, 0}, {-1, 0}, {1, 0}, {-2, 1}, {-1, 1}, {0, 1}, {1, 1}
        };
        private final NoiseChunk noiseChunk;
        private final DensityFunction barrierNoise;
        private final DensityFunction fluidLevelFloodednessNoise;
        private final DensityFunction fluidLevelSpreadNoise;
        private final DensityFunction lavaNoise;
        private final PositionalRandomFactory positionalRandomFactory;
        private final Aquifer.FluidStatus[] aquiferCache;
        protected final long[] aquiferLocationCache;
        private final Aquifer.FluidPicker globalFluidPicker;
        private final DensityFunction erosion;
        private final DensityFunction depth;
        protected boolean shouldScheduleFluidUpdate;
        private final int skipSamplingAboveY;
        protected final int minGridX;
        protected final int minGridY;
        protected final int minGridZ;
        protected final int gridSizeX;
        protected final int gridSizeZ;

        public NoiseBasedAquifer(NoiseChunk noiseChunk, ChunkPos chunkPos, NoiseRouter noiseRouter,
                                 PositionalRandomFactory positionalRandomFactory, int minY, int height,
                                 Aquifer.FluidPicker globalFluidPicker) {
            this.noiseChunk = noiseChunk;
            this.barrierNoise = noiseRouter.barrierNoise();
            this.fluidLevelFloodednessNoise = noiseRouter.fluidLevelFloodednessNoise();
            this.fluidLevelSpreadNoise = noiseRouter.fluidLevelSpreadNoise();
            this.lavaNoise = noiseRouter.lavaNoise();
            this.erosion = noiseRouter.erosion();
            this.depth = noiseRouter.depth();
            this.positionalRandomFactory = positionalRandomFactory;
            this.globalFluidPicker = globalFluidPicker;
            // A block belongs to the cells whose centres can lie nearest to it: those from 5 blocks
            // west (and 1 block below) of it on.
            this.minGridX = gridX(chunkPos.getMinBlockX() - 5);
            int maxGridX = gridX(chunkPos.getMaxBlockX() - 5) + 1;
            this.gridSizeX = maxGridX - minGridX + 1;
            this.minGridY = gridY(minY + 1) - 1;
            int maxGridY = gridY(minY + height + 1) + 1;
            int gridSizeY = maxGridY - minGridY + 1;
            this.minGridZ = gridZ(chunkPos.getMinBlockZ() - 5);
            int maxGridZ = gridZ(chunkPos.getMaxBlockZ() - 5) + 1;
            this.gridSizeZ = maxGridZ - minGridZ + 1;
            int cells = gridSizeX * gridSizeY * gridSizeZ;
            this.aquiferCache = new Aquifer.FluidStatus[cells];
            this.aquiferLocationCache = new long[cells];
            Arrays.fill(aquiferLocationCache, Long.MAX_VALUE);
            // Above the cells over the highest surface level near the chunk, no status is sampled.
            int surface = adjustSurfaceLevel(noiseChunk.maxPreliminarySurfaceLevel(
                fromGridX(minGridX, 0), fromGridZ(minGridZ, 0), fromGridX(maxGridX, 9), fromGridZ(maxGridZ, 9)));
            this.skipSamplingAboveY = fromGridY(gridY(surface + 12) + 1, 11) - 1;
        }

        private int getIndex(int gridX, int gridY, int gridZ) {
            return ((gridY - minGridY) * gridSizeZ + gridZ - minGridZ) * gridSizeX + gridX - minGridX;
        }

        @Override
        public BlockState computeSubstance(DensityFunction.FunctionContext context, double density) {
            int x = context.blockX();
            int y = context.blockY();
            int z = context.blockZ();
            if (density > 0.0) {
                shouldScheduleFluidUpdate = false;
                return null;
            }
            Aquifer.FluidStatus global = globalFluidPicker.computeFluid(x, y, z);
            if (y > skipSamplingAboveY) {
                shouldScheduleFluidUpdate = false;
                return global.at(y);
            }
            if (global.at(y).is(Blocks.LAVA)) {
                shouldScheduleFluidUpdate = false;
                return Blocks.LAVA.defaultBlockState();
            }
            // The four nearest of the 2 x 3 x 2 surrounding cell centres; at equal distance the
            // later one counts as nearer.
            int cellX = gridX(x - 5);
            int cellY = gridY(y + 1);
            int cellZ = gridZ(z - 5);
            int dist1 = Integer.MAX_VALUE, dist2 = Integer.MAX_VALUE, dist3 = Integer.MAX_VALUE, dist4 = Integer.MAX_VALUE;
            int index1 = 0, index2 = 0, index3 = 0, index4 = 0;
            for (int dx = 0; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = 0; dz <= 1; dz++) {
                        int gx = cellX + dx, gy = cellY + dy, gz = cellZ + dz;
                        int index = getIndex(gx, gy, gz);
                        long centre = aquiferLocationCache[index];
                        if (centre == Long.MAX_VALUE) {
                            RandomSource random = positionalRandomFactory.at(gx, gy, gz);
                            centre = BlockPos.asLong(fromGridX(gx, random.nextInt(X_RANGE)),
                                fromGridY(gy, random.nextInt(Y_RANGE)), fromGridZ(gz, random.nextInt(Z_RANGE)));
                            aquiferLocationCache[index] = centre;
                        }
                        int ex = BlockPos.getX(centre) - x, ey = BlockPos.getY(centre) - y, ez = BlockPos.getZ(centre) - z;
                        int dist = ex * ex + ey * ey + ez * ez;
                        if (dist1 >= dist) {
                            index4 = index3; index3 = index2; index2 = index1; index1 = index;
                            dist4 = dist3; dist3 = dist2; dist2 = dist1; dist1 = dist;
                        } else if (dist2 >= dist) {
                            index4 = index3; index3 = index2; index2 = index;
                            dist4 = dist3; dist3 = dist2; dist2 = dist;
                        } else if (dist3 >= dist) {
                            index4 = index3; index3 = index;
                            dist4 = dist3; dist3 = dist;
                        } else if (dist4 >= dist) {
                            index4 = index;
                            dist4 = dist;
                        }
                    }
                }
            }
            Aquifer.FluidStatus status1 = getAquiferStatus(index1);
            double similarity12 = similarity(dist1, dist2);
            BlockState state = status1.at(y);
            if (similarity12 <= 0.0) {
                shouldScheduleFluidUpdate = similarity12 >= FLOWING_UPDATE_SIMULARITY
                    && !status1.equals(getAquiferStatus(index2));
                return state;
            }
            if (state.is(Blocks.WATER) && globalFluidPicker.computeFluid(x, y - 1, z).at(y - 1).is(Blocks.LAVA)) {
                shouldScheduleFluidUpdate = true;
                return state;
            }
            MutableDouble barrier = new MutableDouble(Double.NaN);
            Aquifer.FluidStatus status2 = getAquiferStatus(index2);
            if (density + similarity12 * calculatePressure(context, barrier, status1, status2) > 0.0) {
                shouldScheduleFluidUpdate = false;
                return null;
            }
            Aquifer.FluidStatus status3 = getAquiferStatus(index3);
            double similarity13 = similarity(dist1, dist3);
            if (similarity13 > 0.0
                && density + similarity12 * similarity13 * calculatePressure(context, barrier, status1, status3) > 0.0) {
                shouldScheduleFluidUpdate = false;
                return null;
            }
            double similarity23 = similarity(dist2, dist3);
            if (similarity23 > 0.0
                && density + similarity12 * similarity23 * calculatePressure(context, barrier, status2, status3) > 0.0) {
                shouldScheduleFluidUpdate = false;
                return null;
            }
            shouldScheduleFluidUpdate = !status1.equals(status2)
                || similarity23 >= FLOWING_UPDATE_SIMULARITY && !status2.equals(status3)
                || similarity13 >= FLOWING_UPDATE_SIMULARITY && !status1.equals(status3)
                || similarity13 >= FLOWING_UPDATE_SIMULARITY && similarity(dist1, dist4) >= FLOWING_UPDATE_SIMULARITY
                    && !status1.equals(getAquiferStatus(index4));
            return state;
        }

        @Override
        public boolean shouldScheduleFluidUpdate() {
            return shouldScheduleFluidUpdate;
        }

        /** 1 for equally distant centres, falling by 1 for every 25 of squared distance between them. */
        protected static double similarity(int first, int second) {
            return 1.0 - Math.abs(second - first) / 25.0;
        }

        /**
         * How strongly the wall between two statuses holds at this block: 2 between water and lava,
         * none between equal levels, else from the block's height against the middle of the two
         * levels, plus the barrier noise (sampled once per block) where that is not decisive.
         */
        private double calculatePressure(DensityFunction.FunctionContext context, MutableDouble barrier,
                                         Aquifer.FluidStatus status1, Aquifer.FluidStatus status2) {
            int y = context.blockY();
            BlockState state1 = status1.at(y);
            BlockState state2 = status2.at(y);
            if (state1.is(Blocks.LAVA) && state2.is(Blocks.WATER) || state1.is(Blocks.WATER) && state2.is(Blocks.LAVA)) {
                return 2.0;
            }
            int gap = Math.abs(status1.fluidLevel() - status2.fluidLevel());
            if (gap == 0) return 0.0;
            double middle = 0.5 * (status1.fluidLevel() + status2.fluidLevel());
            double fromMiddle = y + 0.5 - middle;
            double halfGap = gap / 2.0;
            double inside = halfGap - Math.abs(fromMiddle);
            double pressure;
            if (fromMiddle > 0.0) {
                pressure = inside > 0.0 ? inside / 1.5 : inside / 2.5;
            } else {
                double below = 3.0 + inside;
                pressure = below > 0.0 ? below / 3.0 : below / 10.0;
            }
            double noise = 0.0;
            if (pressure >= -2.0 && pressure <= 2.0) {
                if (Double.isNaN(barrier.doubleValue())) barrier.setValue(barrierNoise.compute(context));
                noise = barrier.doubleValue();
            }
            return 2.0 * (noise + pressure);
        }

        private Aquifer.FluidStatus getAquiferStatus(int index) {
            Aquifer.FluidStatus cached = aquiferCache[index];
            if (cached != null) return cached;
            long centre = aquiferLocationCache[index];
            Aquifer.FluidStatus status = computeFluid(BlockPos.getX(centre), BlockPos.getY(centre), BlockPos.getZ(centre));
            aquiferCache[index] = status;
            return status;
        }

        /** The status at a cell centre, from the surface levels around it and the fluid noises. */
        private Aquifer.FluidStatus computeFluid(int x, int y, int z) {
            Aquifer.FluidStatus global = globalFluidPicker.computeFluid(x, y, z);
            int lowestSurface = Integer.MAX_VALUE;
            int above = y + 12;
            int below = y - 12;
            boolean fluidAtOwnSurface = false;
            for (int[] offset : SURFACE_SAMPLING_OFFSETS_IN_CHUNKS) {
                int sx = x + SectionPos.sectionToBlockCoord(offset[0]);
                int sz = z + SectionPos.sectionToBlockCoord(offset[1]);
                int surface = noiseChunk.preliminarySurfaceLevel(sx, sz);
                int adjusted = adjustSurfaceLevel(surface);
                boolean own = offset[0] == 0 && offset[1] == 0;
                // Well below its own column's surface, the centre takes the global status.
                if (own && below > adjusted) return global;
                boolean reachesAbove = above > adjusted;
                if (reachesAbove || own) {
                    Aquifer.FluidStatus atSurface = globalFluidPicker.computeFluid(sx, adjusted, sz);
                    if (!atSurface.at(adjusted).isAir()) {
                        if (own) fluidAtOwnSurface = true;
                        if (reachesAbove) return atSurface;
                    }
                }
                lowestSurface = Math.min(lowestSurface, surface);
            }
            int level = computeSurfaceLevel(x, y, z, global, lowestSurface, fluidAtOwnSurface);
            return new Aquifer.FluidStatus(level, computeFluidType(x, y, z, global, level));
        }

        private int adjustSurfaceLevel(int surface) {
            return surface + 8;
        }

        private int computeSurfaceLevel(int x, int y, int z, Aquifer.FluidStatus global, int lowestSurface,
                                        boolean fluidAtOwnSurface) {
            DensityFunction.SinglePointContext context = new DensityFunction.SinglePointContext(x, y, z);
            double fullFlood;
            double partialFlood;
            // The deep dark's region stays dry.
            if (erosion.compute(context) < -0.225F && depth.compute(context) > 0.9F) {
                fullFlood = -1.0;
                partialFlood = -1.0;
            } else {
                int belowSurface = lowestSurface + 8 - y;
                double nearSurface = fluidAtOwnSurface ? Mth.clampedMap(belowSurface, 0.0, 64.0, 1.0, 0.0) : 0.0;
                double floodedness = Mth.clamp(fluidLevelFloodednessNoise.compute(context), -1.0, 1.0);
                double fullThreshold = Mth.map(nearSurface, 1.0, 0.0, -0.3, 0.8);
                double partialThreshold = Mth.map(nearSurface, 1.0, 0.0, -0.8, 0.4);
                fullFlood = floodedness - fullThreshold;
                partialFlood = floodedness - partialThreshold;
            }
            if (fullFlood > 0.0) return global.fluidLevel();
            if (partialFlood > 0.0) return computeRandomizedFluidSurfaceLevel(x, y, z, lowestSurface);
            return DimensionType.WAY_BELOW_MIN_Y;
        }

        private int computeRandomizedFluidSurfaceLevel(int x, int y, int z, int lowestSurface) {
            int gx = Math.floorDiv(x, 16);
            int gy = Math.floorDiv(y, 40);
            int gz = Math.floorDiv(z, 16);
            int middle = gy * 40 + 20;
            double spread = fluidLevelSpreadNoise.compute(new DensityFunction.SinglePointContext(gx, gy, gz)) * 10.0;
            int step = Mth.floor(spread / 3.0) * 3;
            return Math.min(lowestSurface, middle + step);
        }

        /** Deep pools turn to lava where the lava noise is strong. */
        private BlockState computeFluidType(int x, int y, int z, Aquifer.FluidStatus global, int level) {
            BlockState type = global.fluidType();
            if (level <= -10 && level != DimensionType.WAY_BELOW_MIN_Y && !type.is(Blocks.LAVA)) {
                double lava = lavaNoise.compute(new DensityFunction.SinglePointContext(
                    Math.floorDiv(x, 64), Math.floorDiv(y, 40), Math.floorDiv(z, 64)));
                if (Math.abs(lava) > 0.3) type = Blocks.LAVA.defaultBlockState();
            }
            return type;
        }

        private static int gridX(int x) { return Math.floorDiv(x, X_SPACING); }
        private static int fromGridX(int gridX, int offset) { return gridX * X_SPACING + offset; }
        private static int gridY(int y) { return Math.floorDiv(y, Y_SPACING); }
        private static int fromGridY(int gridY, int offset) { return gridY * Y_SPACING + offset; }
        private static int gridZ(int z) { return Math.floorDiv(z, Z_SPACING); }
        private static int fromGridZ(int gridZ, int offset) { return gridZ * Z_SPACING + offset; }
    }
}
