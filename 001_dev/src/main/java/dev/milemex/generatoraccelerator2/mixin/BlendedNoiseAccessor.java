/*
 * Lets code outside BlendedNoise read its private noise bases and scale values by casting an
 * instance to this interface; Mixin generates each method as a getter for the field named in its
 * annotation.
 */
package dev.milemex.generatoraccelerator2.mixin;

import net.minecraft.world.level.levelgen.synth.BlendedNoise;
import net.minecraft.world.level.levelgen.synth.PerlinNoise;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the private base noises and scaling fields of {@link BlendedNoise}.
 */
@Mixin(BlendedNoise.class)
public interface BlendedNoiseAccessor {

	@Accessor("minLimitNoise")
	PerlinNoise ga2$minLimitNoise();

	@Accessor("maxLimitNoise")
	PerlinNoise ga2$maxLimitNoise();

	@Accessor("mainNoise")
	PerlinNoise ga2$mainNoise();

	/**
	 * The multipliers scale raw block coordinates, and the factors divide those scaled values
	 * again for the main noise.
	 */
	@Accessor("xzMultiplier")
	double ga2$xzMultiplier();

	@Accessor("yMultiplier")
	double ga2$yMultiplier();

	@Accessor("xzFactor")
	double ga2$xzFactor();

	@Accessor("yFactor")
	double ga2$yFactor();

	@Accessor("smearScaleMultiplier")
	double ga2$smearScaleMultiplier();
}
