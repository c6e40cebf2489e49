/*
 * Adds per-section state to RenderSection through the SectionBuffers.Section interface: the
 * nanoTime and floored camera X/Z of the last frame the section was visible, and whether its mesh
 * was evicted. SectionBuffers.evictHidden writes these each frame and reads them in its periodic
 * sweep. A separate setCompiled hook releases the buffers of layers that a new compile left empty.
 */
package dev.milemex.generatoraccelerator2.view.mixin;

import dev.milemex.generatoraccelerator2.view.SectionBuffers;

import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import com.mojang.blaze3d.vertex.VertexBuffer;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When a section gets a new compiled result, frees the buffers of the layers that are empty in
 * it. Also stores when and where the section was last seen for the hidden-section eviction.
 */
@Mixin(SectionRenderDispatcher.RenderSection.class)
public abstract class RenderSectionBuffersMixin implements SectionBuffers.Section {

	@Shadow @Final private Map<RenderType, VertexBuffer> buffers;

	@Unique private long ga2$seen;
	@Unique private int ga2$seenX;
	@Unique private int ga2$seenZ;
	@Unique private boolean ga2$evicted;

	/**
	 * Runs after the new result is stored; SectionBuffers.free empties each empty layer's buffer
	 * at once on the render thread, or defers it and drops it if the buffer was uploaded again
	 * meanwhile.
	 */
	@Inject(method = "setCompiled", at = @At("RETURN"))
	private void ga2$freeEmpty(SectionRenderDispatcher.CompiledSection compiled, CallbackInfo ci) {
		for (Map.Entry<RenderType, VertexBuffer> e : buffers.entrySet()) {
			if (compiled.isEmpty(e.getKey())) SectionBuffers.free(e.getValue());
		}
	}

	@Override
	public long ga2$seen() {
		return ga2$seen;
	}

	@Override
	public int ga2$seenX() {
		return ga2$seenX;
	}

	@Override
	public int ga2$seenZ() {
		return ga2$seenZ;
	}

	/**
	 * Time and camera position are stored together so the sweep can measure both how long the
	 * section has been hidden and how far the camera travelled since.
	 */
	@Override
	public void ga2$seen(long nanos, int cameraX, int cameraZ) {
		ga2$seen = nanos;
		ga2$seenX = cameraX;
		ga2$seenZ = cameraZ;
	}

	@Override
	public boolean ga2$evicted() {
		return ga2$evicted;
	}

	@Override
	public void ga2$evicted(boolean evicted) {
		ga2$evicted = evicted;
	}
}
