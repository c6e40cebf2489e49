// Stand-in for Minecraft's BlockStateProvider: only the members this project calls.
package net.minecraft.world.level.levelgen.feature.stateproviders;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockStateProvider {

    public abstract BlockState getState(WorldGenLevel level, RandomSource random, BlockPos pos);

    @Nullable
    public BlockState getOptionalState(WorldGenLevel level, RandomSource random, BlockPos pos) {
        return getState(level, random, pos);
    }
}
