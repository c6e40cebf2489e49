// Stand-in for Minecraft's TreeDecorator: only the members this project calls.
package net.minecraft.world.level.levelgen.feature.treedecorators;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;

public abstract class TreeDecorator {

    public abstract void place(Context context);

    public static final class Context {
        private final WorldGenLevel level;
        private final BiConsumer<BlockPos, BlockState> decorationSetter;
        private final RandomSource random;
        private final List<BlockPos> logs;
        private final List<BlockPos> leaves;
        private final List<BlockPos> roots;

        /** Keeps each position set as a list sorted by height, lowest first. */
        public Context(WorldGenLevel level, BiConsumer<BlockPos, BlockState> decorationSetter, RandomSource random,
                Set<BlockPos> logs, Set<BlockPos> leaves, Set<BlockPos> roots) {
            this.level = level;
            this.decorationSetter = decorationSetter;
            this.random = random;
            this.logs = byHeight(logs);
            this.leaves = byHeight(leaves);
            this.roots = byHeight(roots);
        }

        private static List<BlockPos> byHeight(Set<BlockPos> positions) {
            List<BlockPos> list = new ArrayList<>(positions);
            list.sort(Comparator.comparingInt(BlockPos::getY));
            return list;
        }

        public void setBlock(BlockPos pos, BlockState state) { decorationSetter.accept(pos, state); }

        public boolean isAir(BlockPos pos) { return level.isStateAtPosition(pos, BlockState::isAir); }

        public WorldGenLevel level() { return level; }
        public RandomSource random() { return random; }
        public List<BlockPos> logs() { return logs; }
        public List<BlockPos> leaves() { return leaves; }
    }
}
