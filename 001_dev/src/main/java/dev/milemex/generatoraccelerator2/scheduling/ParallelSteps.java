/*
 * Moves chunk-generation steps (surface, carvers, structure starts and references, features, light
 * initialization) off the calling thread onto a per-level lane executor and returns a future, or
 * returns null so the caller runs the step inline. Each entry point first checks config switches,
 * that it is on the vanilla mailbox thread and, for some steps, hook-target checks, and records
 * the choice in the static counters. Features and light initialization must first win an area lock
 * from AreaLocks, possibly parking until it is granted, and drop it once the vanilla step has
 * handed back its future. All step bodies pass through run(), which turns failures into crash
 * reports and releases region references when the outermost call on a thread ends.
 */
package dev.milemex.generatoraccelerator2.scheduling;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.features.region.RegionRefs;
import dev.milemex.generatoraccelerator2.gpu.GpuSurfaceJob;
import dev.milemex.generatoraccelerator2.gpu.GpuTerrain;
import dev.milemex.generatoraccelerator2.gpu.runtime.Lat;
import dev.milemex.generatoraccelerator2.mixin.scheduling.ChunkAccessAccessor;
import dev.milemex.generatoraccelerator2.mixin.scheduling.ChunkGeneratorStructureStateAccessor;
import dev.milemex.generatoraccelerator2.structure.RingBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.CrashReport;
import net.minecraft.CrashReportCategory;
import net.minecraft.ReportedException;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;

import org.slf4j.Logger;

public final class ParallelSteps {

    private ParallelSteps() {}

    private static final Logger LOGGER = Ga2Log.get("Scheduling");

    /**
     * Each ASYNC counter counts calls that went to a lane executor and each INLINE counter counts
     * calls declined with null; surfaceStep increments SURFACE_ASYNC and SURFACE_TAKEN but never
     * SURFACE_INLINE, so SURFACE_TAKEN alone counts surfaceStep's async runs.
     */
    public static final LongAdder SURFACE_ASYNC = new LongAdder();
    public static final LongAdder SURFACE_INLINE = new LongAdder();
    public static final LongAdder CARVERS_ASYNC = new LongAdder();
    public static final LongAdder CARVERS_INLINE = new LongAdder();
    public static final LongAdder FEATURES_ASYNC = new LongAdder();
    public static final LongAdder FEATURES_INLINE = new LongAdder();
    public static final LongAdder STARTS_ASYNC = new LongAdder();
    public static final LongAdder STARTS_INLINE = new LongAdder();
    public static final LongAdder REFERENCES_ASYNC = new LongAdder();
    public static final LongAdder REFERENCES_INLINE = new LongAdder();
    public static final LongAdder SURFACE_TAKEN = new LongAdder();

    /**
     * Builds and runs the whole surface step itself: the region, structure manager, random state
     * and blender are made on the calling thread, then the lane runs the surface handlers,
     * buildSurface, and the handlers again. Null means the caller must run the step inline.
     */
    public static CompletableFuture<ChunkAccess> surfaceStep(
            WorldGenContext ctx,
            ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache,
            ChunkAccess chunk) {
        // A decline here is not counted in SURFACE_INLINE.
        if (!SchedulingConfig.parallelSurface() || !StepThreads.onVanillaMailbox()
                || !HookTargets.allowed("scheduling.surfaceStepBody")
                || !HookTargets.unchanged("scheduling.surfaceEntry")) {
            return null;
        }
        StepHandlers.Handler[] handlers = StepHandlers.surface();
        if (handlers == null) {
            return null;
        }
        ChunkGenerator generator = ctx.generator();
        // The class test is exact, so subclasses skip this check; a plain noise-based chunk with
        // neither a noise chunk nor GPU terrain stays inline.
        if (generator.getClass() == NoiseBasedChunkGenerator.class
                && ((ChunkAccessAccessor) chunk).ga2$noiseChunk() == null
                && GpuTerrain.of(chunk) == null) {
            return null;
        }

        ServerLevel level = ctx.level();
        // These objects are captured by the lambda, so they are created once here rather than on
        // the worker thread.
        WorldGenRegion region = new WorldGenRegion(level, cache, step, chunk);
        StructureManager structures = level.structureManager().forWorldGenRegion(region);
        RandomState randomState = level.getChunkSource().randomState();
        Blender blender = Blender.of(region);
        StepHandlers.Frame frame = new StepHandlers.Frame(ctx, step, cache, chunk, level, region);
        SURFACE_ASYNC.increment();
        SURFACE_TAKEN.increment();
        return CompletableFuture.supplyAsync(StepThreads.named("wgen_surface", () -> {
            run(() -> {
                // The handlers get the same frame twice, with false before buildSurface and true
                // after it.
                StepHandlers.run(handlers, frame, false);
                StepThreads.withBlender(blender, () -> generator.buildSurface(region, structures, randomState, chunk));
                StepHandlers.run(handlers, frame, true);
            }, step, chunk, generator);
            return chunk;
        }), StepLane.executor(StepLane.level(cache, chunk)));
    }

