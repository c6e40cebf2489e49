// Stand-in for Minecraft's GeodeFeature: only the members this project calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.levelgen.feature.configurations.GeodeConfiguration;

public class GeodeFeature extends Feature<GeodeConfiguration> {
    /** Vanilla's placement is not stood in for; the project places through its own fast paths. */
    @Override
    public boolean place(FeaturePlaceContext<GeodeConfiguration> context) {
        // Always throws in this stub, unlike Minecraft's GeodeFeature, which places a geode.
        throw new UnsupportedOperationException("GeodeFeature.place stand-in");
    }
}
