/*
 * At the head of each ThreadedLevelLightEngine.runUpdate, arms block-call recording through the
 * Ga2LightLayers side of the same engine, so the light calls that follow on this thread are
 * recorded.
 */
package dev.milemex.generatoraccelerator2.mixin.light;

import dev.milemex.generatoraccelerator2.light.Ga2LightLayers;
import dev.milemex.generatoraccelerator2.light.LightLayers;

import net.minecraft.server.level.ThreadedLevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Arms layer recording at the start of each {@code runUpdate} when enabled at creation.
 */
@SuppressWarnings("MixinSuperClassInspection")
@Mixin(ThreadedLevelLightEngine.class)
public abstract class ThreadedLightLayersMixin {

    /**
     * Read once when the engine is built; a later change to LightLayers.on() does not affect this
     * engine.
     */
    @Unique
    private final boolean ga2$layers = LightLayers.on();

    @Inject(method = "runUpdate", at = @At("HEAD"))
    private void ga2$beginLayers(CallbackInfo ci) {
        if (ga2$layers) {
            ((Ga2LightLayers) this).ga2$beginLayers();
        }
    }
}