    /**
     * Wraps a surface call the caller already built instead of building one, and counts every
     * decline in SURFACE_INLINE. The entry hook check comes after the noise-chunk check, so either
     * failure yields null.
     */
    public static CompletableFuture<ChunkAccess> surface(
            ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache,
            ChunkAccess chunk,
            ChunkGenerator generator,
            WorldGenRegion region,
            Runnable call) {
        if (!SchedulingConfig.parallelSurface() || !StepThreads.onVanillaMailbox()
                || !HookTargets.unchanged("scheduling.surfaceStep")) {
            SURFACE_INLINE.increment();
            return null;
        }
        boolean noiseBased = generator.getClass() == NoiseBasedChunkGenerator.class;
        if (noiseBased
                && ((ChunkAccessAccessor) chunk).ga2$noiseChunk() == null
                && GpuTerrain.of(chunk) == null) {
            SURFACE_INLINE.increment();
            return null;
        }
        if (!HookTargets.unchanged("scheduling.surfaceEntry")) {
            SURFACE_INLINE.increment();
            return null;
        }

        // The blender comes from the region on the calling thread and is installed only around the
        // call on the worker.
        Blender blender = Blender.of(region);
        Runnable work = () -> StepThreads.withBlender(blender, call);
        SURFACE_ASYNC.increment();
        Supplier<ChunkAccess> body = StepThreads.named("wgen_surface", () -> {
            run(work, step, chunk, generator);
            return chunk;
        });
        Executor executor = StepLane.executor(StepLane.level(cache, chunk));
        // A null future means no GPU job is pending for this chunk. If the GPU future fails,
        // thenApplyAsync fails with it and the body never runs.
        CompletableFuture<Void> gpu = GpuSurfaceJob.whenReady(chunk);
        if (gpu != null) {
            // Surface waits until the pending GPU job for this chunk has finished.
            SURFACE_DEFERRED.increment();
            return gpu.thenApplyAsync(v -> body.get(), executor);
        }
        return CompletableFuture.supplyAsync(body, executor);
    }

    /**
     * Counts surface calls that had to wait for a GPU job first.
     */
    public static final LongAdder SURFACE_DEFERRED = new LongAdder();

    /**
     * Same shape as surface() without the GPU wait: the given call runs on the lane unless config,
     * the mailbox check, the hook check or the noise-chunk check sends it inline.
     */
    public static CompletableFuture<ChunkAccess> carvers(
            ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache,
            ChunkAccess chunk,
            ChunkGenerator generator,
            Runnable call) {
        if (!SchedulingConfig.parallelCarvers() || !StepThreads.onVanillaMailbox()
                || !HookTargets.unchanged("scheduling.carverStep")) {
            CARVERS_INLINE.increment();
            return null;
        }
        if (generator.getClass() == NoiseBasedChunkGenerator.class
                && ((ChunkAccessAccessor) chunk).ga2$noiseChunk() == null
                && GpuTerrain.of(chunk) == null) {
            CARVERS_INLINE.increment();
            return null;
        }
        CARVERS_ASYNC.increment();
        return CompletableFuture.supplyAsync(StepThreads.named("wgen_carvers", () -> {
            run(call, step, chunk, generator);
            return chunk;
        }), StepLane.executor(StepLane.level(cache, chunk)));
    }

    /**
     * Counts feature requests that were parked because their area lock was not free at once.
     */
    public static final LongAdder FEATURES_WAITED = new LongAdder();

