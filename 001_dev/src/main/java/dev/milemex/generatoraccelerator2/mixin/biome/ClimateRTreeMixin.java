/*
 * Gives each climate R-tree a FlatClimateTree that is built once on first request and then cached.
 * Double-checked locking on the tree makes concurrent callers share one build, and the build
 * callback writes each leaf's index through Ga2ClimateLeaf.
 */
package dev.milemex.generatoraccelerator2.mixin.biome;

import dev.milemex.generatoraccelerator2.biome.FlatClimateTree;
import dev.milemex.generatoraccelerator2.biome.Ga2ClimateLeaf;
import dev.milemex.generatoraccelerator2.biome.Ga2ClimateTree;

import net.minecraft.world.level.biome.Climate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Gives every {@code RTree} a lazily built {@link FlatClimateTree}; building it assigns
 * each leaf its index.
 */
@Mixin(Climate.RTree.class)
public abstract class ClimateRTreeMixin implements Ga2ClimateTree {
	/**
	 * The field is volatile so other threads see the built tree fully once the reference is
	 * published.
	 */
	@Unique private volatile FlatClimateTree ga2$flat;

	@Override
	public FlatClimateTree ga2$flat() {
		FlatClimateTree f = ga2$flat;
		if (f == null) {
			synchronized (this) {
				f = ga2$flat;
				if (f == null) {
					f = FlatClimateTree.build((Climate.RTree)(Object)this,
							(l, i) -> ((Ga2ClimateLeaf)(Object)l).ga2$setIndex(i));
					ga2$flat = f;
				}
			}
		}
		return f;
	}
}
