// Stand-in for Minecraft's RootPlacer: only the members this project calls.
package net.minecraft.world.level.levelgen.feature.rootplacers;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

public abstract class RootPlacer {

    public abstract boolean placeRoots(WorldGenLevel level, BiConsumer<BlockPos, BlockState> rootSetter,
            RandomSource random, BlockPos pos, BlockPos trunkOrigin, TreeConfiguration config);

    public BlockPos getTrunkOrigin(BlockPos pos, RandomSource random) {
        // Returns pos unchanged, drawing nothing; the game raises it by a sampled trunk offset.
        return pos;
    }
}