    /**
     * Lock wait runs from scheduling to grant, hold-queued from grant to the task starting on the
     * lane, and hold-run from start to finish; dispatcher records the last two only for features.
     */
    public static final Lat FEATURES_LOCK_WAIT = new Lat();
    public static final Lat FEATURES_HOLD_QUEUED = new Lat();
    public static final Lat FEATURES_HOLD_RUN = new Lat();

    public static final SlowHolds FEATURES_SLOWEST = new SlowHolds(5);

    /**
     * LIGHT_WAITED counts parked light-init requests; LIGHT_INIT_ASYNC counts those granted at
     * once and sent to the lane.
     */
    public static final LongAdder LIGHT_WAITED = new LongAdder();
    public static final LongAdder LIGHT_INIT_ASYNC = new LongAdder();

    /**
     * Counts structure-start calls that had to wait on unfinished concentric-ring searches.
     */
    public static final LongAdder STARTS_AFTER_RINGS = new LongAdder();

    /**
     * Runs the vanilla structure-starts work on the lane under StepThreads.guarded, joining the
     * vanilla future there. If a ring search that may affect this chunk is still pending, it is
     * put after that search.
     */
    public static CompletableFuture<ChunkAccess> structureStarts(
            WorldGenContext ctx,
            ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache,
            ChunkAccess chunk) {

        // Inside a call already forced to vanilla, returning null without counting keeps the step
        // from being dispatched again.
        if (StepThreads.runningVanilla()) return null;
        if (!SchedulingConfig.parallelStructureStarts() || !StepThreads.onVanillaMailbox()) {

            STARTS_INLINE.increment();
            return null;
        }
        STARTS_ASYNC.increment();
        MinecraftServer server = ctx.level().getServer();
        Supplier<ChunkAccess> body = StepThreads.named("wgen_structure_starts", () ->
                StepThreads.guarded(server, () -> {
                    run(() -> StepThreads.vanilla(() -> step.task().doWork(ctx, step, cache, chunk)).join(),
                            step, chunk, ctx.generator());
                    return chunk;
                }));
        Executor executor = StepLane.executor(StepLane.level(cache, chunk));
        CompletableFuture<?> rings = pendingRings(ctx.level(), chunk.getPos());
        if (rings == null) {
            return CompletableFuture.supplyAsync(body, executor);
        }

        // Run after the pending ring searches settle, whether they succeeded or failed.
        STARTS_AFTER_RINGS.increment();
        RingSearches.hurry();
        // handle maps success and failure alike to null, so a failed ring search still lets the
        // starts body run.
        return rings.handle((done, failure) -> null)
                .thenApplyAsync(ignored -> body.get(), executor);
    }

    /**
     * Collects ring futures that are not done and that RingBounds cannot rule out for this chunk.
     * Example: three placements, one done and one ruled out, gives allOf over the one left; none
     * left gives null, so no allOf is built.
     */
    @Nullable
    private static CompletableFuture<?> pendingRings(ServerLevel level, ChunkPos pos) {
        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        Map<ConcentricRingsStructurePlacement, ? extends CompletableFuture<?>> rings =
                ((ChunkGeneratorStructureStateAccessor) state).ga2$ringPositions();
        List<CompletableFuture<?>> pending = null;
        for (Map.Entry<ConcentricRingsStructurePlacement, ? extends CompletableFuture<?>> e : rings.entrySet()) {
            CompletableFuture<?> f = e.getValue();
            if (f.isDone()
                    || RingBounds.startNeverWaits(state, e.getKey(), pos.x(), pos.z())) continue;
            if (pending == null) pending = new ArrayList<>();
            pending.add(f);
        }
        return pending == null
                ? null
                : CompletableFuture.allOf(pending.toArray(new CompletableFuture[0]));
    }

    /**
     * Same as structureStarts without the ring wait: vanilla work runs guarded on the lane and is
     * joined there.
     */
    public static CompletableFuture<ChunkAccess> structureReferences(
            WorldGenContext ctx,
            ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache,
            ChunkAccess chunk) {
        if (StepThreads.runningVanilla()) return null;
        if (!SchedulingConfig.parallelStructureReferences() || !StepThreads.onVanillaMailbox()) {
            REFERENCES_INLINE.increment();
            return null;
        }
        REFERENCES_ASYNC.increment();
        MinecraftServer server = ctx.level().getServer();
        return CompletableFuture.supplyAsync(StepThreads.named("wgen_structure_references", () ->
                StepThreads.guarded(server, () -> {
                    run(() -> StepThreads.vanilla(() -> step.task().doWork(ctx, step, cache, chunk)).join(),
                            step, chunk, ctx.generator());
                    return chunk;
                })),
                StepLane.executor(StepLane.level(cache, chunk)));
    }

