/*
 * ORs the vanilla hasWork result with whether the light engine has pending tasks of its own, when
 * the engine implements Ga2LightTasks.
 */
package dev.milemex.generatoraccelerator2.mixin.light;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.milemex.generatoraccelerator2.light.Ga2LightTasks;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ThreadedLevelLightEngine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Also reports the light engine's own pending tasks as work, so they keep
 * getting polled.
 */
@Mixin(ChunkMap.class)
public abstract class ChunkMapLightTasksMixin {

    @Shadow
    @Final
    private ThreadedLevelLightEngine lightEngine;

    @ModifyReturnValue(method = "hasWork", at = @At("RETURN"))
    private boolean ga2$lightTasks(boolean work) {
        // Short-circuiting means ga2$hasTasks is only asked when vanilla reports no work. An
        // engine that is not a Ga2LightTasks adds nothing.
        return work || lightEngine instanceof Ga2LightTasks tasks && tasks.ga2$hasTasks();
    }
}
