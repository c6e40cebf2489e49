// Stand-in for Minecraft's FeatureSize: only the members this project calls.
package net.minecraft.world.level.levelgen.feature.featuresize;

import java.util.OptionalInt;

public abstract class FeatureSize {
    private final OptionalInt minClippedHeight;

    protected FeatureSize(OptionalInt minClippedHeight) {
        this.minClippedHeight = minClippedHeight;
    }

    public abstract int getSizeAtHeight(int height, int y);

    public OptionalInt minClippedHeight() { return minClippedHeight; }
}