    /**
     * Feature placement goes through the area lock on a guard radius around the chunk, and the
     * returned future is completed by runLocked once vanilla's own future finishes.
     */
    public static CompletableFuture<ChunkAccess> features(
            WorldGenContext ctx,
            ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache,
            ChunkAccess chunk) {
        if (StepThreads.runningVanilla()) return null;
        if (!StepThreads.onVanillaMailbox()) {

            FEATURES_INLINE.increment();
            return null;
        }
        AreaLocks locks = AreaLocks.of(ctx.level());

        // The inline path needs both the switch off and an idle lock table; with the switch off
        // but locks held, the step still queues behind the area lock.
        if (!SchedulingConfig.parallelFeatures() && locks.idle()) {
            FEATURES_INLINE.increment();
            return null;
        }
        FEATURES_ASYNC.increment();
        CompletableFuture<ChunkAccess> result = new CompletableFuture<>();
        AreaLocks.Request request = AreaLocks.features(
                chunk.getPos(), SchedulingConfig.featuresGuardRadius(),
                StepLane.level(cache, chunk));
        MinecraftServer server = ctx.level().getServer();
        Runnable granted = dispatcher("wgen_features", server, locks, request,
                ctx, step, cache, chunk, result);
        // Taken before the lock request, so an immediate grant records close to zero lock wait.
        long scheduled = System.nanoTime();
        Runnable dispatch = () -> {
            FEATURES_LOCK_WAIT.since(scheduled);
            granted.run();
        };
        // True means granted now, and dispatch only submits to the lane from this thread; false
        // means AreaLocks keeps dispatch and runs it when the lock frees.
        if (locks.acquireOrPark(request, dispatch)) {
            dispatch.run();
        } else {

            FEATURES_WAITED.increment();
        }
        return result;
    }

    /**
     * Initializes light under a single-chunk area lock; chunks already persisted at LIGHT or later
     * are left to the caller.
     */
    public static CompletableFuture<ChunkAccess> initializeLight(
            WorldGenContext ctx,
            ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache,
            ChunkAccess chunk) {
        if (StepThreads.runningVanilla() || !StepThreads.onVanillaMailbox()) return null;
        if (chunk.getPersistedStatus().isOrAfter(ChunkStatus.LIGHT)) {

            return null;
        }
        AreaLocks locks = AreaLocks.of(ctx.level());
        // Async light init needs both the light and the features switch; without it and with idle
        // locks the caller runs it inline.
        boolean async = SchedulingConfig.parallelLightInit() && SchedulingConfig.parallelFeatures();

        if (!async && locks.idle()) return null;
        AreaLocks.Request request = AreaLocks.single(chunk.getPos(), StepLane.level(cache, chunk));
        CompletableFuture<ChunkAccess> result = new CompletableFuture<>();
        MinecraftServer server = ctx.level().getServer();
        Runnable dispatch = dispatcher("wgen_light_init", server, locks, request,
                ctx, step, cache, chunk, result);
        // With an immediate grant and async off, vanilla runs right here and the lock is released
        // once vanilla has returned its future. A parked request always goes through dispatch
        // later and so runs on the lane even when async is off.
        if (locks.acquireOrPark(request, dispatch)) {
            if (async) {

                LIGHT_INIT_ASYNC.increment();
                dispatch.run();

                return result;
            }
            try {
                return StepThreads.vanilla(() -> step.task().doWork(ctx, step, cache, chunk));
            } finally {
                locks.release(request);
            }
        }

        LIGHT_WAITED.increment();
        return result;
    }

