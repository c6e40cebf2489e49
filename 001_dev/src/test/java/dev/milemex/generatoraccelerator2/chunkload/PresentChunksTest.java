/*
 * Checks that PresentChunks.present answers a getChunk for a chunk that has already reached the
 * requested status, and returns null otherwise. The test builds a ServerChunkCache, swaps in a
 * chunk map whose holder lookups read a plain map, and places one holder at (1, 2) completed at
 * FEATURES. A request for SURFACE must return the very object the cache's own non-loading getChunk
 * gives, and it must bump ANSWERED and the beforeAnswer hook once. A request for a status not yet
 * reached, or for a position with no holder, must leave both unchanged.
 */
package dev.milemex.generatoraccelerator2.chunkload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.mixin.chunkload.ChunkMapUpdatingInvoker;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.ticks.ProtoChunkTicks;

import org.junit.jupiter.api.Test;

/**
 * ServerChunkCachePresentMixin answers getChunk off the server thread through PresentChunks.present: a chunk that
 * reached the status comes back as the cache's own lookup gives it; anything else (null) takes the usual path.
 */
class PresentChunksTest {

    /** The chunk map with the holders the game's scheduling would have made, and the invoker Mixin adds to it. */
    static final class Holders extends ChunkMap implements ChunkMapUpdatingInvoker {
        /**
         * The holders are keyed by ChunkPos.pack. Both the visible and the updating lookup read
         * this one map, so a holder is found whichever of the two present consults.
         */
        final Long2ObjectOpenHashMap<ChunkHolder> holders = new Long2ObjectOpenHashMap<>();
        Holders() { super(null, null, null, null, null, null); }
        @Override protected ChunkHolder getVisibleChunkIfPresent(long pos) { return holders.get(pos); }
        @Override protected ChunkHolder getUpdatingChunkIfPresent(long pos) { return holders.get(pos); }
        /**
         * The invoker methods go through the overridden protected lookups, so they see the same
         * map.
         */
        @Override public ChunkHolder ga2$updatingChunk(long pos) { return getUpdatingChunkIfPresent(pos); }
        @Override public ChunkHolder ga2$visibleChunk(long pos) { return getVisibleChunkIfPresent(pos); }
    }

    /** A holder whose chunk has reached the status. */
    static final class Reached extends ChunkHolder {
        Reached(ChunkPos pos, ChunkStatus status, ChunkAccess chunk) {
            super(pos, 33);
            // Completes the holder's future at the given status with the given chunk, so the chunk
            // counts as having reached that status.
            completeFuture(status, chunk);
        }
    }

    private static ChunkAccess proto(ChunkPos pos) {
        // No sections and zero height: the chunk's contents are never read, only its identity is
        // compared.
        return new ProtoChunk(pos, UpgradeData.EMPTY, new LevelChunkSection[0], new ProtoChunkTicks<>(), new ProtoChunkTicks<>(),
                LevelHeightAccessor.create(0, 0), null, null);
    }

    @Test
    void presentChunksAreAnsweredAsTheCacheWouldAndTheRestTakeTheUsualPath() throws Exception {
        HookTargets.record("chunkLoad.presentOffThread", List.of());
        ServerChunkCache cache = new ServerChunkCache(null, null, null, null);
        Holders map = new Holders();
        // The private chunkMap field is replaced by reflection, so the cache's lookups go through
        // Holders.
        Field chunkMap = ServerChunkCache.class.getDeclaredField("chunkMap");
        chunkMap.setAccessible(true);
        chunkMap.set(cache, map);
        ChunkAccess features = proto(new ChunkPos(1, 2));
        map.holders.put(ChunkPos.pack(1, 2), new Reached(new ChunkPos(1, 2), ChunkStatus.FEATURES, features));

        AtomicInteger before = new AtomicInteger();
        // beforeAnswer is static, so it is reset in finally to keep this counter away from any
        // later test.
        PresentChunks.beforeAnswer = c -> before.incrementAndGet();
        try {
            long answered = PresentChunks.ANSWERED.sum();
            // SURFACE comes before FEATURES in the status order, so a holder completed at FEATURES
            // satisfies it.
            ChunkAccess answer = PresentChunks.present(cache, 1, 2, ChunkStatus.SURFACE);
            assertNotNull(answer);
            assertSame(cache.getChunk(1, 2, ChunkStatus.SURFACE, false), answer);
            assertEquals(answered + 1, PresentChunks.ANSWERED.sum());
            assertEquals(1, before.get());

            // not that far yet, or not tracked: the usual path
            assertNull(PresentChunks.present(cache, 1, 2, ChunkStatus.FULL));
            assertNull(PresentChunks.present(cache, 5, 5, ChunkStatus.EMPTY));
            assertEquals(answered + 1, PresentChunks.ANSWERED.sum());
            assertEquals(1, before.get());
        } finally {
            PresentChunks.beforeAnswer = null;
        }
    }
}
