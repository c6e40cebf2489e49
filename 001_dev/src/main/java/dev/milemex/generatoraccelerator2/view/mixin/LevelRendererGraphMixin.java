/*
 * Moves the LevelRenderer graph work onto another executor and pins its camera inputs. In
 * m_194338_, the executor from Util.m_183991_ is replaced by RenderThreads.graph, and the
 * submitted Runnable is wrapped so its run time is recorded. At submission, the camera position
 * and block are stored in two fields. Within m_194343_, the two camera getter calls then return
 * those stored values, so the work sees the camera as it was when submitted. Each wrap uses
 * require = 0, so a target that does not match is skipped.
 */
package dev.milemex.generatoraccelerator2.view.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.milemex.generatoraccelerator2.chunkload.ChunkLoadStats;
import dev.milemex.generatoraccelerator2.view.RenderThreads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Runs the visibility graph rebuild on its own pool, with the camera
 * position captured on the render thread when the rebuild is submitted.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererGraphMixin {

    /**
     * Stays null until the first submission in ga2$rebuild, and ga2$scheduledPosition falls back
     * to the camera while it is null.
     */
    @Unique
    private Vec3 ga2$position;

    /**
     * Written together with ga2$position on each submission and read by ga2$scheduledBlock.
     */
    @Unique
    private BlockPos ga2$block;

    /** Swaps the background executor for {@link RenderThreads#graph}. */
    @WrapOperation(method = "m_194338_", require = 0, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/Util;m_183991_()Ljava/util/concurrent/ExecutorService;"))
    private ExecutorService ga2$graphExecutor(Operation<ExecutorService> original) {
        // The vanilla executor is fetched first and handed to RenderThreads.graph, which picks the
        // executor actually used.
        return RenderThreads.graph(original.call());
    }

    /**
     * Captures the camera position and block for the rebuild and times
     * the submitted task.
     */
    @WrapOperation(method = "m_194338_", require = 0, at = @At(value = "INVOKE",
            target = "Ljava/util/concurrent/ExecutorService;submit(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;"))
    private Future<?> ga2$rebuild(ExecutorService executor, Runnable task, Operation<Future<?>> original,
            @Local(argsOnly = true) Camera camera) {
        // Captured on the thread that submits, before the task is queued, so the task reads this
        // submission's values.
        this.ga2$position = camera.m_90583_();
        this.ga2$block = camera.m_90588_().m_7949_();
        Runnable rebuild = () -> {
            // Only the task's own run is timed, not its time waiting in the queue; if the task
            // throws, no time is recorded.
            long start = System.nanoTime();
            task.run();
            ChunkLoadStats.GRAPH_REBUILD.record(System.nanoTime() - start);
        };
        // The wrapped runnable is submitted in place of the original, so the returned Future
        // tracks the timed wrapper.
        return original.call(executor, rebuild);
    }

    @WrapOperation(method = "m_194343_", require = 0, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/Camera;m_90583_()Lnet/minecraft/world/phys/Vec3;"))
    private Vec3 ga2$scheduledPosition(Camera camera, Operation<Vec3> original) {
        Vec3 position = this.ga2$position;
        // Before any submission the field is null, so the live camera position is used.
        return position != null ? position : original.call(camera);
    }

    @WrapOperation(method = "m_194343_", require = 0, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/Camera;m_90588_()Lnet/minecraft/core/BlockPos;"))
    private BlockPos ga2$scheduledBlock(Camera camera, Operation<BlockPos> original) {
        BlockPos block = this.ga2$block;
        // Null falls back to the live camera block, just as for the position.
        return block != null ? block : original.call(camera);
    }
}
