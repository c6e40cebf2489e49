// Stand-in for Minecraft's ChunkGenerationTask: only the members this project calls.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

/** A chunk's generation up to a status: its steps, run until one has to wait. */
public class ChunkGenerationTask {
    /** Runs steps until one must wait; the future it waits on, or null once the task has nothing left to run. */
    @Nullable
    public CompletableFuture<?> runUntilWait() { return null; }
}
