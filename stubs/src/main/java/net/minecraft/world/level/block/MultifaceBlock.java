// Stand-in for Minecraft's MultifaceBlock: a block that covers any of the six faces of its space.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class MultifaceBlock extends Block {
    private static final Map<Direction, BooleanProperty> FACES = new EnumMap<>(Direction.class);

    static {
        for (Direction d : Direction.values()) FACES.put(d, BooleanProperty.create(d.name().toLowerCase()));
    }

    public MultifaceBlock(Properties properties) {
        super(properties);
        BlockState none = defaultBlockState();
        for (Direction d : Direction.values()) none = none.setValue(getFaceProperty(d), false);
        registerDefaultState(none);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        for (Direction d : Direction.values()) builder.add(getFaceProperty(d));
    }

    public static BooleanProperty getFaceProperty(Direction face) { return FACES.get(face); }

    /** True if a face can hang on the side of {@code state} (at {@code pos}) that looks toward {@code face}'s opposite. */
    public static boolean canAttachTo(BlockGetter level, Direction face, BlockPos pos, BlockState state) {
        return state.isFaceSturdy(level, pos, face.getOpposite());
    }

    /** {@code current} (or this block's default state) with {@code face} covered, or null if that face cannot attach. */
    public BlockState getStateForPlacement(BlockState current, BlockGetter level, BlockPos pos, Direction face) {
        BlockPos neighbour = pos.relative(face);
        if (!canAttachTo(level, face, neighbour, level.getBlockState(neighbour))) return null;
        BlockState base = current.is(this) ? current : defaultBlockState();
        if (base.getValue(getFaceProperty(face))) return null;
        return base.setValue(getFaceProperty(face), true);
    }
}
