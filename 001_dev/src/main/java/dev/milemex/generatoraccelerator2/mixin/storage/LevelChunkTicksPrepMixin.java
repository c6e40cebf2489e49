/*
 * Adds a slot for a prepared tick result to LevelChunkTicks. It also lets a caller take an
 * identity snapshot of the chunk's ticks and later check whether the same tick objects are still
 * present. The snapshot lists the pending saved ticks first, in list order, and then the queued
 * scheduled ticks in iterator order. ga2$sameTicks walks both collections in that same order, so
 * the two methods must keep the same layout.
 */
package dev.milemex.generatoraccelerator2.mixin.storage;

import dev.milemex.generatoraccelerator2.storage.SavePrep;

import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import javax.annotation.Nullable;

import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.SavedTick;
import net.minecraft.world.ticks.ScheduledTick;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Save prepass slot for a chunk's scheduled ticks, plus an identity snapshot
 * of the saved and scheduled ticks used by {@link SavePrep} to detect changes.
 */
@Mixin(LevelChunkTicks.class)
public abstract class LevelChunkTicksPrepMixin<T> implements SavePrep.TickSlot {

    @Shadow @Final
    private Queue<ScheduledTick<T>> tickQueue;

    @Shadow @Nullable
    private List<SavedTick<T>> pendingTicks;

    /**
     * Volatile, so a value set on one thread is seen by a later read on another; the setter
     * accepts null.
     */
    @Unique
    private volatile SavePrep.PreparedTicks ga2$preparedTicks;

    @Override
    @Nullable
    public SavePrep.PreparedTicks ga2$preparedTicks() {
        return this.ga2$preparedTicks;
    }

    @Override
    public void ga2$setPreparedTicks(@Nullable SavePrep.PreparedTicks prepared) {
        this.ga2$preparedTicks = prepared;
    }

    @Override
    public Object[] ga2$tickSnapshot() {
        List<SavedTick<T>> pending = this.pendingTicks;
        int p = pending == null ? 0 : pending.size();
        // The array is sized from both collections up front, and a null pending list counts as
        // zero. For example, a null list with 3 queued ticks gives a length of 3.
        Object[] out = new Object[p + this.tickQueue.size()];
        int i = 0;
        for (int k = 0; k < p; k++) {
            out[i++] = pending.get(k);
        }
        for (ScheduledTick<T> tick : this.tickQueue) {
            out[i++] = tick;
        }
        // Fewer elements copied than the array length means the ticks shrank during the copy. A
        // half-filled snapshot is rejected here rather than returned.
        if (i != out.length) {
            throw new IllegalStateException("ticks changed while copied");
        }
        return out;
    }

    @Override
    public boolean ga2$sameTicks(Object[] snapshot) {
        List<SavedTick<T>> pending = this.pendingTicks;
        int p = pending == null ? 0 : pending.size();
        // A total size that differs from the snapshot length already proves a change, so no
        // elements are compared.
        if (p + this.tickQueue.size() != snapshot.length) {
            return false;
        }
        int i = 0;
        for (int k = 0; k < p; k++) {
            // Ticks are compared by reference, so an equal but newly created tick still counts as
            // a change.
            if (pending.get(k) != snapshot[i++]) {
                return false;
            }
        }
        Iterator<ScheduledTick<T>> it = this.tickQueue.iterator();
        while (it.hasNext()) {
            if (it.next() != snapshot[i++]) {
                return false;
            }
        }
        return true;
    }
}
