/*
 * Declares an empty Mixin on the liquid block renderer at priority 5000; it adds no injections.
 */
package dev.milemex.generatoraccelerator2.mixin.fluid;

import net.minecraft.client.renderer.block.LiquidBlockRenderer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = LiquidBlockRenderer.class, priority = 5000)
public abstract class LiquidBlockRendererMixin {
}
