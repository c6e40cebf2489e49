/*
 * Processes one template block through a rule processor. Once per processor, it checks whether
 * every rule's predicates and block entity modifier have classes under net.minecraft. If they do,
 * the per-block random comes from PlacementRandoms.legacy; if not, a fresh RandomSource is
 * created. Both sources are seeded from the block's position. The first rule whose test passes
 * decides the output, and with no match the input comes back unchanged.
 */
package dev.milemex.generatoraccelerator2.mixin.structure;

import com.google.common.collect.ImmutableList;

import dev.milemex.generatoraccelerator2.structure.PlacementRandoms;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.ProcessorRule;
import net.minecraft.world.level.levelgen.structure.templatesystem.RuleProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Processes a block through the rule processor's rules, taking the per-block random from
 * {@link PlacementRandoms} when every part of every rule is a Minecraft class, and creating a new
 * one otherwise.
 */
@Mixin(value = RuleProcessor.class, priority = 5000)
public abstract class RuleProcessorRandomMixin {
    /**
     * Shadow of the processor's rule list, read both by the class check and by the matching loop.
     */
    @Shadow @Final private ImmutableList<ProcessorRule> rules;

    /** 0 = not yet checked, 1 = all rules are Minecraft classes, 2 = some are not. */
    @Unique
    private volatile byte ga2$vanillaRules;

    @Unique
    private boolean ga2$sharedRandom() {
        // The volatile field is read once into a local so the test and the return use the same
        // value. Two threads that both see 0 both scan and write the same answer, because the rule
        // list cannot change.
        byte cached = this.ga2$vanillaRules;
        if (cached == 0) {
            boolean vanilla = true;
            for (ProcessorRule rule : this.rules) {
                ProcessorRuleAccessor accessor = (ProcessorRuleAccessor) rule;
                // A null part counts as not a Minecraft class, because ga2$vanillaClass returns
                // false for null.
                if (!ga2$vanillaClass(accessor.ga2$inputPredicate()) ||
                        !ga2$vanillaClass(accessor.ga2$locPredicate()) ||
                        !ga2$vanillaClass(accessor.ga2$posPredicate()) ||
                        !ga2$vanillaClass(accessor.ga2$blockEntityModifier())) {
                    vanilla = false;
                    // One rule with a foreign part settles the answer, so the remaining rules are
                    // not scanned.
                    break;
                }
            }
            // A nonzero code means later calls skip the scan; an empty rule list stores 1.
            cached = vanilla ? (byte) 1 : (byte) 2;
            this.ga2$vanillaRules = cached;
        }
        return cached == 1;
    }

    @Unique
    private static boolean ga2$vanillaClass(@Nullable Object object) {
        // Tests the runtime class name, so a subclass defined outside net.minecraft fails even
        // when it extends a Minecraft class.
        return object != null && object.getClass().getName().startsWith("net.minecraft.");
    }

    @Unique
    @Nullable
    private StructureTemplate.StructureBlockInfo ga2$processBlock(LevelReader level,
            BlockPos offset, BlockPos pos, StructureTemplate.StructureBlockInfo blockInfo,
            StructureTemplate.StructureBlockInfo relativeBlockInfo, StructurePlaceSettings settings) {
        // The seed depends only on the block's position, so the same position always yields the
        // same random sequence, whichever branch supplies the object.
        long seed = Mth.getSeed(relativeBlockInfo.pos());
        RandomSource randomsource = this.ga2$sharedRandom()
                ? PlacementRandoms.legacy(seed) : RandomSource.create(seed);
        // World state at the block's position, passed to each rule's test alongside the template's
        // own state.
        BlockState blockstate = level.getBlockState(relativeBlockInfo.pos());
        ImmutableList<ProcessorRule> rules = this.rules;
        int n = rules.size();
        // Rules are tried in list order and the first match wins; if none match, the relative
        // block info is returned as is.
        for (int i = 0; i < n; ++i) {
            ProcessorRule processorrule = rules.get(i);
            // One random is shared by every rule's test and by getOutputTag, so draws made by
            // earlier failing rules change what later rules see.
            if (processorrule.test(relativeBlockInfo.state(), blockstate, blockInfo.pos(), relativeBlockInfo.pos(), pos, randomsource)) {
                // Keeps the position, takes the rule's output state, and lets the rule derive the
                // NBT from the input's NBT using the same random.
                return new StructureTemplate.StructureBlockInfo(relativeBlockInfo.pos(),
                        processorrule.getOutputState(),
                        processorrule.getOutputTag(randomsource, relativeBlockInfo.nbt()));
            }
        }
        return relativeBlockInfo;
    }
}
