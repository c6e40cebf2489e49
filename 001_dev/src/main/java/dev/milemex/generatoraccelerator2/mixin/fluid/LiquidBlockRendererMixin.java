package dev.milemex.generatoraccelerator2.mixin.fluid;

import net.minecraft.class_775;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Adds no injections; the draw call into this renderer is gated in LiquidRenderCallMixin.
 */
@Mixin(value = class_775.class, priority = 5000)
public abstract class LiquidBlockRendererMixin {
}
