/*
 * Targets BeehiveDecorator at priority 5000 while adding no members or injections.
 */
package dev.milemex.generatoraccelerator2.mixin.features;

import net.minecraft.world.level.levelgen.feature.treedecorators.BeehiveDecorator;

import org.spongepowered.asm.mixin.Mixin;

/**
 * The class body is empty, so vanilla behavior stays unchanged.
 */
@Mixin(value = BeehiveDecorator.class, priority = 5000)
public abstract class TreeBeesInspectMixin {
}
