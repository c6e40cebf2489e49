// Stand-in for Minecraft's MatchingBlocksPredicate: the block at the offset is one of a set.
package net.minecraft.world.level.levelgen.blockpredicates;

import net.minecraft.core.HolderSet;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

class MatchingBlocksPredicate extends StateTestingPredicate {
    private final HolderSet<Block> blocks;

    MatchingBlocksPredicate(Vec3i offset, HolderSet<Block> blocks) {
        super(offset);
        this.blocks = blocks;
    }

    @Override
    protected boolean test(BlockState state) {
        return blocks.contains(state.getBlock().builtInRegistryHolder());
    }
}
