/*
 * Compares two noise chunks for one chunk position, the fill one against a freshly built one, and
 * returns a text report of the disagreements it finds. It checks, in order, the preliminary
 * surface level on a coarse grid. If both aquifers expose the invoker mixin, it then checks the
 * fluid status of each aquifer cell around the chunk, the barrier noise on a three-block grid, and
 * finally the substance and fluid-update flag of each block. The later stages cap how much they
 * print, so the report stays short when much of the chunk diverges.
 */
package dev.milemex.generatoraccelerator2.carver;

import dev.milemex.generatoraccelerator2.gpu.GpuTerrain;
import dev.milemex.generatoraccelerator2.mixin.aquifer.FluidStatusAccessor;
import dev.milemex.generatoraccelerator2.mixin.gpu.AquiferStatusInvoker;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Diagnostics for the carver verifier: finds which part of the fill aquifer disagrees
 * with a freshly constructed one.
 */
public final class AquiferDiag {
    private AquiferDiag() {
    }

    /**
     * Read once when the class loads. It is true only if the system property holds the text true,
     * ignoring case, so it cannot be switched while running.
     */
    public static final boolean ENABLED = Boolean.getBoolean("generatoraccelerator2.verify.carvers.diag");

    /**
     * A description of the parts of {@code fill} that disagree with {@code fresh}: the
     * preliminary surface level, the aquifer cell statuses around the chunk, the barrier
     * density on a coarse grid and the final substance and fluid state per block.
     */
    public static String compare(NoiseChunk fill, NoiseChunk fresh, RandomState random, ChunkPos pos, int bottomY,
            int height) {
        StringBuilder report = new StringBuilder();
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                // The shift binds looser than the addition, so this is (chunkX * 4 + x) * 4: a
                // sample every four blocks. For example, chunk x 2 and x 3 give 44. Offsets 0 to
                // 16 also reach the first column of the next chunk.
                int blockX = pos.x() * 4 + x << 2;
                int blockZ = pos.z() * 4 + z << 2;
                int a = fill.preliminarySurfaceLevel(blockX, blockZ);
                int b = fresh.preliminarySurfaceLevel(blockX, blockZ);
                if (a != b) {
                    report.append(" surface level at ").append(blockX).append(",").append(blockZ)
                            .append(": fill ").append(a).append(" fresh ").append(b).append(';');
                }
            }
        }
        Aquifer fillAquifer = fill.aquifer();
        Aquifer freshAquifer = fresh.aquifer();
        // Without the invoker mixin on both aquifers, the cell and barrier checks cannot run, so
        // only the surface-level findings are returned.
        if (!(fillAquifer instanceof AquiferStatusInvoker a) || !(freshAquifer instanceof AquiferStatusInvoker b)) {
            return report.length() == 0 ? "no difference in surface levels, statuses, barrier or substances" : report.toString();
        }
        // Aquifer cells of the chunk and its neighbours, over the whole height range.
        int cellMinX = Math.floorDiv(pos.getMinBlockX(), 16) - 1;
        int cellMinZ = Math.floorDiv(pos.getMinBlockZ(), 16) - 1;
        int gridMinY = Math.floorDiv(bottomY, 12) - 1;
        // This adds one extra cell below and one above the height range. For bottomY -64 and
        // height 384, gridMinY is floorDiv(-64, 12) - 1 = -7, and the count is 26 + 1 + 7 + 1 = 35
        // cells, from -7 to 27.
        int gridCellsY = Math.floorDiv(bottomY + height, 12) + 1 - gridMinY + 1;
        int shown = 0;
        for (int oy = 0; oy < gridCellsY; oy++) {
            for (int oz = 0; oz < 3; oz++) {
                for (int ox = 0; ox < 3; ox++) {
                    int cx = cellMinX + ox;
                    int cy = gridMinY + oy;
                    int cz = cellMinZ + oz;
                    // The three offsets are drawn from one cell-seeded random, so the draw order
                    // x, y, z fixes the sample position. That position is then packed into a long
                    // for the status lookup.
                    RandomSource pick = random.aquiferRandom().at(cx, cy, cz);
                    int blockX = cx * 16 + pick.nextInt(10);
                    int blockY = cy * 12 + pick.nextInt(9);
                    int blockZ = cz * 16 + pick.nextInt(10);
                    long index = BlockPos.asLong(blockX, blockY, blockZ);
                    // The cast goes through Object because the compiler does not see the accessor
                    // interface on the status class; that interface is only present once the mixin
                    // is applied.
                    FluidStatusAccessor sa = (FluidStatusAccessor) (Object) GpuTerrain.statusOf(a, cx, cy, cz, index);
                    FluidStatusAccessor sb = (FluidStatusAccessor) (Object) GpuTerrain.statusOf(b, cx, cy, cz, index);
                    // Fluid types are compared by identity, since block states are shared
                    // instances.
                    if (sa.ga2$fluidLevel() != sb.ga2$fluidLevel()
                            || sa.ga2$fluidType() != sb.ga2$fluidType()) {
                        // Every differing cell is counted, but only the first four are described;
                        // the total is appended after the loop.
                        if (shown++ < 4) {
                            report.append(" cell ").append(cx).append(",").append(cy).append(",").append(cz)
                                    .append(": fill ").append(sa.ga2$fluidLevel()).append(' ')
                                    .append(sa.ga2$fluidType().getBlock()).append(" fresh ")
                                    .append(sb.ga2$fluidLevel()).append(' ')
                                    .append(sb.ga2$fluidType().getBlock()).append(';');
                        }
                    }
                }
            }
        }
        if (shown > 0) {
            report.append(" (").append(shown).append(" cells differ)");
        }
        DensityFunction fillBarrier = a.ga2$barrierNoise();
        DensityFunction freshBarrier = b.ga2$barrierNoise();
        // Samples every third block on each axis, and all three loops stop after three mismatches.
        // Comparing raw bits treats two NaNs with the same bits as equal, and treats 0.0 and -0.0
        // as different.
        for (int y = bottomY, bad = 0; y < bottomY + height && bad < 3; y += 3) {
            for (int x = 0; x < 16 && bad < 3; x += 3) {
                for (int z = 0; z < 16 && bad < 3; z += 3) {
                    var ctx = new net.minecraft.world.level.levelgen.DensityFunction.SinglePointContext(
                            pos.getMinBlockX() + x, y, pos.getMinBlockZ() + z);
                    double u = fillBarrier.compute(ctx);
                    double v = freshBarrier.compute(ctx);
                    if (Double.doubleToLongBits(u) != Double.doubleToLongBits(v)) {
                        bad++;
                        report.append(" barrier at ").append(ctx.blockX()).append(",").append(y).append(",")
                                .append(ctx.blockZ()).append(": fill ").append(u).append(" fresh ").append(v).append(';');
                    }
                }
            }
        }
        // The downstream result: substance and fluid state for every block of the chunk.
        for (int y = bottomY + 1, bad = 0; y < bottomY + height && bad < 3; y++) {
            for (int x = 0; x < 16 && bad < 3; x++) {
                for (int z = 0; z < 16 && bad < 3; z++) {
                    var ctx = new net.minecraft.world.level.levelgen.DensityFunction.SinglePointContext(
                            pos.getMinBlockX() + x, y, pos.getMinBlockZ() + z);
                    // Both aquifers get the same context and density, so any difference comes from
                    // their own state.
                    net.minecraft.world.level.block.state.BlockState u = fillAquifer.computeSubstance(ctx, 0.0D);
                    // The flag reflects the last computeSubstance call on that aquifer, so it must
                    // be read before the next call on the same aquifer.
                    boolean uf = fillAquifer.shouldScheduleFluidUpdate();
                    net.minecraft.world.level.block.state.BlockState v = freshAquifer.computeSubstance(ctx, 0.0D);
                    boolean vf = freshAquifer.shouldScheduleFluidUpdate();
                    // Block states compare by identity, and two null results count as equal.
                    if (u != v || uf != vf) {
                        bad++;
                        report.append(" substance at ").append(ctx.blockX()).append(",").append(y).append(",")
                                .append(ctx.blockZ()).append(": fill ").append(u).append('/').append(uf)
                                .append(" fresh ").append(v).append('/').append(vf).append(';');
                    }
                }
            }
        }
        return report.length() == 0 ? "no difference in surface levels, statuses, barrier or substances" : report.toString();
    }
}
