/*
 * Adds a prepared-ticks slot to ProtoChunkTicks. It also lets a caller snapshot the single tick
 * list and later test whether that list still holds the same objects in the same order.
 */
package dev.milemex.generatoraccelerator2.mixin.storage;

import dev.milemex.generatoraccelerator2.storage.SavePrep;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.ticks.ProtoChunkTicks;
import net.minecraft.world.ticks.SavedTick;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Save prepass slot for proto chunk ticks; the snapshot is an array copy of
 * the tick list, compared element by identity.
 */
@Mixin(ProtoChunkTicks.class)
public abstract class ProtoChunkTicksPrepMixin<T> implements SavePrep.TickSlot {

    @Shadow @Final
    private List<SavedTick<T>> ticks;

    /**
     * Volatile, so a value set on one thread is seen by readers on another thread.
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
        // toArray copies the list's current references, so later changes to the list don't change
        // the snapshot.
        return this.ticks.toArray();
    }

    @Override
    public boolean ga2$sameTicks(Object[] snapshot) {
        List<SavedTick<T>> list = this.ticks;
        int n = list.size();
        // A different size means the ticks changed. With an equal size, a tick replaced by an
        // equal copy or moved to another index still fails the per-index reference check below.
        if (n != snapshot.length) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            if (list.get(i) != snapshot[i]) {
                return false;
            }
        }
        return true;
    }
}
