package dev.milemex.generatoraccelerator2.parallellight.mixin;

import net.minecraft.world.level.lighting.SkyLightEngine;

import org.spongepowered.asm.mixin.Mixin;

/** Empty mixin on the sky light engine; it adds nothing. */
@Mixin(SkyLightEngine.class)
public abstract class SkyLightEngineInspectMixin {
}
