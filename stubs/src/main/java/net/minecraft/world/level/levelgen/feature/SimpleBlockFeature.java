// Stand-in for Minecraft's SimpleBlockFeature: only the members this project calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.MossyCarpetBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.SimpleBlockConfiguration;

public class SimpleBlockFeature extends Feature<SimpleBlockConfiguration> {
    /**
     * The provider's state at the origin where it survives: a double plant needs the cell above empty, a mossy
     * carpet places itself; a tick of the placed block is scheduled when the config asks.
     */
    @Override
    public boolean place(FeaturePlaceContext<SimpleBlockConfiguration> context) {
        SimpleBlockConfiguration config = context.config();
        WorldGenLevel level = context.level();
        BlockPos pos = context.origin();
        BlockState state = config.toPlace().getOptionalState(level, context.random(), pos);
        if (state == null || !state.canSurvive(level, pos)) return false;
        if (state.getBlock() instanceof DoublePlantBlock) {
            if (!level.isEmptyBlock(pos.above())) return false;
            DoublePlantBlock.placeAt(level, state, pos, 2);
        } else if (state.getBlock() instanceof MossyCarpetBlock) {
            MossyCarpetBlock.placeAt(level, pos, level.getRandom(), 2);
        } else {
            level.setBlock(pos, state, 2);
        }
        if (config.scheduleTick()) {
            level.scheduleTick(pos, level.getBlockState(pos).getBlock(), 1);
        }
        return true;
    }
}
