/*
 * Reads two static noise fields of Biome, the temperature noise and the frozen temperature noise,
 * through static accessor methods.
 */
package dev.milemex.generatoraccelerator2.mixin.gpu;

import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.synth.PerlinSimplexNoise;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the static temperature noises of {@link Biome}.
 */
@Mixin(value = Biome.class, priority = 5000)
public interface BiomeTemperatureAccessor {
    /**
     * Mixin replaces this body with a read of the static field, so the AssertionError only fires
     * if the accessor is not applied.
     */
    @Accessor("TEMPERATURE_NOISE")
    static PerlinSimplexNoise ga2$temperatureNoise() { throw new AssertionError(); }

    @Accessor("FROZEN_TEMPERATURE_NOISE")
    static PerlinSimplexNoise ga2$frozenTemperatureNoise() { throw new AssertionError(); }
}
