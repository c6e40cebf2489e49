package dev.milemex.generatoraccelerator2.biome;

/** Mixin-added index of a climate-tree leaf in its tree's flat form. */
public interface Ga2ClimateLeaf {
	/**
	 * Used as the starting hint of the flat search when this leaf was the tree's last result.
	 */
	int ga2$index();

	void ga2$setIndex(int index);
}
