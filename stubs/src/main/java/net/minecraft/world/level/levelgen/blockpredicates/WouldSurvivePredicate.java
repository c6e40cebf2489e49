// Stand-in for Minecraft's WouldSurvivePredicate: only the members this project calls.
package net.minecraft.world.level.levelgen.blockpredicates;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;

public class WouldSurvivePredicate implements BlockPredicate {
    private final Vec3i offset;
    private final BlockState state;

    public WouldSurvivePredicate(Vec3i offset, BlockState state) {
        this.offset = offset;
        this.state = state;
    }

    @Override
    public boolean test(WorldGenLevel level, BlockPos pos) {
        return state.canSurvive(level, pos.offset(offset));
    }
}
