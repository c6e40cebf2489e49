// Stand-in for Minecraft's ChunkStep: only the members this project calls.
package net.minecraft.world.level.chunk.status;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;

/** One generation step: the status it reaches, what its neighbours need, how far it may write, and its work. */
public record ChunkStep(ChunkStatus targetStatus, ChunkDependencies directDependencies, int blockStateWriteRadius, ChunkStatusTask task) {
    /** Runs the step's work on a chunk that has not reached its status yet; a chunk that has is left as it is. */
    public CompletableFuture<ChunkAccess> apply(WorldGenContext context, StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        // Leaves the status as it is; Minecraft advances it after the work.
        return chunk.getPersistedStatus().isBefore(targetStatus) ? task.doWork(context, this, cache, chunk)
                : CompletableFuture.completedFuture(chunk);
    }
}
