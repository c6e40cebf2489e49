// Stand-in for Minecraft's FeatureSorter: only the members this project calls.
package net.minecraft.world.level.biome;

import java.util.List;
import java.util.function.ToIntFunction;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class FeatureSorter {
    public record StepFeatureData(List<PlacedFeature> features, ToIntFunction<PlacedFeature> indexMapping) {
    }
}
