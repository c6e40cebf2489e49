package dev.milemex.generatoraccelerator2.parallellight.mixin;

import net.minecraft.world.level.lighting.BlockLightEngine;

import org.spongepowered.asm.mixin.Mixin;

/** Empty mixin on the block light engine; it adds nothing. */
@Mixin(BlockLightEngine.class)
public abstract class BlockLightEngineInspectMixin {
}
