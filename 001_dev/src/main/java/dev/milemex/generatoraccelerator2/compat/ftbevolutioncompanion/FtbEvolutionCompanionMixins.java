package dev.milemex.generatoraccelerator2.compat.ftbevolutioncompanion;

import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/**
 * The <strong>FTB Evolution Companion</strong> mixins GA2 has looked at.
 */
public final class FtbEvolutionCompanionMixins {

	private FtbEvolutionCompanionMixins() {
	}

	/** FTB Evolution Companion's mod id. */
	public static final String MOD_ID = "ftbevolutioncompanion";

	// The spawn-pyramid biome mixins, one per biome source; both carry the same handler.
	public static final String MULTI_NOISE_SOURCE = "dev.ftb.mods.ftbevolutioncompanion.mixin.MultiNoiseBiomeSourceMixin";
	public static final String INJECTOR_SOURCE = "dev.ftb.mods.ftbevolutioncompanion.mixin.InjectorBiomeSourceMixin";

	// hook: "biomes.regionAnswers"
	private static final String HANDLER = "pyramidBiome";
	/**
	 * One text serves both entries, since the two biome-source mixins carry the same handler.
	 */
	private static final String WHAT = "The spawn pyramid keeps its biome. A biome that other mods ask for outside the"
			+ " chunks being decorated is looked up once with the mod's code and kept.";
	/**
	 * Two entries, one per biome source, both listed under the same hook.
	 */
	public static final List<KnownMixins.Entry> ENTRIES = List.of(
			new KnownMixins.Entry(MOD_ID, "biomes.regionAnswers", MULTI_NOISE_SOURCE, Set.of(HANDLER), WHAT),
			new KnownMixins.Entry(MOD_ID, "biomes.regionAnswers", INJECTOR_SOURCE, Set.of(HANDLER), WHAT));
}
