package dev.milemex.generatoraccelerator2.biome;

import dev.milemex.generatoraccelerator2.config.ConfigSpec;

/**
 * Settings for the biome accelerators, in their own spec.
 */
public final class BiomeConfig {
	public static final ConfigSpec SPEC;
	/** Climate-tree search as flat arrays; off walks the object tree instead. */
	public static final ConfigSpec.BooleanValue FLAT_CLIMATE_SEARCH;

	static {
		ConfigSpec.Builder b = new ConfigSpec.Builder();

		b.push("biomes");
		// Default true; flatClimateSearch() also reads true when the spec isn't loaded.
		FLAT_CLIMATE_SEARCH = b.comment("Search the climate tree (which biome a climate point belongs to) through flat arrays, with vanilla's exact",
				"traversal and tie-breaking, instead of walking the tree objects.")
				.define("flatClimateSearch", true);
		b.pop();

		SPEC = b.build();
	}

	private BiomeConfig() {}

	/**
	 * Whether climate-tree searches take the flat path. Fails open: when the
	 * config isn't loaded or can't be read, the flat path is on.
	 */
	public static boolean flatClimateSearch() {
		try {
			return !SPEC.isLoaded() || FLAT_CLIMATE_SEARCH.get();
		} catch (RuntimeException e) {
			// Any runtime failure reading the value falls back to the flat path rather than
			// propagating.
			return true;
		}
	}
}
