// Stand-in for Minecraft's MultifaceGrowthFeature: only the members this project calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.levelgen.feature.configurations.MultifaceGrowthConfiguration;

public class MultifaceGrowthFeature extends Feature<MultifaceGrowthConfiguration> {
    /** Vanilla's placement is not stood in for; the project places through its own fast paths. */
    @Override
    public boolean place(FeaturePlaceContext<MultifaceGrowthConfiguration> context) {
        // Always throws in this stub, unlike Minecraft's MultifaceGrowthFeature, which places
        // growth.
        throw new UnsupportedOperationException("MultifaceGrowthFeature.place stand-in");
    }
}
