// Stand-in for Minecraft's MossyCarpetBlock: only the members this project calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;

public class MossyCarpetBlock extends Block {
    public MossyCarpetBlock(Properties properties) { super(properties); }

    /** The game's pale-moss carpet placement (with its random side growth) is not modelled by this stand-in. */
    public static void placeAt(LevelAccessor level, BlockPos pos, RandomSource random, int flags) {
        throw new UnsupportedOperationException("moss carpet placement is not modelled by the stand-in");
    }
}
