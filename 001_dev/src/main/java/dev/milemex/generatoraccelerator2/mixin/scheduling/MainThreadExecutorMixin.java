package dev.milemex.generatoraccelerator2.mixin.scheduling;

import dev.milemex.generatoraccelerator2.scheduling.SchedulingConfig;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// While the chunk cache's main-thread executor polls for tasks, this also asks
// the light engine to schedule an update at most once per interval, so pending
// light work keeps moving instead of waiting for an unrelated trigger.
@Mixin(targets = "net.minecraft.server.level.ServerChunkCache$MainThreadExecutor")
public abstract class MainThreadExecutorMixin {

    @Unique private ServerChunkCache ga2$chunkCache;
    @Unique private long ga2$lastLightRequest;

    // 5 ms in nanoseconds
    @Unique private static final long LIGHT_REQUEST_INTERVAL
            = 5_000_000L;

    /**
     * Runs after the vanilla constructor so the cache is stored before any pollTask call can read
     * it; pollTask then depends on this field being set.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void ga2$captureChunkCache(ServerChunkCache chunkCache, Level level, CallbackInfo ci) {
        ga2$chunkCache = chunkCache;
    }

    @Inject(method = "pollTask", at = @At("HEAD"))
    private void ga2$keepLightGoing(CallbackInfoReturnable<Boolean> cir) {
        if (!SchedulingConfig.steadyLightUpdates()) return;

        long now = System.nanoTime();
        // The field starts at 0, so the first poll fires whenever nanoTime is at least 5 ms, and
        // subtraction stays correct when nanoTime wraps. A call 3 ms after the last request
        // returns early.
        if (now - ga2$lastLightRequest < LIGHT_REQUEST_INTERVAL) return;

        // Stored before the request, so a throwing tryScheduleUpdate still waits out the interval
        // before retrying.
        ga2$lastLightRequest = now;

        ga2$chunkCache.getLightEngine().tryScheduleUpdate();
    }
}
