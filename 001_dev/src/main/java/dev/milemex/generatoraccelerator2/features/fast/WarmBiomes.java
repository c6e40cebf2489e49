package dev.milemex.generatoraccelerator2.features.fast;

import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.features.region.Ga2Region;
import dev.milemex.generatoraccelerator2.mixin.features.ClimateInspectMixin;
import dev.milemex.generatoraccelerator2.surface.BiomeZoom;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/**
 * Conservative tests for biomes that are too warm to freeze or snow anywhere up to a given height,
 * used to skip the snow-and-freeze scan.
 */
final class WarmBiomes {

    private WarmBiomes() {}

    private static final FeatureTargets.Hook CLIMATE = FeatureTargets.hook("climate");
    // Upper bound allowed for the temperature noise's height offset.
    private static final float NOISE_BOUND = 16.0F;
    // Safety margin above the freezing threshold.
    private static final float MARGIN = 0.01F;

    /**
     * True only if the region's zoom covers the whole tile from {@code minY} to {@code maxY} and every
     * zoom biome is always warm; false whenever that cannot be shown.
     */
    static boolean everyBiome(Ga2Region region, int x0, int z0, int minY, int maxY, int seaLevel) {
        BiomeZoom zoom = region.ga2$zoom();
        // Both corners of the tile's full height span must be covered, otherwise the zoom's biomes
        // may not represent the tile.
        if (zoom == null || !zoom.covers(x0, minY, z0) || !zoom.covers(x0 + 15, maxY, z0 + 15)) {
            return false;
        }
        Holder<Biome>[] biomes = region.ga2$zoomBiomes();
        // An empty biome array proves nothing and so gives false.
        if (biomes == null || biomes.length == 0) {
            return false;
        }
        for (Holder<Biome> b : biomes) {
            if (!alwaysWarm(b.value(), maxY, seaLevel)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether {@code biome} stays above the freezing threshold at every height up to {@code maxY};
     * {@code false} only means it could not be shown.
     */
    static boolean alwaysWarm(Biome biome, int maxY, int seaLevel) {
        // When the climate hook is off, no biome is shown to be warm, which turns off both skips.
        if (!CLIMATE.allowed()) {
            return false;
        }
        Biome.ClimateSettings c = ((ClimateInspectMixin) (Object) biome).ga2$climateSettings();
        if (c.temperatureModifier() != Biome.TemperatureModifier.NONE) {
            return false; // modified temperatures are not modelled here.
        }
        float t = biome.getBaseTemperature();
        // Coldest height-adjusted temperature at the top of the world, with the noise offset bounded.
        int snowLevel = seaLevel + 17;
        // Above sea level + 17, temperature falls by 0.05 per 40 blocks of (height plus noise
        // offset above that level). For example, with t 0.8, sea level 63 and maxY 320: (16 + 240)
        // * 0.05 / 40 = 0.32, so coldest is 0.48.
        float coldest = maxY > snowLevel ? t - (NOISE_BOUND + maxY - snowLevel) * 0.05F / 40.0F : t;
        // Stays above 0.15 by the margin, so a biome that comes out exactly at the threshold is
        // never treated as warm.
        return coldest >= 0.15F + MARGIN;
    }
}
