/*
 * Builds each ImprovedNoise octave's expanded permutation table once from its byte table when
 * construction ends. It exposes that table and p through Ga2ImprovedNoise, and adds sampling
 * helpers that pass the table plus this octave's offsets to FusedNoise.
 */
package dev.milemex.generatoraccelerator2.mixin;

import dev.milemex.generatoraccelerator2.noise.FusedNoise;
import dev.milemex.generatoraccelerator2.noise.Ga2ImprovedNoise;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.synth.ImprovedNoise;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Builds and exposes each {@link ImprovedNoise} octave's expanded permutation table and adds
 * noise helpers backed by {@link FusedNoise}.
 */
@Mixin(ImprovedNoise.class)
public abstract class ImprovedNoiseMixin implements Ga2ImprovedNoise {

	@Shadow @Final private byte[] p;
	@Shadow @Final public double xo;
	@Shadow @Final public double yo;
	@Shadow @Final public double zo;

	/**
	 * Assigned when the constructor returns. BlendedNoiseMixin and PerlinNoiseMixin read it by
	 * reference.
	 */
	@Unique private int[] ga2$perm;

	@Inject(method = "<init>", at = @At("RETURN"))
	private void ga2$buildPermutation(RandomSource random, CallbackInfo ci) {
		this.ga2$perm = FusedNoise.expand(this.p);
	}

	@Override
	public int[] ga2$perm() {
		return this.ga2$perm;
	}

	@Override
	public byte[] ga2$p() {
		// Returns the live array. ga2$perm was derived from it once and does not follow later
		// writes.
		return this.p;
	}

	@Unique
	private double ga2$noise(double x, double y, double z) {
		return FusedNoise.noise(this.ga2$perm, this.xo, this.yo, this.zo, x, y, z);
	}

	/**
	 * Forwards yScale and yMax to FusedNoise.noiseY unchanged. Callers handle any per-octave
	 * scaling.
	 */
	@Unique
	private double ga2$noise(double x, double y, double z, double yScale, double yMax) {
		return FusedNoise.noiseY(this.ga2$perm, this.xo, this.yo, this.zo, x, y, z, yScale, yMax);
	}
}
