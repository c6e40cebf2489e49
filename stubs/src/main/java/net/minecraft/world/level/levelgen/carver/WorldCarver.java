// Stand-in for Minecraft's WorldCarver: only the members this project calls.
package net.minecraft.world.level.levelgen.carver;

import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.material.Fluids;

public abstract class WorldCarver<C extends CarverConfiguration> {
    public abstract boolean carve(CarvingContext context, C config, ChunkAccess chunk,
                                  Function<BlockPos, Holder<Biome>> biomeGetter, RandomSource random, Aquifer aquifer,
                                  ChunkPos chunkPos, CarvingMask mask);

    public boolean isStartChunk(C config, RandomSource random) {
        return random.nextFloat() <= config.probability;
    }

    /** Decides, for a block of an ellipsoid at its relative offset, that it is not carved. */
    public interface CarveSkipChecker {
        boolean shouldSkip(CarvingContext context, double relativeX, double relativeY, double relativeZ, int y);
    }

    /** Carves the blocks of the chunk inside the ellipsoid, top down per column, each block once (the mask). */
    protected boolean carveEllipsoid(CarvingContext context, C config, ChunkAccess chunk,
                                     Function<BlockPos, Holder<Biome>> biomeGetter, Aquifer aquifer, double x, double y,
                                     double z, double horizontalRadius, double verticalRadius, CarvingMask mask,
                                     CarveSkipChecker skipChecker) {
        ChunkPos chunkPos = chunk.getPos();
        double reach = 16.0 + horizontalRadius * 2.0;
        if (Math.abs(x - chunkPos.getMiddleBlockX()) > reach || Math.abs(z - chunkPos.getMiddleBlockZ()) > reach) {
            return false;
        }
        int minX = chunkPos.getMinBlockX();
        int minZ = chunkPos.getMinBlockZ();
        int x0 = Math.max(Mth.floor(x - horizontalRadius) - minX - 1, 0);
        int x1 = Math.min(Mth.floor(x + horizontalRadius) - minX, 15);
        int y0 = Math.max(Mth.floor(y - verticalRadius) - 1, context.getMinGenY() + 1);
        int y1 = Math.min(Mth.floor(y + verticalRadius) + 1,
                context.getMinGenY() + context.getGenDepth() - 1 - (chunk.isUpgrading() ? 0 : 7));
        int z0 = Math.max(Mth.floor(z - horizontalRadius) - minZ - 1, 0);
        int z1 = Math.min(Mth.floor(z + horizontalRadius) - minZ, 15);
        boolean carved = false;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos checkPos = new BlockPos.MutableBlockPos();
        for (int lx = x0; lx <= x1; lx++) {
            int wx = chunkPos.getBlockX(lx);
            double rx = (wx + 0.5 - x) / horizontalRadius;
            for (int lz = z0; lz <= z1; lz++) {
                int wz = chunkPos.getBlockZ(lz);
                double rz = (wz + 0.5 - z) / horizontalRadius;
                if (rx * rx + rz * rz >= 1.0) continue;
                boolean[] reachedSurface = new boolean[1];
                for (int ly = y1; ly > y0; ly--) {
                    double ry = (ly - 0.5 - y) / verticalRadius;
                    if (!skipChecker.shouldSkip(context, rx, ry, rz, ly)
                            && (!mask.get(lx, ly, lz) || config.debugSettings.isDebugMode())) {
                        mask.set(lx, ly, lz);
                        pos.set(wx, ly, wz);
                        carved |= carveBlock(context, config, chunk, biomeGetter, mask, pos, checkPos, aquifer, reachedSurface);
                    }
                }
            }
        }
        return carved;
    }

    /** Opens one block to what the aquifer holds there (lava at or below the lava level); dirt bared under grass gets the top material. */
    protected boolean carveBlock(CarvingContext context, C config, ChunkAccess chunk,
                                 Function<BlockPos, Holder<Biome>> biomeGetter, CarvingMask mask,
                                 BlockPos.MutableBlockPos pos, BlockPos.MutableBlockPos checkPos, Aquifer aquifer,
                                 boolean[] reachedSurface) {
        BlockState state = chunk.getBlockState(pos);
        if (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.MYCELIUM)) reachedSurface[0] = true;
        // In debug mode this stub still stops at a block outside the replaceable set and places
        // the plain carved state. Minecraft's WorldCarver, when its debug settings are on, carves
        // non-replaceable blocks as well and places the debug settings' marker blocks instead of
        // the carved ones.
        if (!state.is(config.replaceable)) return false;
        BlockState carved = pos.getY() <= config.lavaLevel.resolveY(context)
                ? Fluids.LAVA.defaultFluidState().createLegacyBlock()
                : aquifer.computeSubstance(new DensityFunction.SinglePointContext(pos.getX(), pos.getY(), pos.getZ()), 0.0);
        if (carved == null) return false;
        chunk.setBlockState(pos, carved, 3);
        if (aquifer.shouldScheduleFluidUpdate() && !carved.getFluidState().isEmpty()) chunk.markPosForPostprocessing(pos);
        if (reachedSurface[0]) {
            checkPos.setWithOffset(pos, Direction.DOWN);
            if (chunk.getBlockState(checkPos).is(Blocks.DIRT)) {
                context.topMaterial(biomeGetter, chunk, checkPos, !carved.getFluidState().isEmpty()).ifPresent(top -> {
                    chunk.setBlockState(checkPos, top, 3);
                    if (!top.getFluidState().isEmpty()) chunk.markPosForPostprocessing(checkPos);
                });
            }
        }
        return true;
    }

    /** Whether a tunnel at this step can still come near enough to the chunk in its remaining steps. */
    protected static boolean canReach(ChunkPos chunkPos, double x, double z, int branchIndex, int branchCount, float width) {
        double dx = x - chunkPos.getMiddleBlockX();
        double dz = z - chunkPos.getMiddleBlockZ();
        double remaining = branchCount - branchIndex;
        double reach = width + 2.0F + 16.0F;
        return dx * dx + dz * dz - remaining * remaining <= reach * reach;
    }
}
