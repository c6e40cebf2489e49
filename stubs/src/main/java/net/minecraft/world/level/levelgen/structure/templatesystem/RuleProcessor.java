// Stand-in for Minecraft's RuleProcessor: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class RuleProcessor extends StructureProcessor {
    private final ImmutableList<ProcessorRule> rules;

    public RuleProcessor(List<? extends ProcessorRule> rules) {
        this.rules = ImmutableList.copyOf(rules);
    }
}
