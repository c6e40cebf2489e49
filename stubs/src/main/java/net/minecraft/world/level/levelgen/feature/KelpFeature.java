// Stand-in for Minecraft's KelpFeature: only the members this project calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.KelpBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public class KelpFeature extends Feature<FeatureConfiguration> {
    /**
     * A kelp column of 1 to 10 plants on the ocean floor, topped by a kelp of age 20 to 23; where the water ends
     * early, the top goes on the last plant.
     */
    @Override
    public boolean place(FeaturePlaceContext<FeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        BlockPos origin = context.origin();
        RandomSource random = context.random();
        int placed = 0;
        BlockPos pos = new BlockPos(origin.getX(), level.getHeight(Heightmap.Types.OCEAN_FLOOR, origin.getX(), origin.getZ()), origin.getZ());
        if (!level.getBlockState(pos).is(Blocks.WATER)) return false;
        BlockState kelp = Blocks.KELP.defaultBlockState();
        BlockState plant = Blocks.KELP_PLANT.defaultBlockState();
        int height = 1 + random.nextInt(10);
        for (int i = 0; i <= height; i++) {
            if (level.getBlockState(pos).is(Blocks.WATER) && level.getBlockState(pos.above()).is(Blocks.WATER) && plant.canSurvive(level, pos)) {
                if (i == height) {
                    level.setBlock(pos, kelp.setValue(KelpBlock.AGE, random.nextInt(4) + 20), 2);
                    placed++;
                } else {
                    level.setBlock(pos, plant, 2);
                }
            } else if (i > 0) {
                BlockPos below = pos.below();
                if (kelp.canSurvive(level, below) && !level.getBlockState(below.below()).is(Blocks.KELP)) {
                    level.setBlock(below, kelp.setValue(KelpBlock.AGE, random.nextInt(4) + 20), 2);
                    placed++;
                }
                break;
            }
            pos = pos.above();
        }
        return placed > 0;
    }
}
