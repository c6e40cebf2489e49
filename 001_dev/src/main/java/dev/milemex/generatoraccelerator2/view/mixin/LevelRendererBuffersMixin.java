/*
 * Runs SectionBuffers.freeEmpty on the section passed to the LevelRenderer method m_194352_, at
 * its head, before that method's own code. Because require = 0, the mixin still loads if the
 * target cannot be matched, and then nothing runs.
 */
package dev.milemex.generatoraccelerator2.view.mixin;

import dev.milemex.generatoraccelerator2.view.SectionBuffers;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererBuffersMixin {

    /**
     * Frees the buffers of the layers the section compiled empty.
     */
    @Inject(method = "m_194352_", at = @At("HEAD"), require = 0)
    private void ga2$freeEmpty(ChunkRenderDispatcher.RenderChunk section, CallbackInfo ci) {
        SectionBuffers.freeEmpty(section);
    }
}
