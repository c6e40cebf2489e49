package dev.milemex.generatoraccelerator2.mixin.features;

import net.minecraft.world.level.levelgen.placement.CountOnEveryLayerPlacement;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Empty mixin on the {@code count_on_every_layer} placement modifier; it adds
 * no members and changes no behaviour.
 */
@Mixin(value = CountOnEveryLayerPlacement.class, priority = 5000)
public abstract class CountOnEveryLayerInspectMixin {
}
