package dev.milemex.generatoraccelerator2.view.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.milemex.generatoraccelerator2.view.SectionBuffers;
import dev.milemex.generatoraccelerator2.view.VramStats;

import java.nio.ByteBuffer;

import javax.annotation.Nullable;

import net.minecraft.class_291;
import net.minecraft.class_9799;
import net.minecraft.class_9801;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Counts the bytes of every vertex and index buffer upload and lets the buffers be emptied on
 * the render thread.
 */
@Mixin(class_291.class)
public abstract class VertexBufferMixin implements SectionBuffers.Buffer {

	@Shadow private int field_1594;
	@Shadow private int field_27366;
	@Shadow private int field_1593;
	@Shadow @Nullable private RenderSystem.class_5590 field_38983;
	@Shadow public abstract void method_1353();

	@Unique private long ga2$uploads;
	@Unique private long ga2$vertexBytes;
	@Unique private long ga2$indexBytes;

	@Unique
	private void ga2$setVertexBytes(long bytes) {
		// HELD changes by the difference, so repeated uploads to the same buffer replace its count
		// instead of adding to it.
		VramStats.HELD.add(bytes - ga2$vertexBytes);
		ga2$vertexBytes = bytes;
	}

	@Unique
	private void ga2$setIndexBytes(long bytes) {
		VramStats.HELD.add(bytes - ga2$indexBytes);
		ga2$indexBytes = bytes;
	}

	@Inject(method = "method_1352", at = @At("HEAD"))
	private void ga2$countUpload(class_9801 meshData, CallbackInfo ci) {
		ga2$uploads++;
	}

	@Inject(method = "method_60829(Lnet/minecraft/class_9799$class_9800;)V", at = @At("HEAD"))
	private void ga2$countIndexUpload(class_9799.class_9800 result, CallbackInfo ci) {
		ga2$uploads++;
	}

	/**
	 * Records the size of each upload, as vertex bytes for the array buffer target (34962) and as
	 * index bytes otherwise.
	 */
	@WrapOperation(
		method = {
			"method_43442",
			"method_43443(Lnet/minecraft/class_9801$class_4574;Ljava/nio/ByteBuffer;)Lcom/mojang/blaze3d/systems/RenderSystem$class_5590;",
			"method_60829(Lnet/minecraft/class_9799$class_9800;)V"
		},
		at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;glBufferData(ILjava/nio/ByteBuffer;I)V")
	)
	private void ga2$store(int target, ByteBuffer data, int usage, Operation<Void> original) {
		// The size is read before the call, since the GL upload may move the buffer's position.
		long size = data.remaining();
		original.call(target, data, usage);
		// Any other target is counted as index bytes, with vertex and index data each tracked on
		// their own.
		if (target == 34962) ga2$setVertexBytes(size);
		else ga2$setIndexBytes(size);
	}

	@Inject(method = "close", at = @At("HEAD"))
	private void ga2$closed(CallbackInfo ci) {
		// Closing the buffer removes its bytes from HELD, keeping the total in balance.
		ga2$setVertexBytes(0);
		ga2$setIndexBytes(0);
	}

	@Override
	public long ga2$uploads() {
		return ga2$uploads;
	}

	@Override
	public long ga2$free() {
		long bytes = ga2$vertexBytes + ga2$indexBytes;
		// A buffer with no bytes, or with a negative id, is left alone and reports 0 freed.
		if (bytes == 0 || field_1594 < 0) return 0;
		RenderSystem.assertOnRenderThread();
		// The buffer is bound before its data is emptied, and afterwards unbound with the static
		// method below.
		method_1353();
		//re-specify the buffers with zero size
		if (ga2$vertexBytes > 0) {
			GlStateManager._glBindBuffer(34962, field_1594);
			GlStateManager._glBufferData(34962, 0L, 35044);
		}
		if (ga2$indexBytes > 0) {
			GlStateManager._glBindBuffer(34963, field_27366);
			GlStateManager._glBufferData(34963, 0L, 35044);
			// With the index data gone, the cached index buffer reference is dropped too.
			field_38983 = null;
		}
		class_291.method_1354();
		// The index count is set to 0 so a draw of this freed buffer has nothing to draw.
		field_1593 = 0;
		ga2$setVertexBytes(0);
		ga2$setIndexBytes(0);
		return bytes;
	}
}
