/*
 * Intercepts the public light-engine entry points so that, between ga2$beginLayers and
 * runLightUpdates on one thread, each block-engine call is stored as a Runnable while the matching
 * sky-engine call runs at once. The recorder field both arms recording and pins it to the arming
 * thread. runLightUpdates disarms it, then either replays the stored calls inline or hands the
 * list to a lazily created lane that runs the block engine while this thread drains the sky
 * engine. The handlers cancel the vanilla body only while recording, so calls made before arming
 * or on other threads take the normal path.
 */
package dev.milemex.generatoraccelerator2.mixin.light;

import dev.milemex.generatoraccelerator2.light.FastLight;
import dev.milemex.generatoraccelerator2.light.Ga2LightLayers;
import dev.milemex.generatoraccelerator2.light.LightLayers;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.lighting.LightEngine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Records block-engine calls while a batch is armed and forwards sky-engine calls directly, so that on
 * {@code runLightUpdates} the block work can run on a separate lane while the sky engine drains on the
 * calling thread.
 */
@SuppressWarnings("unused")
@Mixin(LevelLightEngine.class)
public abstract class LevelLightEngineMixin implements Ga2LightLayers {

    @Shadow
    @Final
    @Nullable
    private LightEngine<?, ?> blockEngine;
    @Shadow
    @Final
    @Nullable
    private LightEngine<?, ?> skyEngine;

    /**
     * Thread that armed the current batch, or null when no batch is armed; only that thread's
     * calls are recorded.
     */
    @Unique
    private @Nullable Thread ga2$recorder;
    /**
     * Pending block-engine calls in arrival order; cleared for reuse after an inline replay, but
     * replaced by a fresh list once handed to the lane.
     */
    @SuppressWarnings({"FieldMayBeFinal", "NotNullFieldNotInitialized"})
    @Unique
    private List<Runnable> ga2$calls = new ArrayList<>();
    /**
     * Created on the first batch that goes to the lane and reused by every later batch of this
     * engine.
     */
    @Unique
    private @Nullable LightLayers.Lane ga2$lane;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void ga2$refresh(CallbackInfo ci) {
        FastLight.refresh();
    }

    @Override
    public void ga2$beginLayers() {
        // Both engines must exist because the recording handlers and runLightUpdates dereference
        // them without null checks; with either one missing, calls keep the vanilla path.
        if (blockEngine != null && skyEngine != null && LightLayers.recordNow()) {
            ga2$calls.clear(); // drop anything left from a batch that never reached runLightUpdates
            ga2$recorder = Thread.currentThread();
        }
    }

    /** True only on the thread that armed recording in {@link #ga2$beginLayers}.
     */
    @Unique
    private boolean ga2$recording() {
        // A null recorder never equals the current thread, so nothing is recorded until armed.
        return ga2$recorder == Thread.currentThread();
    }

    @Inject(method = "checkBlock", at = @At("HEAD"), cancellable = true)
    private void ga2$checkBlock(BlockPos pos, CallbackInfo ci) {
        if (ga2$recording()) {
            var e = blockEngine;
            var at = pos.immutable(); // the caller may reuse a mutable position
            ga2$calls.add(() -> e.checkBlock(at));
            // The sky engine gets the original position right away; cancelling then stops the
            // vanilla body from sending the call to both engines a second time.
            skyEngine.checkBlock(pos);
            ci.cancel();
        }
    }

    @Inject(method = "updateSectionStatus", at = @At("HEAD"), cancellable = true)
    private void ga2$updateSectionStatus(SectionPos pos, boolean empty, CallbackInfo ci) {
        if (ga2$recording()) {
            var e = blockEngine;
            ga2$calls.add(() -> e.updateSectionStatus(pos, empty));
            skyEngine.updateSectionStatus(pos, empty);
            ci.cancel();
        }
    }

    @Inject(method = "setLightEnabled", at = @At("HEAD"), cancellable = true)
    private void ga2$setLightEnabled(ChunkPos pos, boolean enabled, CallbackInfo ci) {
        if (ga2$recording()) {
            var e = blockEngine;
            ga2$calls.add(() -> e.setLightEnabled(pos, enabled));
            skyEngine.setLightEnabled(pos, enabled);
            ci.cancel();
        }
    }

    @Inject(method = "propagateLightSources", at = @At("HEAD"), cancellable = true)
    private void ga2$propagateLightSources(ChunkPos pos, CallbackInfo ci) {
        if (ga2$recording()) {
            var e = blockEngine;
            ga2$calls.add(() -> e.propagateLightSources(pos));
            skyEngine.propagateLightSources(pos);
            ci.cancel();
        }
    }

    @Inject(method = "queueSectionData", at = @At("HEAD"), cancellable = true)
    private void ga2$queueSectionData(LightLayer layer, SectionPos pos, @Nullable DataLayer data, CallbackInfo ci) {
        // Only block-layer data is deferred; sky-layer data is not cancelled and goes through the
        // vanilla method at once.
        if (layer == LightLayer.BLOCK && ga2$recording()) {
            var e = blockEngine;
            // The replay calls the engine's long-keyed overload, so the section key is packed at
            // record time.
            long key = pos.asLong();
            ga2$calls.add(() -> e.queueSectionData(key, data));
            ci.cancel();
        }
    }

    @Inject(method = "retainData", at = @At("HEAD"), cancellable = true)
    private void ga2$retainData(ChunkPos pos, boolean retain, CallbackInfo ci) {
        if (ga2$recording()) {
            var e = blockEngine;
            ga2$calls.add(() -> e.retainData(pos, retain));
            skyEngine.retainData(pos, retain);
            ci.cancel();
        }
    }

    /** Small batches with no pending block work replay inline; larger ones run the block engine on the lane
     * while the sky engine drains on this thread.
     */
    @Inject(method = "runLightUpdates", at = @At("HEAD"), cancellable = true)
    private void ga2$runLightUpdates(CallbackInfoReturnable<Integer> cir) {
        if (!ga2$recording()) {
            return;
        }
        // Disarm before any replay or drain so that later calls into this engine take the vanilla
        // path until ga2$beginLayers arms the next batch.
        ga2$recorder = null;
        var calls = ga2$calls;
        var e = blockEngine;
        // A short batch with no work already pending in the block engine is replayed on this
        // thread, and both engines then run one after the other, block first.
        if (calls.size() < LightLayers.MIN_CALLS && !e.hasLightWork()) {
            for (var call : calls) {
                call.run();
            }
            // Here the list is kept for the next batch, unlike the lane path below.
            calls.clear();
            LightLayers.inline();
            int updated = e.runLightUpdates();
            cir.setReturnValue(updated + skyEngine.runLightUpdates());
            return;
        }
        var lane = ga2$lane;
        if (lane == null) {
            lane = ga2$lane = new LightLayers.Lane();
        }
        // Capacity is the last batch's size with a floor of 16: a 40-call batch gives the next
        // list room for 40, a 5-call batch room for 16.
        ga2$calls = new ArrayList<>(Math.max(16, calls.size())); // the lane keeps the recorded list
        lane.start(calls, e);
        int updates;
        try {
            updates = skyEngine.runLightUpdates(); // drains on this caller thread
        } catch (RuntimeException | Error t) {
            // Waiting for the lane here means the block engine is no longer running when the
            // exception leaves this method.
            try { lane.join(); } catch (RuntimeException | Error ignored) { /* the sky failure is the one rethrown */ }
            throw t;
        }
        // The result is the block updates reported by the lane plus the sky updates, the same sum
        // the inline path returns.
        cir.setReturnValue(lane.join() + updates);
    }
}
