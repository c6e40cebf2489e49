package dev.milemex.generatoraccelerator2.compat.supplementaries.mixin;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Targets supplementaries' {@code BarnaclesBlock} without adding anything to it.
 */
@Mixin(targets = "net.mehvahdjukaar.supplementaries.common.block.blocks.BarnaclesBlock", priority = 5000)
public abstract class BarnaclesBlockInspectMixin {}
