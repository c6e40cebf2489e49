package dev.milemex.generatoraccelerator2.compat.zeta.mixin;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Targets Zeta's multichunk generator classes without adding any members.
 */
@Mixin(targets = {
        "org.violetmoon.zeta.world.generator.multichunk.MultiChunkFeatureGenerator",
        "org.violetmoon.zeta.world.generator.multichunk.ClusterShape",
}, priority = 5000)
public abstract class ZetaClustersInspectMixin {
}
