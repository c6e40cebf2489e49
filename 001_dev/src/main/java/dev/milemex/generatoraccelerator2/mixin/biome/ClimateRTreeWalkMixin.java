/*
 * Runs at the start of every Climate.RTree search, whichever caller starts it, and reports
 * SearchTies.UNSEEN to SearchTies.unsure before the vanilla walk runs. Because priority is 5000,
 * this injection applies alongside other mixins on the same method.
 */
package dev.milemex.generatoraccelerator2.mixin.biome;

import dev.milemex.generatoraccelerator2.biome.SearchTies;

import net.minecraft.world.level.biome.Climate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports every climate tree search, vanilla's included, to {@link SearchTies} at HEAD.
 */
@Mixin(value = Climate.RTree.class, priority = 5000)
public abstract class ClimateRTreeWalkMixin {
	@Inject(method = "search", at = @At("HEAD"))
	private void ga2$walked(Climate.TargetPoint target, Climate.DistanceMetric<?> distance, CallbackInfoReturnable<Object> cir) {
		SearchTies.unsure(SearchTies.UNSEEN);
	}
}
