/*
 * Accessor interface exposing a RuleProcessor's private rule list to code that casts an instance
 * to this type.
 */
package dev.milemex.generatoraccelerator2.mixin.structure;

import com.google.common.collect.ImmutableList;

import net.minecraft.world.level.levelgen.structure.templatesystem.ProcessorRule;
import net.minecraft.world.level.levelgen.structure.templatesystem.RuleProcessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads a rule processor's rules.
 */
@Mixin(RuleProcessor.class)
public interface RuleProcessorAccessor {
    /**
     * The list type is immutable, so callers can read the rules but not change them.
     */
    @Accessor("rules") ImmutableList<ProcessorRule> ga2$rules();
}
