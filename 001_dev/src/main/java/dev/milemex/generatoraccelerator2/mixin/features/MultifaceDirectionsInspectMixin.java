package dev.milemex.generatoraccelerator2.mixin.features;

import net.minecraft.world.level.levelgen.feature.configurations.MultifaceGrowthConfiguration;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Empty mixin on {@link MultifaceGrowthConfiguration}; it adds no members and
 * changes no behaviour.
 */
@Mixin(value = MultifaceGrowthConfiguration.class, priority = 5000)
public abstract class MultifaceDirectionsInspectMixin {
}
