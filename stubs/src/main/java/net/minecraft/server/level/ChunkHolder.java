// Stand-in for Minecraft's ChunkHolder: only the members this project calls.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;

/** A loaded chunk position: its ticket level, its place in the generation queue and its pending save. */
public class ChunkHolder extends GenerationChunkHolder {
    private int queueLevel;
    private volatile CompletableFuture<?> saveSync = CompletableFuture.completedFuture(null);
    /** Completes once the chunk is full and ticks entities. */
    private final CompletableFuture<ChunkResult<net.minecraft.world.level.chunk.LevelChunk>> entityTickingChunkFuture = new CompletableFuture<>();

    public ChunkHolder(ChunkPos pos, int ticketLevel) {
        super(pos);
        this.queueLevel = ticketLevel;
    }

    public int getQueueLevel() { return queueLevel; }

    /**
     * Never completed in this stub; Minecraft completes it once the chunk becomes entity ticking.
     */
    public CompletableFuture<ChunkResult<net.minecraft.world.level.chunk.LevelChunk>> getEntityTickingChunkFuture() { return entityTickingChunkFuture; }

    /** Whether no save of the chunk is still running. */
    public boolean isReadyForSaving() { return saveSync.isDone(); }

    /** Completes once every save started so far has finished. */
    public CompletableFuture<?> getSaveSyncFuture() { return saveSync; }
}
