// Stand-in for Minecraft's SculkShriekerBlock: only the members this project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class SculkShriekerBlock extends Block {
    public static final BooleanProperty CAN_SUMMON = BooleanProperty.create("can_summon");

    public SculkShriekerBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(CAN_SUMMON, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only can_summon is defined here; Minecraft's shrieker also has shrieking and
        // waterlogged.
        builder.add(CAN_SUMMON);
    }
}
