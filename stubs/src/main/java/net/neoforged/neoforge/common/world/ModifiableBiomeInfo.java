// Stand-in for NeoForge's ModifiableBiomeInfo: only the members this project calls.
package net.neoforged.neoforge.common.world;

import net.minecraft.world.level.biome.Biome;

public class ModifiableBiomeInfo {
    private final BiomeInfo info;

    public ModifiableBiomeInfo(BiomeInfo info) {
        this.info = info;
    }

    public BiomeInfo get() {
        return info;
    }

    public record BiomeInfo(Biome.ClimateSettings climateSettings) {
    }
}
