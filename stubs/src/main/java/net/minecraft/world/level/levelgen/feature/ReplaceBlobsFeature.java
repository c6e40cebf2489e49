// Stand-in for Minecraft's ReplaceBlobsFeature: only the members this project calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.levelgen.feature.configurations.ReplaceSphereConfiguration;

public class ReplaceBlobsFeature extends Feature<ReplaceSphereConfiguration> {
    /** Vanilla's placement is not stood in for; the project places through its own fast paths. */
    @Override
    public boolean place(FeaturePlaceContext<ReplaceSphereConfiguration> context) {
        // Always throws in this stub, unlike Minecraft's ReplaceBlobsFeature, which replaces
        // blobs.
        throw new UnsupportedOperationException("ReplaceBlobsFeature.place stand-in");
    }
}
