/*
 * Accessor interface exposing the four private parts of a ProcessorRule. RuleProcessorRandomMixin
 * casts each rule to it to check which package those parts' classes come from.
 */
package dev.milemex.generatoraccelerator2.mixin.structure;

import net.minecraft.world.level.levelgen.structure.templatesystem.PosRuleTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.ProcessorRule;
import net.minecraft.world.level.levelgen.structure.templatesystem.RuleTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.rule.blockentity.RuleBlockEntityModifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads a processor rule's predicates and block entity modifier.
 */
@Mixin(ProcessorRule.class)
public interface ProcessorRuleAccessor {
    /**
     * RuleProcessorRandomMixin reads the parts in this order and treats a null result from any of
     * them as not a Minecraft class.
     */
    @Accessor("inputPredicate") RuleTest ga2$inputPredicate();

    @Accessor("locPredicate") RuleTest ga2$locPredicate();

    @Accessor("posPredicate") PosRuleTest ga2$posPredicate();

    /**
     * Part of the same class check, and it may be null.
     */
    @Accessor("blockEntityModifier") RuleBlockEntityModifier ga2$blockEntityModifier();
}
