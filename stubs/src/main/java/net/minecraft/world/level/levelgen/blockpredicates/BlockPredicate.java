// Stand-in for Minecraft's BlockPredicate: only the members this project calls.
package net.minecraft.world.level.levelgen.blockpredicates;

import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;

public interface BlockPredicate extends BiPredicate<WorldGenLevel, BlockPos> {
    static BlockPredicate alwaysTrue() {
        return TrueBlockPredicate.INSTANCE;
    }

    static BlockPredicate allOf(BlockPredicate... predicates) {
        return new AllOfPredicate(List.of(predicates));
    }

    static BlockPredicate anyOf(BlockPredicate... predicates) {
        return new AnyOfPredicate(List.of(predicates));
    }

    static BlockPredicate not(BlockPredicate predicate) {
        return new NotPredicate(predicate);
    }

    static BlockPredicate matchingBlocks(Vec3i offset, Block... blocks) {
        HolderSet.Direct<Block> set = HolderSet.direct(java.util.Arrays.stream(blocks).map(Block::builtInRegistryHolder).toList());
        return new MatchingBlocksPredicate(offset, set);
    }
}
