/*
 * Tracks for each VertexBuffer how many uploads it has received and how many bytes its vertex and
 * index buffers hold, keeping VramStats.HELD in step with every size change. SectionBuffers reads
 * the upload count to cancel a deferred free after a newer upload, and calls ga2$free on the
 * render thread to shrink both GL buffers to zero size and get back the bytes released. Closing
 * the buffer zeroes both counts so HELD drops by what it held.
 */
package dev.milemex.generatoraccelerator2.view.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.milemex.generatoraccelerator2.view.SectionBuffers;
import dev.milemex.generatoraccelerator2.view.VramStats;

import java.nio.ByteBuffer;

import javax.annotation.Nullable;

import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;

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
@Mixin(VertexBuffer.class)
public abstract class VertexBufferMixin implements SectionBuffers.Buffer {

	@Shadow private int vertexBufferId;
	@Shadow private int indexBufferId;
	@Shadow private int indexCount;
	@Shadow @Nullable private RenderSystem.AutoStorageIndexBuffer sequentialIndices;
	@Shadow public abstract void bind();

	@Unique private long ga2$uploads;
	@Unique private long ga2$vertexBytes;
	@Unique private long ga2$indexBytes;

	/**
	 * Adds the difference rather than the new size, so HELD stays the sum of current sizes; going
	 * from 4096 to 1024 bytes adds -3072.
	 */
	@Unique
	private void ga2$setVertexBytes(long bytes) {
		VramStats.HELD.add(bytes - ga2$vertexBytes);
		ga2$vertexBytes = bytes;
	}

	@Unique
	private void ga2$setIndexBytes(long bytes) {
		VramStats.HELD.add(bytes - ga2$indexBytes);
		ga2$indexBytes = bytes;
	}

	@Inject(method = "upload", at = @At("HEAD"))
	private void ga2$countUpload(MeshData meshData, CallbackInfo ci) {
		// Both upload paths bump the counter first, so a free queued before this upload sees a
		// different count and is skipped.
		ga2$uploads++;
	}

	@Inject(method = "uploadIndexBuffer(Lcom/mojang/blaze3d/vertex/ByteBufferBuilder$Result;)V", at = @At("HEAD"))
	private void ga2$countIndexUpload(ByteBufferBuilder.Result result, CallbackInfo ci) {
		ga2$uploads++;
	}

	/**
	 * Records the size of each upload, as vertex bytes for the array buffer target (34962) and as
	 * index bytes otherwise.
	 */
	@WrapOperation(
		method = {
			"uploadVertexBuffer",
			"uploadIndexBuffer(Lcom/mojang/blaze3d/vertex/MeshData$DrawState;Ljava/nio/ByteBuffer;)Lcom/mojang/blaze3d/systems/RenderSystem$AutoStorageIndexBuffer;",
			"uploadIndexBuffer(Lcom/mojang/blaze3d/vertex/ByteBufferBuilder$Result;)V"
		},
		at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;glBufferData(ILjava/nio/ByteBuffer;I)V")
	)
	private void ga2$store(int target, ByteBuffer data, int usage, Operation<Void> original) {
		long size = data.remaining();
		original.call(target, data, usage);
		if (target == 34962) ga2$setVertexBytes(size);
		else ga2$setIndexBytes(size);
	}

	/**
	 * Zeroing here keeps HELD from counting a closed buffer and makes a later ga2$free return 0.
	 */
	@Inject(method = "close", at = @At("HEAD"))
	private void ga2$closed(CallbackInfo ci) {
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
		// Nothing to release when no bytes are recorded, as after close or an earlier free, or
		// when vertexBufferId is negative; returning 0 makes callers skip the stats and the
		// evicted mark.
		if (bytes == 0 || vertexBufferId < 0) return 0;
		RenderSystem.assertOnRenderThread();
		bind();
		//re-specify the buffers with zero size
		if (ga2$vertexBytes > 0) {
			GlStateManager._glBindBuffer(34962, vertexBufferId);
			GlStateManager._glBufferData(34962, 0L, 35044);
		}
		if (ga2$indexBytes > 0) {
			GlStateManager._glBindBuffer(34963, indexBufferId);
			GlStateManager._glBufferData(34963, 0L, 35044);
			// The index data is gone, so the buffer no longer keeps its reference to the shared
			// sequential index storage.
			sequentialIndices = null;
		}
		VertexBuffer.unbind();
		// With indexCount at 0 a draw of this buffer issues no indices until the next upload sets
		// it again.
		indexCount = 0;
		// Resetting the counts lowers HELD by the freed bytes and makes a repeated call return 0.
		ga2$setVertexBytes(0);
		ga2$setIndexBytes(0);
		return bytes;
	}
}
