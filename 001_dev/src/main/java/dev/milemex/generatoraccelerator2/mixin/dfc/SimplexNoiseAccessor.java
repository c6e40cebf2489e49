package dev.milemex.generatoraccelerator2.mixin.dfc;

import net.minecraft.world.level.levelgen.synth.SimplexNoise;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Grants read access to the {@link SimplexNoise} permutation table {@code p}.
 */
@Mixin(SimplexNoise.class)
public interface SimplexNoiseAccessor {
    /**
     * Gives direct access to the table array, so writes through it change the noise.
     */
    @Accessor("p")
    int[] ga2$p();
}
