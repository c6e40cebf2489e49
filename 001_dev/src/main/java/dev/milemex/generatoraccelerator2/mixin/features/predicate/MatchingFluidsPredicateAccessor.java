/*
 * Gives PredicatePrograms.MatchingFluids access to the fluid set of MatchingFluidsPredicate, a
 * class targeted here by its binary name string.
 */
package dev.milemex.generatoraccelerator2.mixin.features.predicate;

import dev.milemex.generatoraccelerator2.features.predicate.PredicatePrograms;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.material.Fluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read-only accessor for {@code MatchingFluidsPredicate.fluids}: the {@link HolderSet} of fluids the
 * predicate matches.
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.blockpredicates.MatchingFluidsPredicate")
public interface MatchingFluidsPredicateAccessor extends PredicatePrograms.MatchingFluids {

    /**
     * Mixin supplies the body as a read of the fluids field named in the annotation; that name
     * must match the target field.
     */
    @Accessor("fluids")
    @Override
    HolderSet<Fluid> ga2$fluids();
}
