// Stand-in for Minecraft's DiskFeature: only the members this project calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.levelgen.feature.configurations.DiskConfiguration;

public class DiskFeature extends Feature<DiskConfiguration> {
    /** Vanilla's placement is not stood in for; the project places through its own fast paths. */
    @Override
    public boolean place(FeaturePlaceContext<DiskConfiguration> context) {
        throw new UnsupportedOperationException("DiskFeature.place stand-in");
    }
}
