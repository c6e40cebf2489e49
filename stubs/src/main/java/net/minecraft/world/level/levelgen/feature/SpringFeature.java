// Stand-in for Minecraft's SpringFeature: only the members this project calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.SpringConfiguration;

public class SpringFeature extends Feature<SpringConfiguration> {
    /** A fluid source where the block above (and below, when asked) is valid and the sides and floor hold the set rocks and holes. */
    @Override
    public boolean place(FeaturePlaceContext<SpringConfiguration> context) {
        SpringConfiguration config = context.config();
        WorldGenLevel level = context.level();
        BlockPos origin = context.origin();
        if (!level.getBlockState(origin.above()).is(config.validBlocks)) return false;
        if (config.requiresBlockBelow && !level.getBlockState(origin.below()).is(config.validBlocks)) return false;
        BlockState state = level.getBlockState(origin);
        if (!state.isAir() && !state.is(config.validBlocks)) return false;
        int rocks = 0;
        int holes = 0;
        for (Direction d : new Direction[] {Direction.WEST, Direction.EAST, Direction.NORTH, Direction.SOUTH, Direction.DOWN}) {
            BlockState side = level.getBlockState(origin.relative(d));
            if (side.is(config.validBlocks)) rocks++;
            if (side.isAir()) holes++;
        }
        if (rocks != config.rockCount || holes != config.holeCount) return false;
        level.setBlock(origin, config.state.createLegacyBlock(), 2);
        level.scheduleTick(origin, config.state.getType(), 0);
        return true;
    }
}
