/*
 * Times each run of the light engine's runUpdate on the thread that calls it. For each update it
 * passes to ParallelLightStats the wall time, the queued task count, the idle gap since the
 * previous update and the thread's CPU time. It also adds the wall time to a running total that
 * becomes a busy fraction, readable through ga2pl$busy. The HEAD injection sets the per-update
 * fields and the RETURN injection reads them, so those fields are only meaningful between the two.
 * With tracing on, task wrapping and propagation snapshots split each update into pre, propagation
 * and post phases for the slow-update log line.
 */
package dev.milemex.generatoraccelerator2.parallellight.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.parallellight.LightLoad;
import dev.milemex.generatoraccelerator2.parallellight.ParallelLightStats;

import it.unimi.dsi.fastutil.objects.ObjectList;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Locale;

import net.minecraft.server.level.ThreadedLevelLightEngine;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Times each light update on the light thread. The share of each
 * {@link #WINDOW} nanosecond window spent inside updates becomes the busy
 * fraction reported through {@link LightLoad}. Every update is passed on to
 * {@link ParallelLightStats}; with
 * <code>-Dgeneratoraccelerator2.lightTrace=true</code>, an update longer than
 * 50 ms is also logged as a breakdown.
 */
@Mixin(ThreadedLevelLightEngine.class)
public abstract class ThreadedLevelLightEngineMixin implements LightLoad {
    /**
     * Half a second in nanoseconds. The fraction is only recomputed by the first update that ends
     * after this much time has passed since the window began.
     */
    @Unique private static final long WINDOW = 500_000_000L;
    /**
     * Boolean.getBoolean reads the system property once, at class initialisation, so setting it
     * later has no effect.
     */
    @Unique private static final boolean TRACE = Boolean.getBoolean("generatoraccelerator2.lightTrace");
    @Unique private static final Logger LOGGER = Ga2Log.get("Light");
    @Unique private static final ThreadMXBean ga2pl$THREADS =
            ManagementFactory.getThreadMXBean();

    /**
     * The engine's pending task list; only its size is read here.
     */
    @Shadow @Final private ObjectList<?> lightTasks;

    @Unique private long ga2pl$updateStart;
    @Unique private int ga2pl$updateTasks;
    /**
     * Zero means no update has ended yet, so the first update reports a gap of 0.
     */
    @Unique private long ga2pl$updateEnd;

    @Unique private long ga2pl$windowStart = System.nanoTime();
    @Unique private long ga2pl$busyNanos;
    /**
     * Volatile so that any thread calling ga2pl$busy sees the last fraction the timing thread
     * wrote.
     */
    @Unique private volatile double ga2pl$busy;

    /**
     * Zero also serves as a flag: ga2pl$timeTask counts a task as "pre" until this is set by the
     * propagation hook.
     */
    @Unique private long ga2pl$propagationStart;
    @Unique private long ga2pl$propagationEnd;
    @Unique private int ga2pl$preTasks, ga2pl$postTasks;
    @Unique private long ga2pl$preNanos, ga2pl$postNanos;
    @Unique private long ga2pl$slowPre, ga2pl$slowPost;
    @Unique private Object ga2pl$slowPreTask, ga2pl$slowPostTask;
    @Unique private long[] ga2pl$propagationBefore, ga2pl$propagationAfter;
    @Unique private long ga2pl$gcBefore;
    @Unique private long ga2pl$cpuStart;

    @Inject(method = "runUpdate", at = @At("HEAD"))
    private void ga2pl$startUpdate(CallbackInfo ci) {
        ga2pl$cpuStart = ga2pl$THREADS.getCurrentThreadCpuTime();
        ga2pl$updateStart = System.nanoTime();
        // Capped, so 2500 queued tasks are reported as 1000.
        ga2pl$updateTasks = Math.min(lightTasks.size(), 1000);
        if (TRACE) {
            // All trace fields describe a single update, so they are reset here; otherwise values
            // from an earlier update would leak into this update's log line.
            ga2pl$propagationStart = ga2pl$propagationEnd = 0;
            ga2pl$propagationBefore = ga2pl$propagationAfter = null;
            ga2pl$preTasks = ga2pl$postTasks = 0;
            ga2pl$slowPre = ga2pl$slowPost = ga2pl$preNanos = ga2pl$postNanos = 0;
            ga2pl$slowPreTask = ga2pl$slowPostTask = null;
            ga2pl$gcBefore = ga2pl$gcMillis();
        }
    }

    @Unique
    private static long ga2pl$gcMillis() {
        long ms = 0;
        // Sums the cumulative collection time of every collector whose name lacks "Concurrent". A
        // time of -1, returned when the collector can't report one, is clamped to 0.
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans())
            if (!gc.getName().contains("Concurrent")) ms += Math.max(0, gc.getCollectionTime());
        return ms;
    }

    @WrapOperation(method = "runUpdate",
            at = @At(value = "INVOKE", target = "Ljava/lang/Runnable;run()V"),
            require = 0)
    private void ga2pl$timeTask(Runnable task, Operation<Void> original) {
        // Without tracing, the task runs with no timing and no state changes.
        if (!TRACE) { original.call(task); return; }
        long t0 = System.nanoTime();
        original.call(task);
        long d = System.nanoTime() - t0;
        // The split relies on ga2pl$propagationStart being reset to 0 at HEAD. If the propagation
        // hook never matches (it has require = 0), every task counts as pre.
        if (ga2pl$propagationStart == 0) {
            ga2pl$preTasks++;
            ga2pl$preNanos += d;
            if (d > ga2pl$slowPre) { ga2pl$slowPre = d; ga2pl$slowPreTask = task; }
        } else {
            ga2pl$postTasks++;
            ga2pl$postNanos += d;
            if (d > ga2pl$slowPost) { ga2pl$slowPost = d; ga2pl$slowPostTask = task; }
        }
    }

    @Inject(method = "runUpdate", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/lighting/LevelLightEngine;runLightUpdates()I"),
            require = 0)
    private void ga2pl$propagationStart(CallbackInfo ci) {
        // The snapshot is taken before the start time, so that taking the snapshot is not counted
        // as propagation time.
        if (TRACE) {
            ga2pl$propagationBefore = ParallelLightStats.propagationSnapshot();
            ga2pl$propagationStart = System.nanoTime();
        }
    }

    @Inject(method = "runUpdate", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/lighting/LevelLightEngine;runLightUpdates()I",
            shift = At.Shift.AFTER),
            require = 0)
    private void ga2pl$propagationEnd(CallbackInfo ci) {
        if (TRACE) {
            ga2pl$propagationEnd = System.nanoTime();
            ga2pl$propagationAfter = ParallelLightStats.propagationSnapshot();
        }
    }

    @Inject(method = "runUpdate", at = @At("RETURN"))
    private void ga2pl$endUpdate(CallbackInfo ci) {
        long now = System.nanoTime();
        long start = ga2pl$updateStart;
        // Accumulates across every update in the current window, not just this one.
        ga2pl$busyNanos += now - start;
        // A negative start means thread CPU time is unsupported; 0 is reported then.
        long cpu = ga2pl$cpuStart < 0 ? 0
                : Math.max(0, ga2pl$THREADS.getCurrentThreadCpuTime() - ga2pl$cpuStart);
        // The gap runs from the previous update's end to this one's start and is capped at 50 ms.
        // For example, an end at 100 ms and a start at 180 ms gives 80 ms, which is reported as 50
        // ms.
        ParallelLightStats.run(now - start, ga2pl$updateTasks,
                ga2pl$updateEnd == 0 ? 0 : Math.min(start - ga2pl$updateEnd, 50_000_000L), cpu);
        ga2pl$updateEnd = now;
        // 50_000_000 ns is 50 ms.
        if (TRACE && now - start > 50_000_000) {
            long[] b = ga2pl$propagationBefore;
            long[] a = ga2pl$propagationAfter;
            // Each printed number is the after snapshot minus the before snapshot for one counter;
            // index 4 is divided by 1,000,000 to print milliseconds. If either snapshot is
            // missing, the bracketed part is left out.
            String parts = b == null || a == null ? "" : String.format(Locale.ROOT,
                    " (split %d: %d entries queued, %d processed, %d ms waiting for helpers; alone %d: %d queued, %d processed)",
                    a[0] - b[0], a[2] - b[2], a[3] - b[3], (a[4] - b[4]) / 1_000_000,
                    a[1] - b[1], a[5] - b[5], a[6] - b[6]);
            // "rest" is the update's time outside wrapped tasks and propagation. The GC figure is
            // the change in non-concurrent collector time over the update.
            LOGGER.info("update {} ms: {} tasks; pre {} tasks / {} ms (slowest {} ms: {}); propagation {} ms{}; post {} tasks / {} ms (slowest {} ms: {}); rest {} ms; GC {} ms",
                    (now - start) / 1_000_000, ga2pl$updateTasks,
                    ga2pl$preTasks, ga2pl$preNanos / 1_000_000, ga2pl$slowPre / 1_000_000, ga2pl$slowPreTask,
                    (ga2pl$propagationEnd - ga2pl$propagationStart) / 1_000_000, parts,
                    ga2pl$postTasks, ga2pl$postNanos / 1_000_000, ga2pl$slowPost / 1_000_000, ga2pl$slowPostTask,
                    (now - start - ga2pl$preNanos - ga2pl$postNanos
                            - (ga2pl$propagationEnd - ga2pl$propagationStart)) / 1_000_000,
                    ga2pl$gcMillis() - ga2pl$gcBefore);
        }
        long window = now - ga2pl$windowStart;
        // For example, 450 ms busy in a 600 ms window gives 0.75. The min is needed because an
        // update that began before windowStart adds its whole length, which can push the ratio
        // above 1.
        if (window >= WINDOW) {
            ga2pl$busy = Math.min(1.0, (double) ga2pl$busyNanos / window);
            ga2pl$busyNanos = 0;
            ga2pl$windowStart = now;
        }
    }

    @Override
    public double ga2pl$busy() {
        // Returns 0.0 until the first window has closed.
        return ga2pl$busy;
    }
}
