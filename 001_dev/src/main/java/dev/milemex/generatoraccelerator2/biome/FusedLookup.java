package dev.milemex.generatoraccelerator2.biome;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.dfc.Compat;
import dev.milemex.generatoraccelerator2.dfc.runtime.BoundSampler;
import dev.milemex.generatoraccelerator2.dfc.runtime.DfcHooks;
import dev.milemex.generatoraccelerator2.dfc.runtime.SamplerWrappers;

import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;

/**
 * Fuses the six climate samples and the climate-tree search of
 * {@code ParameterList.findValue}: the sampler is evaluated once through a
 * bound form, the six values are quantized, and the flat climate search
 * answers.
 */
public final class FusedLookup {
	private FusedLookup() {}

	/**
	 * On unless the property is exactly the string false.
	 */
	private static final boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.fusedBiomeLookup"));
	private static final HookTargets.Hook LOOKUP = HookTargets.hook("gpu.biomes");

	/** Recheck one in N lookups against {@code findValue}. 0 (default) is off. */
	private static final int VERIFY_EVERY = Integer.getInteger("generatoraccelerator2.verify.biomes", 0);
	private static final AtomicLong SEEN = new AtomicLong();
	public static final AtomicLong VERIFIED = new AtomicLong();
	public static final AtomicLong DIFFERING = new AtomicLong();

	/**
	 * The static gate: enabled, TerraBlender absent, a vanilla source, DFC hooks
	 * on, the hook allowed and the flat climate search enabled.
	 */
	public static boolean ready(boolean sourceIsVanilla) {
		return ENABLED && !TERRABLENDER && sourceIsVanilla && DfcHooks.enabled() && LOOKUP.allowed()
				&& ClimateSearch.enabled();
	}

	/**
	 * Read once at class load; a mod load state that changes later isn't seen.
	 */
	private static final boolean TERRABLENDER = Compat.isLoaded("terrablender");

	/**
	 * The biome here, or {@code null} when the fast path doesn't apply (a
	 * parameter list subclass, no index, or a sampler that can't be resolved).
	 */
	@Nullable
	public static Holder<Biome> lookup(Climate.ParameterList<Holder<Biome>> parameters,
			int x, int y, int z, Climate.Sampler sampler) {
		// Exact class check so overridden findValue behavior in a subclass is never bypassed.
		if (parameters.getClass() != Climate.ParameterList.class) return null;
		Climate.RTree<Holder<Biome>> index = parameters.index;
		if (index == null) return null;

		BoundSampler bound = SamplerWrappers.resolve(sampler);
		if (bound == null) return null;

		// The six doubles are expected in temperature, humidity, continentalness, erosion, depth,
		// weirdness order, matching TargetPoint.
		double[] v = bound.compute(x, y, z);
		// Quantize the six samples, then search, as findValue does.
		Holder<Biome> result = ClimateSearch.search(index,
				Climate.quantizeCoord((float)v[0]), Climate.quantizeCoord((float)v[1]),
				Climate.quantizeCoord((float)v[2]), Climate.quantizeCoord((float)v[3]),
				Climate.quantizeCoord((float)v[4]), Climate.quantizeCoord((float)v[5]));

		// Shares its property with ClimateSearch's recheck, but each class keeps its own sample
		// counter.
		if (VERIFY_EVERY > 0 && SEEN.incrementAndGet() % VERIFY_EVERY == 0) {
			// The recheck reruns the full sampler, so enabling it adds a complete vanilla lookup
			// per sampled call.
			Holder<Biome> expected = parameters.findValue(sampler.sample(x, y, z));
			VERIFIED.incrementAndGet();
			if (expected != result && DIFFERING.incrementAndGet() <= 10L) {
				Ga2Log.get("Verify").warn("fused biome lookup mismatch at {},{},{}: got {}, expected {}",
						x, y, z, result, expected);
			}
		}
		return result;
	}
}
