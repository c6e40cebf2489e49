/*
 * Adds an integer index to each vanilla climate R-tree leaf, readable and settable through
 * Ga2ClimateLeaf.
 */
package dev.milemex.generatoraccelerator2.mixin.biome;

import dev.milemex.generatoraccelerator2.biome.Ga2ClimateLeaf;

import net.minecraft.world.level.biome.Climate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** {@code Ga2ClimateLeaf} on the vanilla leaf record. */
@Mixin(Climate.RTree.Leaf.class)
public abstract class ClimateLeafMixin implements Ga2ClimateLeaf {
	/**
	 * Starts at -1 until the tree build assigns an index.
	 */
	@Unique private int ga2$index = -1;

	@Override public int ga2$index() { return ga2$index; }
	@Override public void ga2$setIndex(int index) { ga2$index = index; }
}
