/*
 * Lets code that only sees the PredicatePrograms.Combining interface read the child list of a
 * CombiningPredicate instance.
 */
package dev.milemex.generatoraccelerator2.mixin.features.predicate;

import dev.milemex.generatoraccelerator2.features.predicate.PredicatePrograms;

import java.util.List;

import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read-only accessor for {@code CombiningPredicate.predicates}: the child predicates a combining
 * predicate combines.
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.blockpredicates.CombiningPredicate")
public interface CombiningPredicateAccessor extends PredicatePrograms.Combining {

    /**
     * Mixin generates the body as a read of the field named here, and that name must match the
     * field in CombiningPredicate for the mixin to apply.
     */
    @Accessor("predicates")
    @Override
    List<BlockPredicate> ga2$predicates();
}
