package dev.milemex.generatoraccelerator2.chunkload;

import com.google.common.collect.MapMaker;

import dev.milemex.generatoraccelerator2.compat.HookTargets;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

/**
 * Starts a chunk's POI read together with its terrain read and hands the result to the POI storage
 * when it loads that chunk, through a {@link ThreadLocal} armed around the load, instead of the
 * storage starting the read itself.
 */
public final class PoiPrefetch {
    private PoiPrefetch() {
    }

    private static final HookTargets.Hook HOOK = HookTargets.hook("chunkLoad.poiPrefetch");

    private record Pending(Object storage, ChunkPos pos, CompletableFuture<Optional<CompoundTag>> read) {
    }

    /** Keyed weakly by the chunk's tag, so the entry of an abandoned load goes with its tag. */
    private static final Map<CompoundTag, Pending> BY_TAG = new MapMaker().weakKeys().makeMap();
    private static final ThreadLocal<Pending> CURRENT = new ThreadLocal<>();

    public static boolean enabled() {
        return !ChunkLoadConfig.otherChunkSystem() && ChunkLoadConfig.poiPrefetch() && HOOK.allowed();
    }

    /** Starts the POI read for {@code pos} alongside the terrain read of {@code chunkTag}. */
    public static CompletableFuture<?> start(Object poiStorage, SimpleRegionStorage regions,
                                             ChunkPos pos, CompoundTag chunkTag) {
        // The read begins here, concurrent with the terrain read, and its future is returned to
        // the caller.
        final var read = regions.read(pos);
        // An entry whose tag is never loaded is dropped once the tag is collected, thanks to the
        // weak keys.
        BY_TAG.put(chunkTag, new Pending(poiStorage, pos, read));
        ChunkLoadStats.POI_PREFETCHED.increment();
        return read;
    }

    /** Arms the prefetched read of the chunk about to be loaded on this thread, if it was started
        for the same storage and position. */
    public static void enter(Object poiStorage, ChunkPos pos, CompoundTag chunkTag) {
        // Removed whether or not it matches, so a prefetch is armed at most once per tag.
        final var p = BY_TAG.remove(chunkTag);
        // Storage compared by identity and position by equality; a mismatch disarms, leaving the
        // storage to read for itself.
        CURRENT.set(p != null && p.storage() == poiStorage && p.pos().equals(pos) ? p : null);
    }

    /**
     * As {@link #enter(Object, ChunkPos, CompoundTag)} for a load that no longer holds the chunk's tag
     * (the chunk data is parsed from it first): arms the read started for this storage and position.
     */
    public static void enter(Object poiStorage, ChunkPos pos) {
        Pending found = null;
        for (var e : BY_TAG.entrySet()) {
            Pending p = e.getValue();
            if (p.storage() == poiStorage && p.pos().equals(pos) && BY_TAG.remove(e.getKey(), p)) {
                found = p;
                break;
            }
        }
        CURRENT.set(found);
    }

    /**
     * Must run after the load, or an unused armed read could be taken by a later load on the same
     * thread.
     */
    public static void exit() {
        CURRENT.set(null);
    }

    /** The armed read for {@code storage} and {@code pos}, consumed once, or {@code null}. */
    public static CompletableFuture<Optional<CompoundTag>> take(Object storage, ChunkPos pos) {
        final var p = CURRENT.get();
        // Checked again here because the storage may ask for a different position while the load
        // is armed.
        if (p != null && p.storage() == storage && p.pos().equals(pos)) {
            CURRENT.set(null);
            ChunkLoadStats.POI_PREFETCH_USED.increment();
            return p.read();
        }
        return null;
    }
}
