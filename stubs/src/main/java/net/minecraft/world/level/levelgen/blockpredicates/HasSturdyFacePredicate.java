// Stand-in for Minecraft's HasSturdyFacePredicate: only the members this project calls.
package net.minecraft.world.level.levelgen.blockpredicates;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.WorldGenLevel;

public class HasSturdyFacePredicate implements BlockPredicate {
    public final Vec3i offset;
    public final Direction direction;

    public HasSturdyFacePredicate(Vec3i offset, Direction direction) {
        this.offset = offset;
        this.direction = direction;
    }

    @Override
    public boolean test(WorldGenLevel level, BlockPos pos) {
        BlockPos at = pos.offset(offset);
        return level.getBlockState(at).isFaceSturdy(level, at, direction);
    }
}
