package dev.milemex.generatoraccelerator2.view.mixin;

import dev.milemex.generatoraccelerator2.view.SectionBuffers;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import javax.annotation.Nullable;

import net.minecraft.class_4184;
import net.minecraft.class_761;
import net.minecraft.class_769;
import net.minecraft.class_846;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs the hidden-section eviction with the visible sections and all sections of the render area.
 */
@Mixin(class_761.class)
public abstract class LevelRendererEvictMixin {

	@Shadow @Final private ObjectArrayList<class_846.class_851> field_45616;
	@Shadow @Nullable private class_769 field_4112;

	@Inject(method = "method_3269", at = @At("HEAD"))
	private void ga2$evictHidden(class_4184 camera, CallbackInfo ci) {
		// The render area can be null, for example before a level is loaded; the visible sections
		// are still marked seen, but the sweep is skipped.
		class_769 area = field_4112;
		SectionBuffers.evictHidden(field_45616, area != null ? area.field_4150 : null, camera.method_19326());
	}
}
