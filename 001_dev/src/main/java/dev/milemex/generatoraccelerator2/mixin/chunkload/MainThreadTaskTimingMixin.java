package dev.milemex.generatoraccelerator2.mixin.chunkload;

import dev.milemex.generatoraccelerator2.chunkload.ChunkLoadStats;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Records how long the chunk cache's main-thread executor spends running its
 * tasks. {@code doRunTask} can be re-entered, so a depth counter records only
 * the outermost call.
 */
@Mixin(targets = "net.minecraft.server.level.ServerChunkCache$MainThreadExecutor")
public abstract class MainThreadTaskTimingMixin {
    @Unique
    private int ga2$depth;
    @Unique
    private long ga2$start;

    @Inject(method = "doRunTask", at = @At("HEAD"))
    private void ga2$taskStart(Runnable task, CallbackInfo ci) {
        // Only the outermost call takes the start time; nested calls just raise the depth.
        if (ga2$depth++ == 0) {
            ga2$start = System.nanoTime();
        }
    }

    @Inject(method = "doRunTask", at = @At("RETURN"))
    private void ga2$taskEnd(Runnable task, CallbackInfo ci) {
        // An exception leaves the depth unbalanced, since RETURN is not reached when the task
        // throws.
        if (--ga2$depth == 0) {
            ChunkLoadStats.MAIN_TASKS.record(System.nanoTime() - ga2$start);
        }
    }
}
