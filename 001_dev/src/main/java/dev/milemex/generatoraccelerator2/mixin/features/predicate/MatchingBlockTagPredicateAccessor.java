/*
 * Lets code holding a MatchingBlockTagPredicate as PredicatePrograms.MatchingTag read which block
 * tag it tests.
 */
package dev.milemex.generatoraccelerator2.mixin.features.predicate;

import dev.milemex.generatoraccelerator2.features.predicate.PredicatePrograms;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.blockpredicates.MatchingBlockTagPredicate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read-only accessor for {@code MatchingBlockTagPredicate.tag}: the block tag the predicate matches.
 */
@Mixin(MatchingBlockTagPredicate.class)
public interface MatchingBlockTagPredicateAccessor extends PredicatePrograms.MatchingTag {

    /**
     * Mixin generates the body as a read of the target's field; the string must name that field
     * exactly or the accessor cannot apply.
     */
    @Accessor("tag")
    @Override
    TagKey<Block> ga2$tag();
}
