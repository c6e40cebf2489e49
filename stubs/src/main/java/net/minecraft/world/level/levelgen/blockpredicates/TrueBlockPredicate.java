// Stand-in for Minecraft's TrueBlockPredicate: the one always-true predicate behind BlockPredicate.alwaysTrue().
package net.minecraft.world.level.levelgen.blockpredicates;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;

class TrueBlockPredicate implements BlockPredicate {
    static final TrueBlockPredicate INSTANCE = new TrueBlockPredicate();

    @Override
    public boolean test(WorldGenLevel level, BlockPos pos) {
        return true;
    }
}
