package dev.milemex.generatoraccelerator2.mixin.light;

import com.mojang.datafixers.util.Pair;

import dev.milemex.generatoraccelerator2.light.Ga2LightTasks;
import dev.milemex.generatoraccelerator2.light.LightTasks;

import it.unimi.dsi.fastutil.objects.ObjectList;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntSupplier;

import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.util.thread.ConsecutiveExecutor;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * ga2 — routes {@link ThreadedLevelLightEngine}'s light tasks through a batched drain.
 *
 * <p>When {@link LightTasks#on()} is active, every {@code addTask} /
 * {@code tryScheduleUpdate} call forwards to a {@link ConcurrentLinkedQueue}
 * owned by this class and the vanilla dispatch is bypassed. Each dispatch
 * moves a batch of queued tasks into vanilla's task list and runs one update.
 */
@Mixin(ThreadedLevelLightEngine.class)
public abstract class ThreadedLightTasksMixin implements Ga2LightTasks {

    @Shadow
    @Final
    private ObjectList lightTasks;

    @Shadow
    @Final
    private ConsecutiveExecutor consecutiveExecutor;

    @Shadow
    @Final
    private AtomicBoolean scheduled;

    @Unique
    private final ConcurrentLinkedQueue<Pair<Object, Runnable>> ga2$queue = new ConcurrentLinkedQueue<>();

    /**
     * Read once when the engine is built, so toggling LightTasks.on() later does not switch an
     * existing engine between the batched and vanilla paths. Kept on one line: Mixin tells field
     * initialisers from the constructor body by line number, and a call on a line below the field's
     * first makes javac number the constructor's return, which left ga2$queue's initialiser out.
     */
    @Unique private final boolean ga2$direct = LightTasks.on();

    @Inject(method = "addTask(IILjava/util/function/IntSupplier;Lnet/minecraft/server/level/ThreadedLevelLightEngine$TaskType;Ljava/lang/Runnable;)V",
            at = @At("HEAD"),
            cancellable = true)
    private void ga2$queue(final int x, final int z, final IntSupplier level, final @Coerce Object type, final Runnable task, final CallbackInfo ci) {
        if (ga2$direct) {
            // The task goes to ga2$queue instead of vanilla's list; it only reaches lightTasks
            // when ga2$update drains it.
            ga2$queue.add(LightTasks.queued(type, task));
            ga2$schedule();
            // Cancelling skips vanilla's own enqueue and scheduling, so each task is recorded
            // exactly once.
            ci.cancel();
        }
    }

    @Inject(method = "tryScheduleUpdate", at = @At("HEAD"), cancellable = true)
    private void ga2$tryScheduleUpdate(final CallbackInfo ci) {
        if (ga2$direct) {
            // Light work still pending in the engine needs a dispatch even when both task queues
            // are empty.
            if (ga2$hasTasks() || ((LevelLightEngine) (Object) this).hasLightWork()) {
                ga2$schedule();
            }
            // Cancelled even when nothing is scheduled, so vanilla's scheduling never runs
            // alongside ga2$schedule.
            ci.cancel();
        }
    }

    /**
     * Hands a drain task to the consecutive executor unless one is already
     * pending.
     */
    @Unique
    private void ga2$schedule() {
        // The shared flag keeps at most one drain pending; concurrent callers that lose the race
        // rely on that pending drain.
        if (this.scheduled.compareAndSet(false, true)) {
            this.consecutiveExecutor.schedule(this::ga2$update);
        }
    }

    /**
     * Moves queued tasks into vanilla's task list until it holds 1000 entries,
     * then delegates to vanilla's {@code runUpdate} for the actual light propagation.
     */
    @Unique
    private void ga2$update() {
        final long now = System.nanoTime();
        Pair<Object, Runnable> entry;
        // Room tops the list up to 1000 rather than adding 1000; with 400 entries left over, at
        // most 600 are moved. If the list already holds 1000 or more, nothing is moved this round.
        int room = LightTasks.BATCH - this.lightTasks.size();
        while (room > 0 && (entry = this.ga2$queue.poll()) != null) {
            // Every entry is stamped with the same time taken before the loop, not its own poll
            // time.
            LightTasks.taken(entry, now);
            this.lightTasks.add(entry);
            room--;
        }

        ((ThreadedLightEngineInvoker) this).ga2$runUpdate();
        // Cleared only after runUpdate returns, so calls made during the update see the flag set
        // and schedule nothing; the check below covers what they queued.
        this.scheduled.set(false);

        // anything left over or queued while the batch ran gets another dispatch
        if (ga2$hasTasks()) {
            ga2$schedule();
        }
    }

    @Override
    public boolean ga2$hasTasks() {
        // Both queues count: entries left in lightTasks after an update also need another
        // dispatch.
        return !this.ga2$queue.isEmpty() || !this.lightTasks.isEmpty();
    }

    // Tags each task with the vanilla call site it came from

    @Inject(method = "checkBlock", at = @At("HEAD"))
    private void ga2$kindCheckBlock(final CallbackInfo ci) {
        // Each kind number is recorded before the vanilla method runs and reaches addTask, so it
        // can be attached to the task queued there.
        LightTasks.kind(LightTasks.CHECK_BLOCK);
    }

    @Inject(method = "updateSectionStatus", at = @At("HEAD"))
    private void ga2$kindSectionStatus(final CallbackInfo ci) {
        LightTasks.kind(LightTasks.SECTION_STATUS);
    }

    @Inject(method = "propagateLightSources", at = @At("HEAD"))
    private void ga2$kindLightSources(final CallbackInfo ci) {
        LightTasks.kind(LightTasks.LIGHT_SOURCES);
    }

    @Inject(method = "setLightEnabled", at = @At("HEAD"))
    private void ga2$kindLightEnabled(final CallbackInfo ci) {
        LightTasks.kind(LightTasks.LIGHT_ENABLED);
    }

    @Inject(method = "queueSectionData", at = @At("HEAD"))
    private void ga2$kindSectionData(final CallbackInfo ci) {
        LightTasks.kind(LightTasks.SECTION_DATA);
    }

    @Inject(method = "retainData", at = @At("HEAD"))
    private void ga2$kindRetainData(final CallbackInfo ci) {
        LightTasks.kind(LightTasks.RETAIN_DATA);
    }

    @Inject(method = "updateChunkStatus", at = @At("HEAD"))
    private void ga2$kindChunkStatus(final CallbackInfo ci) {
        LightTasks.kind(LightTasks.CHUNK_STATUS);
    }

    @Inject(method = "initializeLight", at = @At("HEAD"))
    private void ga2$kindInitializeLight(final CallbackInfoReturnable<?> cir) {
        LightTasks.kind(LightTasks.INITIALIZE_LIGHT);
    }

    @Inject(method = "lightChunk", at = @At("HEAD"))
    private void ga2$kindLightChunk(final CallbackInfoReturnable<?> cir) {
        LightTasks.kind(LightTasks.LIGHT_CHUNK);
    }

    @Inject(method = "waitForPendingTasks", at = @At("HEAD"))
    private void ga2$kindPending(final CallbackInfoReturnable<?> cir) {
        LightTasks.kind(LightTasks.PENDING);
    }
}
