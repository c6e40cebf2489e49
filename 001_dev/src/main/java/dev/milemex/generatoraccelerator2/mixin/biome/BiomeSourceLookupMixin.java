package dev.milemex.generatoraccelerator2.mixin.biome;

import dev.milemex.generatoraccelerator2.biome.FusedLookup;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Serves integer biome lookups through the fused walk for the stock
 * {@code multi_noise} source.
 */
@Mixin(value = MultiNoiseBiomeSource.class, priority = 5000)
public abstract class BiomeSourceLookupMixin {
	/**
	 * Body is replaced by the shadowed method at apply time and never runs.
	 */
	@Shadow
	private Climate.ParameterList<Holder<Biome>> parameters() {
		throw new AssertionError();
	}

	@Shadow
	public abstract Holder<Biome> getNoiseBiome(Climate.TargetPoint target);

	/**
	 * Uses the fused lookup when it is ready and this is exactly
	 * {@link MultiNoiseBiomeSource}; a null answer falls through to the vanilla walk.
	 */
	@Unique
	private Holder<Biome> ga2$getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
		// The exact-class test keeps subclasses, which may override getNoiseBiome, on their own
		// path.
		if (FusedLookup.ready((Object) getClass() == MultiNoiseBiomeSource.class)) {
			Holder<Biome> fused = FusedLookup.lookup(parameters(), x, y, z, sampler);
			// Null means the fused walk had no answer; the vanilla sample-and-search below is then
			// used.
			if (fused != null) return fused;
		}
		return getNoiseBiome(sampler.sample(x, y, z));
	}
}
