/*
 * Decides, block by block, which fluid state a position inside a chunk gets, or null, from
 * per-cell data that GpuTerrain supplies: center offsets, fluid levels and fluid types. substance0
 * finds the three nearest aquifer centers among twelve neighbouring grid cells and compares their
 * distances with similarity. It then calls pressure on pairs of centers to decide whether a
 * barrier keeps their fluids apart. Fluid statuses are built once per cell and kept, while the
 * barrier density is cached only for the block being looked up. shouldScheduleFluidUpdate reports
 * the outcome of the latest lookup.
 */
package dev.milemex.generatoraccelerator2.gpu;

import dev.milemex.generatoraccelerator2.aquifer.LiquidRegions;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * {@link Aquifer} replacement fed by the GPU's predicted aquifer grid: center offsets, levels
 * and fluids are read from the buffers, and the three nearest centers decide the fluid state. The
 * barrier density function is only evaluated when a pressure term needs it, at most once per block.
 */
public final class GpuAquifer implements Aquifer {

    private final GpuTerrain t;
    private final int minGridX, minGridY, minGridZ;
    /**
     * One FluidStatus per cell, created on first use; every index produced by index() must stay
     * below cellsPerChunk.
     */
    private final Aquifer.FluidStatus[] statuses;
    private boolean shouldScheduleFluidUpdate;
    /**
     * Block position, context and barrier value for the lookup in progress; barrier stays NaN
     * until pressure first needs it.
     */
    private int bx, by, bz;
    @Nullable private DensityFunction.FunctionContext barrierContext;
    private double barrier;

    GpuAquifer(GpuTerrain t) {
        this.t = t;
        // x,z cover a 3-wide window starting one grid cell before the chunk.
        this.minGridX = t.cx - 1;
        this.minGridZ = t.cz - 1;
        this.minGridY = t.spec.minGridY;
        this.statuses = new FluidStatus[t.spec.cellsPerChunk];
        // This value is reported until the first lookup overwrites it.
        this.shouldScheduleFluidUpdate = t.fillFlag();
    }

    private int index(int gx, int gy, int gz) {
        // Cells are ordered y first, then z, then x, three wide in x and z; for example
        // gx=minGridX+2, gy=minGridY+1, gz=minGridZ+1 gives (1*3+1)*3+2 = 14.
        return ((gy - minGridY) * 3 + (gz - minGridZ)) * 3 + (gx - minGridX);
    }

    private Aquifer.FluidStatus status(int cell) {
        Aquifer.FluidStatus s = statuses[cell];
        if (s == null) {
            s = statuses[cell] = new Aquifer.FluidStatus(t.level(cell), t.fluid(cell));
        }
        return s;
    }

    @Override
    public BlockState computeSubstance(DensityFunction.FunctionContext context, double substance) {
        return substanceAt(context.blockX(), context.blockY(), context.blockZ(), context, substance);
    }

    public BlockState substanceAt(int x, int y, int z, @Nullable DensityFunction.FunctionContext context, double substance) {
        BlockState state = substance0(x, y, z, context, substance);
        // Configured liquid regions are applied on top of the aquifer result.
        return t.liquids != null ? LiquidRegions.apply(t.liquids, x, y, z, state) : state;
    }

