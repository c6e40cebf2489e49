// Stand-in for Minecraft's Biome: its climate settings and the temperature tests this project calls.
package net.minecraft.world.level.biome;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.synth.PerlinSimplexNoise;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.common.world.ModifiableBiomeInfo;

public class Biome {
    public static final PerlinSimplexNoise BIOME_INFO_NOISE =
            new PerlinSimplexNoise(new WorldgenRandom(new LegacyRandomSource(2345L)), List.of(0));
    private static final PerlinSimplexNoise TEMPERATURE_NOISE =
            new PerlinSimplexNoise(new WorldgenRandom(new LegacyRandomSource(1234L)), List.of(0));
    private static final PerlinSimplexNoise FROZEN_TEMPERATURE_NOISE =
            new PerlinSimplexNoise(new WorldgenRandom(new LegacyRandomSource(3456L)), List.of(-2, -1, 0));
    private final ClimateSettings climateSettings;
    private final BiomeGenerationSettings generationSettings;

    public Biome(ClimateSettings climateSettings) {
        this(climateSettings, null);
    }

    public Biome(ClimateSettings climateSettings, BiomeGenerationSettings generationSettings) {
        this.climateSettings = climateSettings;
        this.generationSettings = generationSettings;
    }

    public BiomeGenerationSettings getGenerationSettings() { return generationSettings; }

    /** Forge's hook for the climate after biome modifiers; the stand-in has no modifiers. */
    public ClimateSettings getModifiedClimateSettings() {
        return climateSettings;
    }

    /** NeoForge's view of the biome after modifiers; the stand-in has no modifiers. */
    public ModifiableBiomeInfo modifiableBiomeInfo() {
        return new ModifiableBiomeInfo(new ModifiableBiomeInfo.BiomeInfo(climateSettings));
    }

    public float getBaseTemperature() {
        return climateSettings.temperature();
    }

    /** The stand-in leaves out the height and noise adjustments: a position has the base temperature. */
    public boolean coldEnoughToSnow(BlockPos pos, int seaLevel) {
        return getBaseTemperature() < 0.15F;
    }

    /**
     * Minecraft also checks build height, block light and that snow can survive there.
     */
    public boolean shouldSnow(LevelReader level, BlockPos pos) {
        return coldEnoughToSnow(pos, level.getSeaLevel()) && level.getBlockState(pos).isAir();
    }

    /**
     * mustBeAtEdge is ignored; Minecraft also checks build height, light and edge water.
     */
    public boolean shouldFreeze(LevelReader level, BlockPos pos, boolean mustBeAtEdge) {
        return coldEnoughToSnow(pos, level.getSeaLevel()) && level.getFluidState(pos).is(Fluids.WATER)
                && level.getFluidState(pos).isSource();
    }

    public record ClimateSettings(boolean hasPrecipitation, float temperature, TemperatureModifier temperatureModifier,
                                  float downfall) {
    }

    public enum TemperatureModifier {
        NONE, FROZEN
    }
}
