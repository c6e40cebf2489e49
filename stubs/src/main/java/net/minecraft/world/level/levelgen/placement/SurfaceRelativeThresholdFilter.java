// Stand-in for Minecraft's SurfaceRelativeThresholdFilter: only the members this project calls.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;

public class SurfaceRelativeThresholdFilter extends PlacementFilter {
    public final Heightmap.Types heightmap;
    public final int minInclusive;
    public final int maxInclusive;

    public SurfaceRelativeThresholdFilter(Heightmap.Types heightmap, int minInclusive, int maxInclusive) {
        this.heightmap = heightmap;
        this.minInclusive = minInclusive;
        this.maxInclusive = maxInclusive;
    }

    @Override
    protected boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos) {
        long h = context.getHeight(heightmap, pos.getX(), pos.getZ());
        return h + minInclusive <= pos.getY() && pos.getY() <= h + maxInclusive;
    }
}
