package dev.milemex.generatoraccelerator2.mixin;

import net.minecraft.world.level.levelgen.synth.NormalNoise;
import net.minecraft.world.level.levelgen.synth.PerlinNoise;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the two {@link PerlinNoise} bases and the value factor of a {@link NormalNoise}.
 */
@Mixin(NormalNoise.class)
public interface NormalNoiseAccessor {

	/**
	 * Field names must match NormalNoise's private fields for the accessors to bind.
	 */
	@Accessor("first")
	PerlinNoise ga2$first();

	@Accessor("second")
	PerlinNoise ga2$second();

	@Accessor("valueFactor")
	double ga2$valueFactor();
}
