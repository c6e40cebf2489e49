// Stand-in for Minecraft's SpringFeature: only the members this project calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.levelgen.feature.configurations.SpringConfiguration;

public class SpringFeature extends Feature<SpringConfiguration> {
    /** Vanilla's placement is not stood in for; the project places through its own fast paths. */
    @Override
    public boolean place(FeaturePlaceContext<SpringConfiguration> context) {
        throw new UnsupportedOperationException("SpringFeature.place stand-in");
    }
}
