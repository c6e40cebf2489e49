/*
 * Accessor to ChunkMap's two holder maps keyed by long chunk position: the holders being updated
 * and those queued for unload.
 */
package dev.milemex.generatoraccelerator2.mixin.scheduling;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Exposes ChunkMap's updating and pending-unload holder maps.
@Mixin(ChunkMap.class)
public interface ChunkMapHoldersAccessor {
    /**
     * Both accessors return the maps ChunkMap holds, so any change made through them acts on
     * ChunkMap's own state.
     */
    @Accessor("updatingChunkMap") Long2ObjectLinkedOpenHashMap<ChunkHolder> ga2$updatingChunkMap();

    @Accessor("pendingUnloads") Long2ObjectLinkedOpenHashMap<ChunkHolder> ga2$pendingUnloads();
}
