package dev.milemex.generatoraccelerator2.mixin;

import it.unimi.dsi.fastutil.doubles.DoubleList;

import net.minecraft.world.level.levelgen.synth.ImprovedNoise;
import net.minecraft.world.level.levelgen.synth.PerlinNoise;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the private {@link PerlinNoise} tables (the octave noises, their amplitudes and the
 * scaling-factor fields).
 */
@Mixin(PerlinNoise.class)
public interface PerlinNoiseAccessor {

	/**
	 * Returns the sparse array, which may contain null octave slots.
	 */
	@Accessor("noiseLevels")
	ImprovedNoise[] ga2$noiseLevels();

	@Accessor("amplitudes")
	DoubleList ga2$amplitudes();

	/**
	 * Input factor of the first slot; each later slot doubles it.
	 */
	@Accessor("lowestFreqInputFactor")
	double ga2$lowestFreqInputFactor();

	@Accessor("lowestFreqValueFactor")
	double ga2$lowestFreqValueFactor();
}
