package dev.milemex.generatoraccelerator2.view.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.chunkload.ChunkLoadStats;
import dev.milemex.generatoraccelerator2.view.RenderThreads;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.TracingExecutor;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.SectionOcclusionGraph;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs full visibility-graph rebuilds on the {@link RenderThreads} graph executor, times them, and
 * records how far the camera moved between the rebuild's snapshot and the moment its graph is first
 * used by {@code update}. The rebuild queues from the block position captured when it was scheduled.
 *
 * <p>All hooks are {@code require = 0}.
 */
@Mixin(SectionOcclusionGraph.class)
public abstract class SectionOcclusionGraphMixin {

	@Shadow
	@Final
	private AtomicReference<SectionOcclusionGraph.GraphState> currentGraph;

	/** Camera block position captured at {@code scheduleFullUpdate} HEAD. */
	@Unique
	private BlockPos ga2$block;

	@Unique
	private SectionOcclusionGraph.GraphState ga2$shown;

	/** Written by the rebuild task on the graph executor; read back on the render thread. */
	@Unique
	private volatile Vec3 ga2$landedAt;

	@Unique
	private volatile SectionOcclusionGraph.GraphState ga2$landed;

	/** Handoff of the camera position from {@code scheduleFullUpdate} HEAD to the {@code runAsync} wrap. */
	@Unique
	private Vec3 ga2$position;

	/** Snapshots the camera position and block position the rebuild is scheduled for. */
	@Inject(method = "scheduleFullUpdate", require = 0, at = @At("HEAD"))
	private void ga2$snapshotCamera(boolean smartCull, Camera camera, Vec3 cameraPos, LongOpenHashSet loadedEmptySections, CallbackInfo ci) {
		// Read back by the runAsync wrap during the same scheduleFullUpdate call on the render
		// thread, so this field needs no volatile.
		ga2$position = cameraPos;
		ga2$block = camera.blockPosition().immutable();
	}

	@WrapOperation(
			method = "scheduleFullUpdate",
			require = 0,
			at = @At(value = "INVOKE", target = "Lnet/minecraft/util/Util;backgroundExecutor()Lnet/minecraft/TracingExecutor;")
	)
	private TracingExecutor ga2$graphExecutor(Operation<TracingExecutor> original) {
		// With render threads disabled this returns the vanilla background executor unchanged.
		return RenderThreads.graph(original.call());
	}

	@WrapOperation(
			method = "scheduleFullUpdate",
			require = 0,
			at = @At(value = "INVOKE", target = "Ljava/util/concurrent/CompletableFuture;runAsync(Ljava/lang/Runnable;Ljava/util/concurrent/Executor;)Ljava/util/concurrent/CompletableFuture;")
	)
	private CompletableFuture<Void> ga2$rebuild(Runnable task, Executor executor, Operation<CompletableFuture<Void>> original) {
		// Copied into a local so that the task reports the position of its own scheduling even if
		// another rebuild overwrites the field before it runs.
		final Vec3 position = ga2$position;
		Runnable rebuild = () -> {
			long start = System.nanoTime();
			task.run();
			ChunkLoadStats.GRAPH_REBUILD.record(System.nanoTime() - start);
			// The position is written before the graph state; the render thread reads the state
			// first and then the position, so a matching state comes with its own position or a
			// later one.
			ga2$landedAt = position;
			ga2$landed = currentGraph.get();
		};
		return original.call(rebuild, executor);
	}

	/**
	 * Queues the rebuild from the block position captured at {@code scheduleFullUpdate} HEAD instead of
	 * the current camera position, so the built graph matches the position recorded for it.
	 */
	@WrapOperation(
			method = "initializeQueueForFullUpdate",
			require = 0,
			at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;blockPosition()Lnet/minecraft/core/BlockPos;")
	)
	private BlockPos ga2$scheduledBlock(Camera camera, Operation<BlockPos> original) {
		BlockPos block = ga2$block;
		// Falls back to the live camera block if no scheduleFullUpdate has run yet or the HEAD
		// hook did not apply.
		return block != null ? block : original.call(camera);
	}

	@Inject(
			method = "update",
			require = 0,
			at = @At("HEAD")
	)
	private void ga2$beforeUpdate(boolean smartCull, Camera camera, Frustum frustum, List<SectionRenderDispatcher.RenderSection> visibleSections, LongOpenHashSet loadedEmptySections, CallbackInfo ci) {
		SectionOcclusionGraph.GraphState now = currentGraph.get();
		// Records only the first update that sees the graph this mixin's rebuild produced; later
		// frames, or graph states installed some other way, are skipped.
		if (now == ga2$shown || now != ga2$landed) return;
		ga2$shown = now;
		Vec3 builtAt = ga2$landedAt;
		if (builtAt != null) {
			Vec3 at = camera.position();
			// Horizontal distance only, ignoring y, rounded to whole blocks: a move from (0, 64,
			// 0) to (3, 70, 4) records 5.
			ChunkLoadStats.graphShown(Math.round(Math.sqrt(Mth.square(at.x - builtAt.x) + Mth.square(at.z - builtAt.z))));
		}
	}
}
