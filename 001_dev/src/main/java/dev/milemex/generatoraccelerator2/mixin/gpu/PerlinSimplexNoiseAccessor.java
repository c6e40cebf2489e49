/*
 * Reads three private fields of PerlinSimplexNoise: the array of simplex octave levels, and the
 * input and value scale factors for the highest-frequency octave.
 */
package dev.milemex.generatoraccelerator2.mixin.gpu;

import net.minecraft.world.level.levelgen.synth.PerlinSimplexNoise;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the octave levels and highest-frequency factors of a {@link PerlinSimplexNoise}.
 */
@Mixin(PerlinSimplexNoise.class)
public interface PerlinSimplexNoiseAccessor {
    @Accessor("noiseLevels")
    SimplexNoise[] ga2$noiseLevels();

    /**
     * Both factors are returned as doubles, matching the field types.
     */
    @Accessor("highestFreqInputFactor")
    double ga2$highestFreqInputFactor();

    @Accessor("highestFreqValueFactor")
    double ga2$highestFreqValueFactor();
}
