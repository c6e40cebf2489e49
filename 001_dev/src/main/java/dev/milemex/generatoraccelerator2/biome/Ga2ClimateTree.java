package dev.milemex.generatoraccelerator2.biome;

/** Mixin-added access to a climate tree's flat form. */
public interface Ga2ClimateTree {
	/**
	 * The flat array form that ClimateSearch searches, returning leaf indexes.
	 */
	FlatClimateTree ga2$flat();
}
