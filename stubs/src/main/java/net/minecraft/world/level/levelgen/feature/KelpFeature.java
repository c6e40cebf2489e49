// Stand-in for Minecraft's KelpFeature: only the members this project calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public class KelpFeature extends Feature<FeatureConfiguration> {
    /** Vanilla's placement is not stood in for; the project places through its own fast paths. */
    @Override
    public boolean place(FeaturePlaceContext<FeatureConfiguration> context) {
        throw new UnsupportedOperationException("KelpFeature.place stand-in");
    }
}
