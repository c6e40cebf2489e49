/*
 * Exposes the chunk map's lookups of a chunk holder by packed position, in the updating map and in
 * the visible map; either lookup may return null.
 */
package dev.milemex.generatoraccelerator2.mixin.chunkload;

import javax.annotation.Nullable;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ChunkMap.class)
public interface ChunkMapUpdatingInvoker {
    @Invoker("getUpdatingChunkIfPresent")
    @Nullable ChunkHolder ga2$updatingChunk(long pos);

    @Invoker("getVisibleChunkIfPresent")
    @Nullable ChunkHolder ga2$visibleChunk(long pos);
}
