// Stand-in for Minecraft's SimpleBlockFeature: only the members this project calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.levelgen.feature.configurations.SimpleBlockConfiguration;

public class SimpleBlockFeature extends Feature<SimpleBlockConfiguration> {
    /** Vanilla's placement is not stood in for; the project places through its own fast paths. */
    @Override
    public boolean place(FeaturePlaceContext<SimpleBlockConfiguration> context) {
        throw new UnsupportedOperationException("SimpleBlockFeature.place stand-in");
    }
}
