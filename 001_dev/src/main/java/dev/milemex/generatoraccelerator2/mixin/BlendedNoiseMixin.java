/*
 * Precomputes flat per-octave tables for BlendedNoise and evaluates its density from them. When
 * construction finishes, a hook copies each octave's expanded permutation and xo, yo, zo offsets
 * from the main, min and max PerlinNoise bases into unique arrays. ga2$compute then reads only
 * those arrays and the shadowed scale fields. The main noise yields a blend weight t that picks or
 * interpolates between the summed min and max limit noises, and a limit noise whose weight is zero
 * is not sampled.
 */
package dev.milemex.generatoraccelerator2.mixin;

import dev.milemex.generatoraccelerator2.noise.FusedNoise;
import dev.milemex.generatoraccelerator2.noise.Ga2ImprovedNoise;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;
import net.minecraft.world.level.levelgen.synth.ImprovedNoise;
import net.minecraft.world.level.levelgen.synth.PerlinNoise;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures the octave tables of {@link BlendedNoise}'s main, min and max noises and evaluates the
 * blend through {@link FusedNoise}.
 */
@Mixin(BlendedNoise.class)
public abstract class BlendedNoiseMixin {

	/**
	 * Final scale values set by the vanilla constructor; ga2$compute reads them directly.
	 */
	@Shadow @Final private double xzMultiplier;
	@Shadow @Final private double yMultiplier;
	@Shadow @Final private double xzFactor;
	@Shadow @Final private double yFactor;
	@Shadow @Final private double smearScaleMultiplier;

	/**
	 * Indexed by octave position. A null perm entry marks an absent octave, and its offsets stay
	 * 0.0.
	 */
	@Unique private int[][] ga2$mainPerm;
	@Unique private double[] ga2$mainXo;
	@Unique private double[] ga2$mainYo;
	@Unique private double[] ga2$mainZo;

	@Unique private int[][] ga2$minPerm;
	@Unique private double[] ga2$minXo;
	@Unique private double[] ga2$minYo;
	@Unique private double[] ga2$minZo;

	@Unique private int[][] ga2$maxPerm;
	@Unique private double[] ga2$maxXo;
	@Unique private double[] ga2$maxYo;
	@Unique private double[] ga2$maxZo;

	/**
	 * Injected at RETURN, so min, max and main are fully built and their octaves can be read.
	 */
	@Inject(method = "<init>(Lnet/minecraft/world/level/levelgen/synth/PerlinNoise;Lnet/minecraft/world/level/levelgen/synth/PerlinNoise;Lnet/minecraft/world/level/levelgen/synth/PerlinNoise;DDDDD)V",
		at = @At("RETURN"))
	private void ga2$captureOctaves(PerlinNoise min, PerlinNoise max, PerlinNoise main,
		double xzScale, double yScale, double xzF, double yF, double smear, CallbackInfo ci) {
		int[][] perm;
		double[] xo, yo, zo;
		// Slot counts of 8 and 16 must match the loop bounds in ga2$compute. Each field group is
		// assigned only after ga2$fill has filled its arrays.
		perm = new int[8][]; xo = new double[8]; yo = new double[8]; zo = new double[8];
		ga2$fill(main, 8, perm, xo, yo, zo);
		ga2$mainPerm = perm; ga2$mainXo = xo; ga2$mainYo = yo; ga2$mainZo = zo;
		perm = new int[16][]; xo = new double[16]; yo = new double[16]; zo = new double[16];
		ga2$fill(min, 16, perm, xo, yo, zo);
		ga2$minPerm = perm; ga2$minXo = xo; ga2$minYo = yo; ga2$minZo = zo;
		perm = new int[16][]; xo = new double[16]; yo = new double[16]; zo = new double[16];
		ga2$fill(max, 16, perm, xo, yo, zo);
		ga2$maxPerm = perm; ga2$maxXo = xo; ga2$maxYo = yo; ga2$maxZo = zo;
	}

	/**
	 * Slot i holds octave i, and absent octaves are not compacted out, so ga2$compute can derive
	 * each octave's frequency from its index. The cast works only because ImprovedNoiseMixin adds
	 * Ga2ImprovedNoise. The perm reference is stored without copying.
	 */
	@Unique
	private static void ga2$fill(PerlinNoise noise, int count, int[][] perm,
		double[] xo, double[] yo, double[] zo) {
		for (int i = 0; i < count; i++) {
			ImprovedNoise level = noise.getOctaveNoise(i);
			if (level != null) {
				perm[i] = ((Ga2ImprovedNoise) level).ga2$perm();
				xo[i] = level.xo; yo[i] = level.yo; zo[i] = level.zo;
			}
		}
	}

