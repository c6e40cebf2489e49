package dev.milemex.generatoraccelerator2.compat.terrablender.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.biome.ClimateSearch;
import dev.milemex.generatoraccelerator2.compat.terrablender.TerraBlenderMixins;

import net.minecraft.world.level.biome.Climate;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Replaces the tree search inside TerraBlender's {@code findValuePositional} with
 * {@link ClimateSearch} when distance search is enabled.
 */
@Mixin(value = Climate.ParameterList.class, priority = 2000)
public abstract class ParameterListRegionSearchMixin {

    /**
     * Marked dynamic because the target method is not declared on ParameterList itself; require =
     * 0 lets the mixin apply with no match when that method is absent.
     */
    @Dynamic("findValuePositional is added by TerraBlender's MixinParameterList")
    @WrapOperation(
            method = "findValuePositional",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/biome/Climate$RTree;search(Lnet/minecraft/world/level/biome/Climate$TargetPoint;Lnet/minecraft/world/level/biome/Climate$DistanceMetric;)Ljava/lang/Object;"),
            require = 0
    )
    private Object ga2$flatRegionSearch(Climate.RTree<?> tree, Climate.TargetPoint point, Climate.DistanceMetric<?> metric, Operation<Object> original) {
        // Either switch off means the original tree search runs unchanged.
        if (!TerraBlenderMixins.distanceSearch() || !ClimateSearch.enabled()) {
            return original.call(tree, point, metric);
        }
        // Verification runs both searches, so it costs more than the flat search alone.
        if (TerraBlenderMixins.sampleVerify()) {
            // Run the original first and remember what it left in lastResult, then restore
            // the previous value so the flat search starts from the same state.
            final ThreadLocal last = tree.lastResult;
            final Object before = last.get();
            final Object expected = original.call(tree, point, metric);
            final Object expectedLast = last.get();
            // Restoring here is needed so the quiet check below compares against the value from
            // before the original ran.
            last.set(before);
            final Object actual = ClimateSearch.search(tree, point);
            // The results must match; in quiet mode the flat search must also leave
            // lastResult untouched, otherwise it must leave what the original left.
            TerraBlenderMixins.verified(expected == actual
                    && (ClimateSearch.quiet() ? before : expectedLast) == last.get(), point);
            // The flat result is returned even when it disagrees; the mismatch only goes to
            // verified.
            return actual;
        }
        return ClimateSearch.search(tree, point);
    }
}
