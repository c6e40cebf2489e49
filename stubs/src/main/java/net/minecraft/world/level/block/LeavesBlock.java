// Stand-in for Minecraft's LeavesBlock: only the members this project calls.
package net.minecraft.world.level.block;

import java.util.OptionalInt;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Unlike the game's leaves, there is no PERSISTENT property.
 */
public class LeavesBlock extends Block {
    public LeavesBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.DISTANCE, 7)
            .setValue(BlockStateProperties.WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.DISTANCE, BlockStateProperties.WATERLOGGED);
    }

    /** A log is at distance 0; leaves carry their distance; anything else has none. */
    public static OptionalInt getOptionalDistanceAt(BlockState state) {
        if (state.is(BlockTags.LOGS)) return OptionalInt.of(0);
        return state.hasProperty(BlockStateProperties.DISTANCE)
            ? OptionalInt.of(state.getValue(BlockStateProperties.DISTANCE)) : OptionalInt.empty();
    }
}
