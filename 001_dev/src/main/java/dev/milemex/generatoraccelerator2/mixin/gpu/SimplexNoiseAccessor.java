/*
 * Reads the private permutation table field p of a SimplexNoise instance, so each octave level
 * yields its own table.
 */
package dev.milemex.generatoraccelerator2.mixin.gpu;

import net.minecraft.world.level.levelgen.synth.SimplexNoise;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a SimplexNoise level's permutation table. */
@Mixin(SimplexNoise.class)
public interface SimplexNoiseAccessor {
    @Accessor("p")
    int[] ga2$p();
}
