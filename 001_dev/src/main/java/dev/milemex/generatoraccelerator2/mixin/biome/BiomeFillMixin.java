package dev.milemex.generatoraccelerator2.mixin.biome;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.milemex.generatoraccelerator2.biome.FlatClimateTree;
import dev.milemex.generatoraccelerator2.dfc.runtime.BoundSampler;
import dev.milemex.generatoraccelerator2.gpu.runtime.BiomeHand;

import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Wraps {@link ChunkAccess#fillBiomesFromNoise(BiomeResolver, Climate.Sampler)}: binds the
 * chunk and sampler to {@link BiomeHand}, marks the call as a biome fill through
 * {@link FlatClimateTree#enterFill()} / {@link FlatClimateTree#exitFill()}, and releases
 * the bound sampler afterwards.
 */
@Mixin(ChunkAccess.class)
public abstract class BiomeFillMixin {
	@WrapMethod(method = "fillBiomesFromNoise(Lnet/minecraft/world/level/biome/BiomeResolver;Lnet/minecraft/world/level/biome/Climate$Sampler;)V")
	private void ga2$markBiomeFill(BiomeResolver resolver, Climate.Sampler sampler, Operation<Void> original) {
		// The bind happens before enterFill and outside the try, so a throw from bind leaves the
		// fill mark and the sampler untouched.
		BiomeHand.bind((ChunkAccess)(Object)this, sampler);
		FlatClimateTree.enterFill();
		try {
			original.call(resolver, sampler);
		} finally {
			// Runs even when the original fill throws, so the fill mark never leaks past this
			// call; exitFill precedes the release.
			FlatClimateTree.exitFill();
			// the fill is done with whatever was bound to the sampler
			BoundSampler.release(sampler);
		}
	}
}
