package dev.milemex.generatoraccelerator2.compat.betterchunkloading;

import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/**
 * The Better Chunk Loading mixin GA2 knows about: its prioritising of chunks a thread waits for.
 * GA2 hands out chunks that are already present at once.
 */
public final class BetterChunkLoadingMixins {

    public static final String MOD_ID = "betterchunkloading";

    public static final String CHUNK_CACHE =
            "com.betterchunkloading.mixin.ServerChunkCacheMixin";

    private BetterChunkLoadingMixins() {}

    /**
     * The two lambda names are the bodies of prioWaiting, listed so they are covered along with
     * the method.
     */
    public static final List<KnownMixins.Entry> ENTRIES = List.of(
            new KnownMixins.Entry(MOD_ID, "chunkLoad.presentOffThread",
                    CHUNK_CACHE,
                    Set.of("prioWaiting", "lambda$prioWaiting$0", "lambda$prioWaiting$1"),
                    "Better Chunk Loading still raises chunks that a thread waits for. Chunks that are already there are handed out at once."));

    public static void register() {
        // Always available while the mod is present.
        CompatAdapters.register("chunkLoad.presentOffThread", CHUNK_CACHE, () -> true);
    }
}
