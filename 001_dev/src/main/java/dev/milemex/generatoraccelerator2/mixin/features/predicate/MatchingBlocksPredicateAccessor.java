package dev.milemex.generatoraccelerator2.mixin.features.predicate;

import dev.milemex.generatoraccelerator2.features.predicate.PredicatePrograms;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read-only accessor for {@code MatchingBlocksPredicate.blocks}: the {@link HolderSet} of blocks the
 * predicate matches.
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.blockpredicates.MatchingBlocksPredicate")
public interface MatchingBlocksPredicateAccessor extends PredicatePrograms.MatchingBlocks {

    /**
     * Exposes the block set so a program can read it without calling the predicate.
     */
    @Accessor("blocks")
    @Override
    HolderSet<Block> ga2$blocks();
}
