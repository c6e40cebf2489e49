package dev.milemex.generatoraccelerator2.mixin.structure;

import dev.milemex.generatoraccelerator2.structure.JigsawBlocks;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fast paths for {@code SinglePoolElement.sortBySelectionPriority}: lists of fewer than two blocks and lists
 * whose blocks all share a selection priority are left as they are. Mixed priorities are sorted
 * in place, highest priority first, by a stable insertion sort when {@link JigsawBlocks} is
 * enabled; otherwise the original method runs.
 */
@Mixin(SinglePoolElement.class)
public abstract class SinglePoolElementMixin {

    /**
     * Sorting here is in place, so the caller's list is reordered instead of a copy being
     * returned.
     */
    @Inject(method = "sortBySelectionPriority", at = @At("HEAD"), cancellable = true)
    private static void ga2$skipEqualPriorities(List<StructureTemplate.StructureBlockInfo> blocks, CallbackInfo ci) {
        int n = blocks.size();
        // An empty or single-block list is already ordered.
        if (n < 2) {
            ci.cancel();
            return;
        }
        // Priorities are read once into an array so each block's tag is read a single time rather
        // than on every comparison.
        int[] priority = new int[n];
        boolean equal = true;
        for (int i = 0; i < n; i++) {
            priority[i] = ga2$priority(blocks.get(i));
            equal &= priority[i] == priority[0];
        }
        if (equal) {
            ci.cancel();
            return;
        }
        // With the fast sort turned off, cancel is skipped and the original method sorts the list.
        if (!JigsawBlocks.ENABLED) return;
        // Stable insertion sort by descending priority, then written back into the list.
        StructureTemplate.StructureBlockInfo[] sorted = blocks.toArray(new StructureTemplate.StructureBlockInfo[0]);
        for (int i = 1; i < n; i++) {
            StructureTemplate.StructureBlockInfo block = sorted[i];
            int p = priority[i];
            int j = i - 1;
            // Strict less-than stops at equal priorities, so blocks of the same priority keep
            // their original order.
            while (j >= 0 && priority[j] < p) {
                sorted[j + 1] = sorted[j];
                priority[j + 1] = priority[j];
                j--;
            }
            sorted[j + 1] = block;
            priority[j + 1] = p;
        }
        for (int i = 0; i < n; i++) blocks.set(i, sorted[i]);
        ci.cancel();
    }

    @Unique
    private static int ga2$priority(StructureTemplate.StructureBlockInfo block) {
        CompoundTag nbt = block.nbt();
        // A block without a tag counts as priority 0.
        return nbt == null ? 0 : nbt.getIntOr("selection_priority", 0);
    }
}
