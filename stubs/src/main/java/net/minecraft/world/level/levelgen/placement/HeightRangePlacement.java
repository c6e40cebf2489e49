// Stand-in for Minecraft's HeightRangePlacement: only the members this project calls.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;

public class HeightRangePlacement extends PlacementModifier {
    public final HeightProvider height;

    public HeightRangePlacement(HeightProvider height) {
        this.height = height;
    }

    @Override
    public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
        return Stream.of(new BlockPos(pos.getX(), height.sample(random, context), pos.getZ()));
    }
}
