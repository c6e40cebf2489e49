// Stand-in for Minecraft's BlockStateProperties: the shared properties this project names.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    public static final BooleanProperty WATERLOGGED = BooleanProperty.create("waterlogged");
    public static final IntegerProperty DISTANCE = IntegerProperty.create("distance", 1, 7);
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class);
    public static final EnumProperty<Direction> HORIZONTAL_FACING = EnumProperty.create("facing", Direction.class,
        java.util.List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST));

    private BlockStateProperties() {}
}
