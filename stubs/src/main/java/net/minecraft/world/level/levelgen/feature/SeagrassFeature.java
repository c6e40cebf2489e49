// Stand-in for Minecraft's SeagrassFeature: only the members this project calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.TallSeagrassBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.configurations.ProbabilityFeatureConfiguration;

public class SeagrassFeature extends Feature<ProbabilityFeatureConfiguration> {
    /**
     * Seagrass on the ocean floor near the origin, tall with the configured probability (both halves only where
     * the cell above is water too).
     */
    @Override
    public boolean place(FeaturePlaceContext<ProbabilityFeatureConfiguration> context) {
        RandomSource random = context.random();
        WorldGenLevel level = context.level();
        BlockPos origin = context.origin();
        int x = origin.getX() + random.nextInt(8) - random.nextInt(8);
        int z = origin.getZ() + random.nextInt(8) - random.nextInt(8);
        BlockPos pos = new BlockPos(x, level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z), z);
        if (!level.getBlockState(pos).is(Blocks.WATER)) return false;
        boolean tall = random.nextDouble() < context.config().probability;
        BlockState state = tall ? Blocks.TALL_SEAGRASS.defaultBlockState() : Blocks.SEAGRASS.defaultBlockState();
        if (!state.canSurvive(level, pos)) return false;
        if (!tall) {
            level.setBlock(pos, state, 2);
        } else if (level.getBlockState(pos.above()).is(Blocks.WATER)) {
            level.setBlock(pos, state, 2);
            level.setBlock(pos.above(), state.setValue(TallSeagrassBlock.HALF, DoubleBlockHalf.UPPER), 2);
        }
        return true;
    }
}
