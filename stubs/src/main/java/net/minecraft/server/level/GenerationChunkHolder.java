// Stand-in for Minecraft's GenerationChunkHolder: only the members this project calls.
package net.minecraft.server.level;

import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** One chunk position's chunk as generation reaches each status: the latest chunk and the status it has. */
public abstract class GenerationChunkHolder {
    protected final ChunkPos pos;
    /** How many generation tasks hold this chunk. */
    private final AtomicInteger generationRefCount = new AtomicInteger();
    @Nullable private volatile ChunkAccess latestChunk;
    @Nullable private volatile ChunkStatus latestStatus;

    public GenerationChunkHolder(ChunkPos pos) { this.pos = pos; }

    public ChunkPos getPos() { return pos; }

    /** Records that the chunk has reached the status. */
    protected void completeFuture(ChunkStatus status, ChunkAccess chunk) {
        this.latestChunk = chunk;
        this.latestStatus = status;
    }

    /** The chunk, if it has reached at least the status. */
    @Nullable
    public ChunkAccess getChunkIfPresentUnchecked(ChunkStatus status) {
        ChunkStatus latest = latestStatus;
        return latest != null && latest.isOrAfter(status) ? latestChunk : null;
    }

    @Nullable
    public ChunkAccess getChunkIfPresent(ChunkStatus status) { return getChunkIfPresentUnchecked(status); }

    @Nullable
    public ChunkAccess getLatestChunk() { return latestChunk; }

    @Nullable
    public ChunkStatus getLatestStatus() { return latestStatus; }
}
