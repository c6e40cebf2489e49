// Stand-in for Minecraft's TreeFeature: only the members this project calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

public class TreeFeature extends Feature<TreeConfiguration> {
    /** Vanilla's placement is not stood in for; the project places through its own fast paths. */
    @Override
    public boolean place(FeaturePlaceContext<TreeConfiguration> context) {
        // Always throws in this stub, unlike Minecraft's TreeFeature, which grows a tree.
        throw new UnsupportedOperationException("TreeFeature.place stand-in");
    }
}
