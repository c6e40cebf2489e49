/*
 * Intercepts findBlockLightSources at its head. When the fast light path is on, the light.sources
 * hook is allowed and LightSources handles the chunk, LightSources.find delivers the sources to
 * the same consumer and the vanilla scan is cancelled. Otherwise the vanilla scan runs.
 */
package dev.milemex.generatoraccelerator2.mixin.light;

import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.light.FastLight;
import dev.milemex.generatoraccelerator2.light.LightSources;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Finds block light sources through {@code light.LightSources} for chunks it
 * handles.
 */
@Mixin(value = ChunkAccess.class, priority = 5000)
public abstract class ChunkAccessLightMixin {

    @Inject(method = "findBlockLightSources", at = @At("HEAD"), cancellable = true)
    private void ga2$findBlockLightSources(BiConsumer<BlockPos, BlockState> consumer, CallbackInfo ci) {
        // The cast goes through Object because the mixin class is not declared as a ChunkAccess
        // subtype.
        ChunkAccess self = (ChunkAccess) (Object) this;
        // chunks LightSources does not handle still go through the vanilla scan
        if (FastLight.on && HookTargets.allowed("light.sources") && LightSources.handles(self)) {
            LightSources.find(self, consumer);
            // The cancel follows find, so the consumer never receives sources from both paths.
            ci.cancel();
        }
    }
}
