// Stand-in for Minecraft's NotPredicate: true where its predicate is not.
package net.minecraft.world.level.levelgen.blockpredicates;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;

class NotPredicate implements BlockPredicate {
    private final BlockPredicate predicate;

    NotPredicate(BlockPredicate predicate) {
        this.predicate = predicate;
    }

    @Override
    public boolean test(WorldGenLevel level, BlockPos pos) {
        return !predicate.test(level, pos);
    }
}
