// Stand-in for Minecraft's AnyOfPredicate: true where some child is.
package net.minecraft.world.level.levelgen.blockpredicates;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;

class AnyOfPredicate extends CombiningPredicate {
    AnyOfPredicate(List<BlockPredicate> predicates) {
        super(predicates);
    }

    @Override
    public boolean test(WorldGenLevel level, BlockPos pos) {
        for (BlockPredicate predicate : predicates) {
            if (predicate.test(level, pos)) return true;
        }
        return false;
    }
}
