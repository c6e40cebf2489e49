package dev.milemex.generatoraccelerator2.chunkload;

import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.mixin.chunkload.ChunkMapUpdatingInvoker;

import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Answers a chunk request on the asker's thread when the chunk is already
 * present at the requested status, instead of handing it to the server
 * thread. Null means the request takes the usual path.
 */
public final class PresentChunks {

    private PresentChunks() {}

    // On unless the system property is set to "false"
    private static final boolean SWITCH = !"false".equals(System.getProperty(
            "generatoraccelerator2.presentChunks"));

    private static final HookTargets.Hook HOOK = HookTargets.hook("chunkLoad.presentOffThread");

    /** Chunks answered without waiting for the server thread. */
    public static final LongAdder ANSWERED = new LongAdder();

    /** Called with the cache before each answer, when set. */
    public static volatile Consumer<ServerChunkCache> beforeAnswer;

    @Nullable
    public static ChunkAccess present(ServerChunkCache cache, int x, int z, ChunkStatus status) {
        if (!SWITCH || !HOOK.allowed()) {
            return null;
        }
        // Looks up the holder currently visible in the chunk map, keyed by the packed position.
        // There is no holder when the chunk is not tracked.
        ChunkHolder holder = ((ChunkMapUpdatingInvoker) cache.chunkMap)
                .ga2$visibleChunk(ChunkPos.pack(x, z));
        // getChunkIfPresent returns the chunk only if it already reached the requested status.
        // Otherwise the answer is null and the request goes the usual way.
        ChunkAccess chunk = holder == null ? null : holder.getChunkIfPresent(status);
        if (chunk != null) {
            // Read once into a local so a concurrent change to the volatile field cannot make it
            // null between the check and the call.
            Consumer<ServerChunkCache> before = beforeAnswer;
            if (before != null) {
                before.accept(cache);
            }
            ANSWERED.increment();
        }
        return chunk;
    }
}