    /**
     * Builds the runnable that runs once the lock is granted: it submits a named, guarded
     * runLocked to the lane and, for features only, records timings.
     */
    private static Runnable dispatcher(
            String taskName,
            MinecraftServer server,
            AreaLocks locks,
            AreaLocks.Request request,
            WorldGenContext ctx,
            ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache,
            ChunkAccess chunk,
            CompletableFuture<ChunkAccess> result) {

        // Feature timing is switched on by the task name alone.
        boolean features = taskName.equals("wgen_features");
        return () -> {
            long granted = System.nanoTime();
            try {
                StepLane.executeHolding(StepThreads.named(taskName, () -> {
                    long started = System.nanoTime();
                    StepThreads.guarded(server,
                            () -> runLocked(locks, request, ctx, step, cache, chunk, result));
                    if (features) {
                        long released = System.nanoTime();
                        // Example: granted at 100, started at 130, released at 180 gives
                        // hold-queued 30, hold-run 50, and offers 80 and 30 to the slowest list.
                        FEATURES_HOLD_QUEUED.add(started - granted);
                        FEATURES_HOLD_RUN.add(released - started);
                        FEATURES_SLOWEST.offer(released - granted, started - granted,
                                ctx.level().dimension().identifier(), chunk.getPos());
                    }
                }));
            } catch (RejectedExecutionException e) {

                // runLocked never ran, so the lock must be released here or the area stays held;
                // the result fails with the rejection.
                locks.release(request);
                result.completeExceptionally(e);
            }
        };
    }

    /**
     * Starts the vanilla step while holding the lock and links the caller's result to vanilla's
     * future. It returns Void so it can serve as StepThreads.guarded's value-returning lambda.
     */
    private static Void runLocked(
            AreaLocks locks,
            AreaLocks.Request request,
            WorldGenContext ctx,
            ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache,
            ChunkAccess chunk,
            CompletableFuture<ChunkAccess> result) {
        CompletableFuture<ChunkAccess> inner;
        try {

            // A one-element array lets the lambda pass out the future, since a lambda cannot
            // assign a local.
            CompletableFuture<ChunkAccess>[] holder = new CompletableFuture[1];

            run(() -> holder[0] = StepThreads.vanilla(() -> step.task().doWork(ctx, step, cache, chunk)),
                    step, chunk, ctx.generator());
            inner = holder[0];
        } catch (Throwable t) {
            // A failure before any future exists frees the lock and fails the result directly.
            locks.release(request);
            result.completeExceptionally(t);
            return null;
        }

        // The area lock is released once the step has been started, not when it completes.
        locks.release(request);
        // The result mirrors the inner future: its value on success, its exception on failure.
        inner.whenComplete((done, failure) -> {
            if (failure != null) result.completeExceptionally(failure);
            else result.complete(done);
        });
        return null;
    }

    // Nesting depth of run() on the current thread.
    private static final ThreadLocal<int[]> RUNNING =
            ThreadLocal.withInitial(() -> new int[1]);

    /**
     * Runs one step body, keeping the crash reporting consistent and the per-thread nesting count.
     * A ReportedException is logged and rethrown as is; other Exceptions become a new crash
     * report; Errors pass through unlogged.
     */
    private static void run(Runnable work, ChunkStep step, ChunkAccess chunk, ChunkGenerator generator) {
        int[] running = RUNNING.get();
        running[0]++;
        try {
            work.run();
        } catch (ReportedException e) {

            LOGGER.error("{} step failed at {} -> crash report relayed", step.targetStatus().getName(), chunk.getPos(), e);
            throw e;
        } catch (Exception exception) {
            ChunkPos pos = chunk.getPos();
            LOGGER.error("{} step failed at {} -> crash report relayed", step.targetStatus().getName(), pos, exception);
            CrashReport report =
                    CrashReport.forThrowable(exception, "Exception generating new chunk");
            CrashReportCategory category = report.addCategory("Chunk to be generated");
            category.setDetail("Status being generated", () -> step.targetStatus().getName());
            category.setDetail("Location", String.format(Locale.ROOT, "%d,%d", pos.x(), pos.z()));
            // Packs x and z into one long, matching the chunk position key.
            category.setDetail("Position hash", ChunkPos.pack(pos.x(), pos.z()));
            category.setDetail("Generator", generator);
            category.setDetail("Thread", Thread.currentThread().getName());
            throw new ReportedException(report);
        } finally {
            // Only the outermost call frees region references: with an outer run at depth 1 and a
            // nested run at depth 2, the inner finally returns to 1 and releases nothing, and the
            // outer one reaches 0 and releases.
            if (--running[0] == 0) {
                RegionRefs.release();
            }
        }
    }
}
