package dev.milemex.generatoraccelerator2.mixin.chunkload;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.chunkload.ChunkLoadConfig;
import dev.milemex.generatoraccelerator2.chunkload.ChunkLoadStats;
import dev.milemex.generatoraccelerator2.compat.HookTargets;

import java.util.Queue;

import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Bounds {@code processPendingLoads} in {@code tick} by a wall-clock deadline:
 * once it has passed, polling the inbox returns nothing and the rest stays queued
 * for a later tick. At least one entry is always taken per call so progress is
 * made. The number of processed entries and the time taken are recorded.
 */
@Mixin(PersistentEntitySectionManager.class)
public abstract class EntityLoadBudgetMixin {
    @Unique
    private static final HookTargets.Hook GA2$HOOK = HookTargets.hook("chunkLoad.entityBudget");

    @Unique
    private long ga2$deadline;
    @Unique
    private int ga2$taken;

    @WrapOperation(method = "tick",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/entity/PersistentEntitySectionManager;processPendingLoads()V"))
    private void ga2$budgetedLoads(PersistentEntitySectionManager self, Operation<Void> original) {
        long start = System.nanoTime();
        long budget = ChunkLoadConfig.entityLoadBudgetNanos();
        // A deadline of zero disables the budget, both when the configured budget is zero or
        // negative and when the hook is not allowed.
        ga2$deadline = (budget > 0 && GA2$HOOK.allowed()) ? start + budget : 0L;
        ga2$taken = 0;
        try {
            original.call(self);
        } finally {
            // Reset in finally so a poll outside this wrapper never sees a stale deadline.
            ga2$deadline = 0L;
        }
        // Nothing is recorded for ticks that loaded no entries.
        if (ga2$taken > 0) {
            ChunkLoadStats.ENTITY_CHUNKS.add(ga2$taken);
            ChunkLoadStats.ENTITY_ADDS.record(System.nanoTime() - start);
        }
    }

    @WrapOperation(method = "processPendingLoads",
            at = @At(value = "INVOKE", target = "Ljava/util/Queue;poll()Ljava/lang/Object;"))
    private Object ga2$pollWithinBudget(Queue<?> inbox, Operation<Object> original) {
        long deadline = ga2$deadline;
        // Deferral needs at least one entry taken already and a non-empty inbox; returning null
        // ends the loop, so with a 1 ms budget an entry polled 1.2 ms in stays queued and counts
        // as deferred.
        if (deadline != 0L && ga2$taken > 0 && System.nanoTime() > deadline && !inbox.isEmpty()) {
            ChunkLoadStats.ENTITY_DEFERRED.increment();
            return null;
        }
        Object chunk = original.call(inbox);
        if (chunk != null) {
            ga2$taken++;
        }
        return chunk;
    }
}