    private BlockState substance0(int x, int y, int z, @Nullable DensityFunction.FunctionContext context, double substance) {
        // A positive substance yields null with no fluid update, and no grid lookup is done.
        if (substance > 0.0) {
            shouldScheduleFluidUpdate = false;
            return null;
        } else if (t.spec.globalLava(x, y, z)) {
            shouldScheduleFluidUpdate = false;
            return LAVA;
        } else {
            // Lower grid cell of the block after shifting; for example x=20 gives
            // floorDiv(15,16)=0 and x=4 gives floorDiv(-1,16)=-1.
            int baseGx = Math.floorDiv(x - 5, 16);
            int baseGy = Math.floorDiv(y + 1, 12);
            int baseGz = Math.floorDiv(z - 5, 16);
            // Keeps the three smallest squared distances, and their cells, in ascending order over
            // the 2x3x2 = 12 candidate cells.
            int minD1 = Integer.MAX_VALUE, minD2 = Integer.MAX_VALUE, minD3 = Integer.MAX_VALUE;
            int minC1 = 0, minC2 = 0, minC3 = 0;
            for (int ox = 0; ox <= 1; ox++) {
                for (int oy = -1; oy <= 1; oy++) {
                    for (int oz = 0; oz <= 1; oz++) {
                        int gx = baseGx + ox;
                        int gy = baseGy + oy;
                        int gz = baseGz + oz;
                        int cell = index(gx, gy, gz);
                        int px = gx * 16 + t.offsetX(cell) - x;
                        int py = gy * 12 + t.offsetY(cell) - y;
                        int pz = gz * 16 + t.offsetZ(cell) - z;
                        int d = px * px + py * py + pz * pz;
                        // With >=, a later cell at an equal distance takes this slot and pushes
                        // the earlier cell down one place.
                        if (minD1 >= d) {
                            minC3 = minC2;
                            minC2 = minC1;
                            minC1 = cell;
                            minD3 = minD2;
                            minD2 = minD1;
                            minD1 = d;
                        } else if (minD2 >= d) {
                            minC3 = minC2;
                            minC2 = cell;
                            minD3 = minD2;
                            minD2 = d;
                        } else if (minD3 >= d) {
                            minC3 = cell;
                            minD3 = d;
                        }
                    }
                }
            }

            Aquifer.FluidStatus s1 = status(minC1);
            // Gives 1 for equal distances and 0 once the distances differ by 25; for example
            // minD1=10 and minD2=35 give 0.
            double s12 = similarity(minD1, minD2);
            BlockState result = s1.at(y);
            if (s12 <= 0.0) {
                // FLOWING_UPDATE_SIMILARITY is 1 - 44/25 = -0.76, so an update is scheduled only
                // when the two nearest distances differ by 25 to 44.
                shouldScheduleFluidUpdate = s12 >= FLOWING_UPDATE_SIMILARITY;
                return result;
            } else if (result.is(Blocks.WATER) && t.spec.globalLava(x, y - 1, z)) {
                shouldScheduleFluidUpdate = true;
                return result;
            } else {
                // Clears the barrier cache and records the block, so the barrier is computed at
                // most once across the up to three pair checks below.
                barrier = Double.NaN;
                barrierContext = context;
                bx = x;
                by = y;
                bz = z;
                // Each pair term scales pressure by the similarities; once substance plus a term
                // is positive the result is null. Pairs with the third center are checked only
                // when its similarity is positive.
                double p12 = s12 * pressure(minC1, minC2);
                if (substance + p12 > 0.0) {
                    shouldScheduleFluidUpdate = false;
                    return null;
                } else {
                    double s13 = similarity(minD1, minD3);
                    if (s13 > 0.0) {
                        double p13 = s12 * s13 * pressure(minC1, minC3);
                        if (substance + p13 > 0.0) {
                            shouldScheduleFluidUpdate = false;
                            return null;
                        }
                    }

                    double s23 = similarity(minD2, minD3);
                    if (s23 > 0.0) {
                        double p23 = s12 * s23 * pressure(minC2, minC3);
                        if (substance + p23 > 0.0) {
                            shouldScheduleFluidUpdate = false;
                            return null;
                        }
                    }

                    // No pair check turned the substance positive, so the nearest center's fluid
                    // is kept and an update is scheduled.
                    shouldScheduleFluidUpdate = true;
                    return result;
                }
            }
        }
    }

    @Override
    public boolean shouldScheduleFluidUpdate() {
        return shouldScheduleFluidUpdate;
    }

    private static double similarity(int a, int b) {
        return 1.0 - Math.abs(b - a) / 25.0;
    }

    private double pressure(int cellA, int cellB) {
        int y = by;
        Aquifer.FluidStatus statusA = status(cellA);
        Aquifer.FluidStatus statusB = status(cellB);
        BlockState aState = statusA.at(y);
        BlockState bState = statusB.at(y);
        // Water meeting lava gives a fixed 2.0, and the barrier is not read.
        if (aState.is(Blocks.LAVA) && bState.is(Blocks.WATER)
                || aState.is(Blocks.WATER) && bState.is(Blocks.LAVA)) {
            return 2.0;
        }
        int aLevel = t.level(cellA);
        int bLevel = t.level(cellB);
        int delta = Math.abs(aLevel - bLevel);
        if (delta == 0) {
            return 0.0;
        }
        // For example levels 60 and 40 at y=55 give gradient 50, surfaceDistance 5.5,
        // pressureAtSurface 10 and distanceToSurface 4.5, so distanceTerm is 3.0, which skips the
        // barrier and returns 6.0.
        double gradient = 0.5 * (aLevel + bLevel);
        double surfaceDistance = y + 0.5 - gradient;
        double pressureAtSurface = delta / 2.0;
        double distanceToSurface = pressureAtSurface - Math.abs(surfaceDistance);
        double distanceTerm;
        if (surfaceDistance > 0.0) {
            distanceTerm = distanceToSurface > 0.0 ? distanceToSurface / 1.5 : distanceToSurface / 2.5;
        } else {
            double shifted = 3.0 + distanceToSurface;
            distanceTerm = shifted > 0.0 ? shifted / 3.0 : shifted / 10.0;
        }
        double barrierTerm;
        // The barrier is evaluated only when distanceTerm lies within [-2, 2]. If substanceAt was
        // given no context, a SinglePointContext at the recorded block is used.
        if (distanceTerm < -2.0 || distanceTerm > 2.0) {
            barrierTerm = 0.0;
        } else {
            barrierTerm = barrier;
            if (Double.isNaN(barrierTerm)) {
                barrierTerm = barrier = t.spec.barrier.compute(
                        barrierContext != null ? barrierContext : new DensityFunction.SinglePointContext(bx, by, bz));
            }
        }

        return 2.0 * (barrierTerm + distanceTerm);
    }

    private static final double FLOWING_UPDATE_SIMILARITY = similarity(100, 144);
    private static final BlockState LAVA = Blocks.LAVA.defaultBlockState();
}
