/*
 * Work splits between construction and sampling. The constructor hook runs after vanilla setup has
 * filled noiseLevels, amplitudes and the two lowest-frequency factors, and derives each octave's
 * own input and value factor from them. The ga2$getValue overloads then read only the prepared
 * arrays. Each permutation comes through the Ga2ImprovedNoise view that ImprovedNoiseMixin adds,
 * so that mixin must be applied for the casts here to succeed.
 */
package dev.milemex.generatoraccelerator2.mixin;

import com.mojang.datafixers.util.Pair;

import dev.milemex.generatoraccelerator2.noise.FusedNoise;
import dev.milemex.generatoraccelerator2.noise.Ga2ImprovedNoise;

import it.unimi.dsi.fastutil.doubles.DoubleList;

import net.minecraft.util.RandomSource;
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
 * Re-packs {@link PerlinNoise}'s sparse octave list into dense parallel arrays holding only the
 * non-null levels, in their original order, together with each level's amplitude and scaling
 * factors, and sums the octaves through {@link FusedNoise}.
 */
@Mixin(PerlinNoise.class)
public abstract class PerlinNoiseMixin {

	@Shadow @Final private ImprovedNoise[] noiseLevels;
	@Shadow @Final private DoubleList amplitudes;
	@Shadow @Final private double lowestFreqValueFactor;
	@Shadow @Final private double lowestFreqInputFactor;

	/**
	 * Number of non-null levels. Every array below has this length and shares one index per
	 * octave.
	 */
	@Unique private int ga2$count;
	@Unique private int[][] ga2$perm;
	@Unique private double[] ga2$xo;
	@Unique private double[] ga2$yo;
	@Unique private double[] ga2$zo;
	@Unique private double[] ga2$amp;
	@Unique private double[] ga2$inputFactor;
	@Unique private double[] ga2$valueFactor;

	@Inject(method = "<init>", at = @At("RETURN"))
	private void ga2$compactOctaves(RandomSource random, Pair<Integer, DoubleList> octaves, boolean useModernInit, CallbackInfo ci) {
		// A first pass counts the kept levels so each array is allocated at its exact size.
		int count = 0;
		for (ImprovedNoise level : this.noiseLevels) {
			if (level != null) {
				count++;
			}
		}
		int[][] perm = new int[count][];
		double[] xo = new double[count];
		double[] yo = new double[count];
		double[] zo = new double[count];
		double[] amp = new double[count];
		double[] inputFactor = new double[count];
		double[] valueFactor = new double[count];

		// Factors advance for every level, including the null ones that are skipped.
		double inFactor = this.lowestFreqInputFactor;
		double valFactor = this.lowestFreqValueFactor;
		int idx = 0;
		// Example: levels [A, null, B] with input factor 0.25 and value factor 1.0 give A 0.25 and
		// 1.0, and B 1.0 and 0.25. B reads its amplitude at index 2, not 1.
		for (int i = 0; i < this.noiseLevels.length; i++) {
			ImprovedNoise level = this.noiseLevels[i];
			if (level != null) {
				perm[idx] = ((Ga2ImprovedNoise) level).ga2$perm();
				xo[idx] = level.xo;
				yo[idx] = level.yo;
				zo[idx] = level.zo;
				amp[idx] = this.amplitudes.getDouble(i);
				inputFactor[idx] = inFactor;
				valueFactor[idx] = valFactor;
				idx++;
			}
			inFactor *= 2.0;
			valFactor /= 2.0;
		}

		// Fields are assigned only after every array is complete.
		this.ga2$count = count;
		this.ga2$perm = perm;
		this.ga2$xo = xo;
		this.ga2$yo = yo;
		this.ga2$zo = zo;
		this.ga2$amp = amp;
		this.ga2$inputFactor = inputFactor;
		this.ga2$valueFactor = valueFactor;
	}

	/**
	 * Returns 0.0 when no level is present. Each octave multiplies the coordinates by its input
	 * factor before wrapping, and adds amp * noise * valueFactor to the sum.
	 */
	@Unique
	private double ga2$getValue(double x, double y, double z) {
		double sum = 0.0;
		int[][] perm = this.ga2$perm;
		double[] xo = this.ga2$xo;
		double[] yo = this.ga2$yo;
		double[] zo = this.ga2$zo;
		double[] amp = this.ga2$amp;
		double[] inputFactor = this.ga2$inputFactor;
		double[] valueFactor = this.ga2$valueFactor;
		int count = this.ga2$count;
		for (int i = 0; i < count; i++) {
			double f = inputFactor[i];
			double v = FusedNoise.noise(perm[i], xo[i], yo[i], zo[i],
				FusedNoise.wrap(x * f), FusedNoise.wrap(y * f), FusedNoise.wrap(z * f));
			sum += amp[i] * v * valueFactor[i];
		}
		return sum;
	}

	/**
	 * yScale and yMax are multiplied by the same input factor as y, so they stay in that octave's
	 * coordinate space.
	 */
	@Unique
	private double ga2$getValue(double x, double y, double z, double yScale, double yMax) {
		double sum = 0.0;
		int[][] perm = this.ga2$perm;
		double[] xo = this.ga2$xo;
		double[] yo = this.ga2$yo;
		double[] zo = this.ga2$zo;
		double[] amp = this.ga2$amp;
		double[] inputFactor = this.ga2$inputFactor;
		double[] valueFactor = this.ga2$valueFactor;
		int count = this.ga2$count;
		for (int i = 0; i < count; i++) {
			double f = inputFactor[i];
			double v = FusedNoise.noiseY(perm[i], xo[i], yo[i], zo[i],
				FusedNoise.wrap(x * f), FusedNoise.wrap(y * f), FusedNoise.wrap(z * f),
				yScale * f, yMax * f);
			sum += amp[i] * v * valueFactor[i];
		}
		return sum;
	}

	/**
	 * Static delegate to FusedNoise.wrap.
	 */
	@Unique
	private static double ga2$wrap(double v) {
		return FusedNoise.wrap(v);
	}
}
