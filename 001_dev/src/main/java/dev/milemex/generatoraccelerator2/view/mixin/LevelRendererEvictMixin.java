/*
 * Runs at the start of every compileSections call and hands SectionBuffers.evictHidden the
 * renderer's visible-section list, the view area's full section array and the camera position, so
 * visible sections are stamped as seen each frame before the once-a-second sweep frees long-hidden
 * distant meshes.
 */
package dev.milemex.generatoraccelerator2.view.mixin;

import dev.milemex.generatoraccelerator2.view.SectionBuffers;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs the hidden-section eviction with the visible sections and all sections of the render area.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererEvictMixin {

	@Shadow @Final private ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections;
	@Shadow @Nullable private ViewArea viewArea;

	@Inject(method = "compileSections", at = @At("HEAD"))
	private void ga2$evictHidden(Camera camera, CallbackInfo ci) {
		// viewArea is nullable; when it is null the sweep is skipped, since evictHidden returns
		// early on a null array, but visible sections are still marked seen.
		ViewArea area = viewArea;
		SectionBuffers.evictHidden(visibleSections, area != null ? area.sections : null, camera.getPosition());
	}
}
