// Stand-in for Minecraft's RandomOffsetPlacement: only the members this project calls.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;

public class RandomOffsetPlacement extends PlacementModifier {
    public final IntProvider xzSpread;
    public final IntProvider ySpread;

    public RandomOffsetPlacement(IntProvider xzSpread, IntProvider ySpread) {
        this.xzSpread = xzSpread;
        this.ySpread = ySpread;
    }

    @Override
    public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
        int x = pos.getX() + xzSpread.sample(random);
        int y = pos.getY() + ySpread.sample(random);
        int z = pos.getZ() + xzSpread.sample(random);
        return Stream.of(new BlockPos(x, y, z));
    }
}
