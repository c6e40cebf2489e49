/*
 * Swaps the background executor that allChanged obtains for section meshing with whatever
 * RenderThreads.mesh returns; the original executor is still fetched and passed in, so mesh can
 * fall back to it.
 */
package dev.milemex.generatoraccelerator2.view.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.view.RenderThreads;

import net.minecraft.TracingExecutor;
import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Hands section meshing the executor chosen by {@link RenderThreads#mesh}.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMeshMixin {

	/**
	 * With require = 0 the game still loads if this call is not found in allChanged, and the
	 * original executor then stays in use.
	 */
	@WrapOperation(
		method = "allChanged",
		require = 0,
		at = @At(value = "INVOKE", target = "Lnet/minecraft/util/Util;backgroundExecutor()Lnet/minecraft/TracingExecutor;")
	)
	private TracingExecutor ga2$meshExecutor(Operation<TracingExecutor> original) {
		return RenderThreads.mesh(original.call());
	}
}
