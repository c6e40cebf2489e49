package dev.milemex.generatoraccelerator2.mixin.gpu;

import net.minecraft.world.level.biome.Climate;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Has no members; it only registers {@code Climate.Sampler} as a mixin target.
 */
@Mixin(value = Climate.Sampler.class, priority = 5000)
public abstract class GpuClimateSamplerInspectMixin {
}
