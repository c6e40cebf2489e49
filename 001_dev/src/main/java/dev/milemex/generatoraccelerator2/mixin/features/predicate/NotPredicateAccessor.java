package dev.milemex.generatoraccelerator2.mixin.features.predicate;

import dev.milemex.generatoraccelerator2.features.predicate.PredicatePrograms;

import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read-only accessor for {@code NotPredicate.predicate}: the single wrapped predicate a {@code not}
 * negates.
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.blockpredicates.NotPredicate")
public interface NotPredicateAccessor extends PredicatePrograms.Negating {

    /**
     * Exposes the wrapped predicate so a program can compile it and invert the result.
     */
    @Accessor("predicate")
    @Override
    BlockPredicate ga2$predicate();
}
