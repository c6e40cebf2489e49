// Stand-in for Minecraft's BiomeGenerationSettings: only the members this project calls.
package net.minecraft.world.level.biome;

import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class BiomeGenerationSettings {
    private final HolderSet<ConfiguredWorldCarver<?>> carvers;
    private final Set<PlacedFeature> featureSet;

    public BiomeGenerationSettings(HolderSet<ConfiguredWorldCarver<?>> carvers, Set<PlacedFeature> featureSet) {
        this.carvers = carvers;
        this.featureSet = featureSet;
    }

    public Iterable<Holder<ConfiguredWorldCarver<?>>> getCarvers() {
        return carvers;
    }

    public boolean hasFeature(PlacedFeature feature) {
        return featureSet.contains(feature);
    }
}
