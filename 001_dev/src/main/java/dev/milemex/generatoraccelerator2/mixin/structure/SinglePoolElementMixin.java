package dev.milemex.generatoraccelerator2.mixin.structure;

import dev.milemex.generatoraccelerator2.structure.JigsawBlocks;

import java.util.List;

import net.minecraft.class_2487;
import net.minecraft.class_3499;
import net.minecraft.class_3781;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fast paths for {@code SinglePoolElement.method_54782}: lists of fewer than two blocks and lists
 * whose blocks all share a selection priority are left as they are. Mixed priorities are sorted
 * in place, highest priority first, by a stable insertion sort when {@link JigsawBlocks} is
 * enabled; otherwise the original method runs.
 */
@Mixin(class_3781.class)
public abstract class SinglePoolElementMixin {

    /**
     * Sorting here is in place, so the caller's list is reordered instead of a copy being
     * returned.
     */
    @Inject(method = "method_54782", at = @At("HEAD"), cancellable = true)
    private static void ga2$skipEqualPriorities(List<class_3499.class_3501> blocks, CallbackInfo ci) {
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
        class_3499.class_3501[] sorted = blocks.toArray(new class_3499.class_3501[0]);
        for (int i = 1; i < n; i++) {
            class_3499.class_3501 block = sorted[i];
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
    private static int ga2$priority(class_3499.class_3501 block) {
        class_2487 nbt = block.comp_1343();
        // A block without a tag counts as priority 0.
        return nbt == null ? 0 : nbt.method_10550("selection_priority");
    }
}
