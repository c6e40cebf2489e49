// Stand-in for Minecraft's BlockPredicate: only the members this project calls.
package net.minecraft.world.level.levelgen.blockpredicates;

import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;

public interface BlockPredicate extends BiPredicate<WorldGenLevel, BlockPos> {
    static BlockPredicate alwaysTrue() {
        return TrueBlockPredicate.INSTANCE;
    }
}
