package dev.milemex.generatoraccelerator2.view.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.view.RenderThreads;

import java.util.concurrent.ExecutorService;

import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Hands section meshing the executor chosen by {@link RenderThreads#mesh}.
 */
@Mixin(class_761.class)
public abstract class LevelRendererMeshMixin {

	@WrapOperation(
		method = "method_3279",
		require = 0,
		at = @At(value = "INVOKE", target = "Lnet/minecraft/class_156;method_18349()Ljava/util/concurrent/ExecutorService;")
	)
	private ExecutorService ga2$meshExecutor(Operation<ExecutorService> original) {
		// The original executor is still fetched and passed along, so RenderThreads can fall back
		// to it.
		return RenderThreads.mesh(original.call());
	}
}
