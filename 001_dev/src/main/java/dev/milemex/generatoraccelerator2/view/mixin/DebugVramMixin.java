/*
 * Appends a line to the F3 system-specs group reporting GPU generation region memory in megabytes,
 * shown only while that total is positive.
 */
package dev.milemex.generatoraccelerator2.view.mixin;

import dev.milemex.generatoraccelerator2.gpu.runtime.GpuWorldgen;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.gui.components.debug.DebugEntrySystemSpecs;
import net.minecraft.client.gui.components.debug.DebugScreenDisplayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** F3 VRAM line for the GPU generation region memory; pure observation, no gating. */
@Mixin(DebugEntrySystemSpecs.class)
public abstract class DebugVramMixin {

	/**
	 * Vanilla's group identifier, reused so the added line joins the same F3 group.
	 */
	@Shadow @Final private static Identifier GROUP;

	@Inject(method = "display", at = @At("TAIL"))
	private void ga2$vram(DebugScreenDisplayer displayer, @Nullable Level serverOrClientLevel, @Nullable LevelChunk clientChunk, @Nullable LevelChunk serverChunk, CallbackInfo ci) {
		long regions = GpuWorldgen.REGION_BYTES.sum();
		// Zero or negative totals add no line at all.
		if (regions > 0) {
			// Shifting right by 20 divides by 1,048,576 and truncates, so 3,145,727 bytes shows as
			// 2 MB; Locale.ROOT keeps commas as the grouping separator.
			displayer.addToGroup(GROUP, String.format(Locale.ROOT, "GA2 VRAM: GPU gen %,d MB", regions >> 20));
		}
	}
}
