package dev.milemex.generatoraccelerator2.mixin.features.predicate;

import dev.milemex.generatoraccelerator2.features.predicate.PredicatePrograms;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.levelgen.blockpredicates.StateTestingPredicate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read-only accessor for {@code StateTestingPredicate.offset}: the offset from the tested position at
 * which the state is read.
 */
@Mixin(StateTestingPredicate.class)
public interface StateTestingPredicateAccessor extends PredicatePrograms.StateTesting {

    /**
     * Exposes the offset so a program reads the state at the tested position plus this offset.
     */
    @Accessor("offset")
    @Override
    Vec3i ga2$offset();
}