	/**
	 * Octave i uses factor 2^-i. For example, octave 3 samples at 1/8 scale and its result is
	 * multiplied by 8 through the division.
	 */
	@Unique
	private double ga2$compute(DensityFunction.FunctionContext ctx) {
		// Scaled block coordinates.
		double scaledX = (double) ctx.blockX() * this.xzMultiplier;
		double scaledY = (double) ctx.blockY() * this.yMultiplier;
		double scaledZ = (double) ctx.blockZ() * this.xzMultiplier;
		// Only the main noise uses these divided coordinates. The limit noises sample scaledX,
		// scaledY and scaledZ directly.
		double coordX = scaledX / this.xzFactor;
		double coordY = scaledY / this.yFactor;
		double coordZ = scaledZ / this.xzFactor;
		double smear = this.yMultiplier * this.smearScaleMultiplier;
		double smearY = smear / this.yFactor;

		double minSum = 0.0;
		double maxSum = 0.0;
		double mainSum = 0.0;

		// Main blend noise: 8 octaves, each sampled at (c*f) then divided by f.
		double factor = 1.0;
		int[][] mainPerm = this.ga2$mainPerm; double[] mainXo = this.ga2$mainXo;
		double[] mainYo = this.ga2$mainYo; double[] mainZo = this.ga2$mainZo;
		for (int i = 0; i < 8; i++) {
			int[] perm = mainPerm[i];
			if (perm != null) {
				mainSum += FusedNoise.noiseY(perm, mainXo[i], mainYo[i], mainZo[i],
					FusedNoise.wrap(coordX * factor), FusedNoise.wrap(coordY * factor),
					FusedNoise.wrap(coordZ * factor), smearY * factor, coordY * factor) / factor;
			}
			factor /= 2.0;
		}
		// Maps mainSum into a weight. A sum of 0 gives 0.5, 4 gives 0.7, 10 gives 1.0 and -10
		// gives 0.0.
		double t = (mainSum / 10.0 + 1.0) / 2.0;
		// When t >= 1 the min sum has no weight, and when t <= 0 the max sum has none. At exactly
		// 1 or 0, lo + t*(hi-lo) still gives hi or lo, because the skipped sum stays 0.0.
		boolean atMax = t >= 1.0;
		boolean atMin = t <= 0.0;

		// Min and max limit noises: 16 octaves each, skipped when the blend factor saturates.
		factor = 1.0;
		int[][] minPerm = this.ga2$minPerm; int[][] maxPerm = this.ga2$maxPerm;
		double[] minXo = this.ga2$minXo; double[] minYo = this.ga2$minYo; double[] minZo = this.ga2$minZo;
		double[] maxXo = this.ga2$maxXo; double[] maxYo = this.ga2$maxYo; double[] maxZo = this.ga2$maxZo;
		for (int j = 0; j < 16; j++) {
			// Both limit noises sample the same point at octave j, so the wrapped coordinates are
			// computed once and shared.
			double wrappedX = FusedNoise.wrap(scaledX * factor);
			double wrappedY = FusedNoise.wrap(scaledY * factor);
			double wrappedZ = FusedNoise.wrap(scaledZ * factor);
			double smearScaled = smear * factor;
			if (!atMax) {
				int[] perm = minPerm[j];
				if (perm != null) {
					minSum += FusedNoise.noiseY(perm, minXo[j], minYo[j], minZo[j],
						wrappedX, wrappedY, wrappedZ, smearScaled, scaledY * factor) / factor;
				}
			}
			if (!atMin) {
				int[] perm = maxPerm[j];
				if (perm != null) {
					maxSum += FusedNoise.noiseY(perm, maxXo[j], maxYo[j], maxZo[j],
						wrappedX, wrappedY, wrappedZ, smearScaled, scaledY * factor) / factor;
				}
			}
			factor /= 2.0;
		}

		// With t = 0.5, lo = -1 and hi = 3, r = -1 + 0.5*4 = 1, and the method returns 1/128.
		double lo = minSum / 512.0;
		double hi = maxSum / 512.0;
		double r;
		if (t < 0.0) {
			r = lo;
		} else if (t > 1.0) {
			r = hi;
		} else {
			r = lo + t * (hi - lo);
		}
		return r / 128.0;
	}
}
