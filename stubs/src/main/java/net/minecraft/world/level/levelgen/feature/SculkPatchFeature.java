// Stand-in for Minecraft's SculkPatchFeature: only the members this project calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.levelgen.feature.configurations.SculkPatchConfiguration;

public class SculkPatchFeature extends Feature<SculkPatchConfiguration> {
    /** Vanilla's placement is not stood in for; the project places through its own fast paths. */
    @Override
    public boolean place(FeaturePlaceContext<SculkPatchConfiguration> context) {
        // Always throws in this stub, unlike Minecraft's SculkPatchFeature, which spreads sculk.
        throw new UnsupportedOperationException("SculkPatchFeature.place stand-in");
    }
}
