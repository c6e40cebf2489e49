// Stand-in for Minecraft's StructurePiece: only the members this project calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public abstract class StructurePiece {

    /** Turns the state to face away from its one solid horizontal neighbour; unchanged otherwise. */
    public static BlockState reorient(BlockGetter level, BlockPos pos, BlockState state) {
        // Unlike Minecraft, this stub ignores chest neighbours and keeps the state when no side is
        // solid; Minecraft then turns it away from blocked sides.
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

    /**
     * Fills the box from min to max (inclusive) with the selector's states, inside the chunk box; with
     * alwaysReplace, air is left as it is. The stand-in piece has no orientation: coordinates are the
     * level's.
     */
    protected void generateBox(WorldGenLevel level, BoundingBox chunkBox, int minX, int minY, int minZ,
            int maxX, int maxY, int maxZ, boolean alwaysReplace, RandomSource random, BlockSelector selector) {
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!chunkBox.isInside(pos) || alwaysReplace && level.getBlockState(pos).isAir()) continue;
                    selector.next(random, x, y, z, y == minY || y == maxY || x == minX || x == maxX || z == minZ || z == maxZ);
                    level.setBlock(pos, selector.getNext(), 2);
                }
            }
        }
    }

    public abstract static class BlockSelector {
        protected BlockState next;

        /** Picks the state for the position; edge is true on the box's outer shell. */
        public abstract void next(RandomSource random, int x, int y, int z, boolean edge);

        public BlockState getNext() { return next; }
    }
}
