package dev.milemex.generatoraccelerator2.mixin.features;

import net.minecraft.world.level.levelgen.feature.Feature;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Empty mixin on {@link Feature}; it adds no members and changes no behaviour.
 */
@Mixin(value = Feature.class, priority = 5000)
public abstract class FeatureHelpersInspectMixin {
}
