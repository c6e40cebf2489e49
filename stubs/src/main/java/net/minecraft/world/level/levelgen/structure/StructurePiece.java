// Stand-in for Minecraft's StructurePiece: only the members this project calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public abstract class StructurePiece {

    /** Turns the state to face away from its one solid horizontal neighbour; unchanged otherwise. */
    public static BlockState reorient(BlockGetter level, BlockPos pos, BlockState state) {
        Direction wall = null;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (level.getBlockState(pos.relative(d)).isSolid()) {
                if (wall != null) {
                    return state;
                }
                wall = d;
            }
        }
        return wall == null ? state : state.setValue(BlockStateProperties.HORIZONTAL_FACING, wall.getOpposite());
    }

    public abstract static class BlockSelector {
    }
}
