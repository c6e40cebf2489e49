/*
 * Wraps Biolith's tree search so GA2's search answers first, and Biolith's own search answers only
 * when GA2's returns null. With sampled verification on, both searches run on the same point and
 * are compared. Biolith's per-tree last-answer cache is saved and restored around this so the
 * original search starts from the state it would have seen.
 */
package dev.milemex.generatoraccelerator2.compat.biolith.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.milemex.generatoraccelerator2.compat.biolith.BiolithSearch;

import net.minecraft.world.level.biome.Climate;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Coerce;

/**
 * Answers Biolith's tree search with GA2's search, falling back to Biolith's
 * own search when GA2's declines.
 */
@Mixin(value = Climate.RTree.class, priority = 2000)
public abstract class RTreeFittestMixin {

    /**
     * require = 0 lets the mixin apply with no error when Biolith's merged method is absent.
     */
    @WrapMethod(method = "biolith$searchTreeGet", require = 0)
    @Dynamic("biolith$searchTreeGet, merged by Biolith's MixinSearchTree")
    @Coerce
    private Object ga2$flatFittest(Climate.TargetPoint p, Climate.DistanceMetric<?> m, Operation<Object> original) {
        Climate.RTree<?> tree = (Climate.RTree) (Object) this;
        // The cache snapshot is taken only when sampling is active; a null here later disables the
        // comparison.
        var before = BiolithSearch.sampleVerify() ? BiolithSearch.lastAnswers(tree) : null;
        var fast = BiolithSearch.search(tree, p, m);
        if (fast != null) {
            if (before != null) {
                // The sequence is: capture the cache the fast search left, roll back to the
                // pre-search snapshot, run the original, then compare both answers and both
                // resulting caches. The original's cache state is what remains afterwards.
                var after = BiolithSearch.lastAnswers(tree);
                BiolithSearch.restoreLastAnswers(tree, before);
                BiolithSearch.compare(fast, after, original.call(p, m), BiolithSearch.lastAnswers(tree), p);
            }
            return fast;
        }
        // Counts each fallback to Biolith's search.
        BiolithSearch.BIOLITH.increment();
        return original.call(p, m);
    }
}
