// Stand-in for Minecraft's StateTestingPredicate: only the members this project calls.
package net.minecraft.world.level.levelgen.blockpredicates;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;

public abstract class StateTestingPredicate implements BlockPredicate {
    protected final Vec3i offset;

    protected StateTestingPredicate(Vec3i offset) {
        this.offset = offset;
    }

    @Override
    public final boolean test(WorldGenLevel level, BlockPos pos) {
        return test(level.getBlockState(pos.offset(offset)));
    }

    protected abstract boolean test(BlockState state);
}
