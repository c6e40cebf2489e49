// Stand-in for NeoForge's IBlockExtension: the block methods NeoForge adds, only the positional light emission.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public interface IBlockExtension {
    /** The light the state gives at this position; unless a block overrides it, the state's own emission. */
    default int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getLightEmission();
    }
}
