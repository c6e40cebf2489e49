/*
 * Declares the chunk-loading settings once in a static block under a "chunkLoading" section and
 * builds them into SPEC. The public accessors read those values when SPEC is loaded, and otherwise
 * return hard-coded fallbacks equal to each setting's default, so callers can use them before the
 * config file is read. otherChunkSystem() caches its check for other chunk-system mods after the
 * first call.
 */
package dev.milemex.generatoraccelerator2.chunkload;

import dev.milemex.generatoraccelerator2.config.ConfigSpec;
import dev.milemex.generatoraccelerator2.dfc.Compat;

/**
 * Settings of chunk loading: how many chunks load around players at the same
 * time, a tick's budget for adding their entities, and the chunk packets
 * encoded off the server thread.
 */
public final class ChunkLoadConfig {

    public static final ConfigSpec SPEC;

    public static final ConfigSpec.IntValue PLAYER_TICKET_WINDOW;
    public static final ConfigSpec.IntValue ENTITY_LOAD_BUDGET;
    public static final ConfigSpec.BooleanValue PARALLEL_CHUNK_PACKETS;
    public static final ConfigSpec.IntValue PACKET_THREADS;
    public static final ConfigSpec.BooleanValue POI_PREFETCH;

    static {
        ConfigSpec.Builder b = new ConfigSpec.Builder();
        // Every value defined until the matching pop() lands under this section; the pop has to
        // come before build().
        b.push("chunkLoading");

        PLAYER_TICKET_WINDOW = b
                .comment("How many chunks around players may load at the same time. Vanilla loads 4 at a time, nearest first,"
                        + " and starts the", "next one only when one of the 4 is fully loaded. Chunks still load nearest first."
                        + " 4 = vanilla. Applies to dimensions loaded",
                        "after the change. Ignored while C2ME or Moonrise runs the chunk system.")
                .defineInRange("playerTicketWindow", 32, 1, 1024);

        ENTITY_LOAD_BUDGET = b
                .comment("Milliseconds per tick the server thread may spend adding the entities of loaded chunks to the world."
                        + " The rest wait", "for the next tick. Vanilla adds all of them in one tick. 0 = no limit, as vanilla.")
                .defineInRange("entityLoadBudgetMs", 5, 0, 50);

        PARALLEL_CHUNK_PACKETS = b
                .comment("Encode the block and biome data of the chunks sent to a player in parallel, on threads of their own."
                        + " The server", "thread still builds the rest of each packet. The packets are the same.")
                .define("parallelChunkPackets", true);

        PACKET_THREADS = b
                .comment("Threads that encode chunk packets, besides the server thread."
                        + " 0 = a quarter of the processor threads, 1 to 4.")
                .defineInRange("packetThreads", 0, 0, 16);

        POI_PREFETCH = b
                .comment("Start reading a chunk's points of interest from disk together with its terrain, instead of after it."
                        + " The loaded", "data is the same. Ignored while C2ME or Moonrise runs the chunk system.")
                .define("poiPrefetch", true);

        b.pop();
        // SPEC is assigned last, so the accessors' SPEC.isLoaded() check only runs once every
        // value exists.
        SPEC = b.build();
    }

    private ChunkLoadConfig() {}

    /**
     * Null means not yet checked; concurrent first calls may each run the check and write the
     * result.
     */
    private static volatile Boolean otherChunkSystem;

    /** Whether C2ME or Moonrise is loaded; the answer is cached after the first call. */
    public static boolean otherChunkSystem() {
        Boolean other = otherChunkSystem;
        if (other == null) {
            other = Compat.isLoaded("c2me") || Compat.isLoaded("moonrise");
            otherChunkSystem = other;
        }
        return other;
    }

    /**
     * Falls back both while the spec is not loaded and when reading the value throws, so the
     * accessors never throw.
     */
    private static boolean get(ConfigSpec.BooleanValue value, boolean fallback) {
        try {
            return SPEC.isLoaded() ? value.get() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static int get(ConfigSpec.IntValue value, int fallback) {
        try {
            return SPEC.isLoaded() ? value.get() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** How many chunks around players may load at once. 4 is vanilla. */
    public static int playerTicketWindow() {
        // The fallback 32 matches the default in defineInRange, so behaviour is the same before
        // and after loading.
        return get(PLAYER_TICKET_WINDOW, 32);
    }

    /** Nanoseconds per tick for adding loaded chunks' entities; 0 = unlimited. */
    public static long entityLoadBudgetNanos() {
        // Multiplies as long: for example, the default 5 ms gives 5,000,000 ns, and 0 stays 0 (no
        // limit).
        return get(ENTITY_LOAD_BUDGET, 5) * 1_000_000L;
    }

    public static boolean parallelChunkPackets() {
        return get(PARALLEL_CHUNK_PACKETS, true);
    }

    public static boolean poiPrefetch() {
        return get(POI_PREFETCH, true);
    }

    public static int packetThreads() {
        int n = get(PACKET_THREADS, 0);
        // The automatic choice is a quarter of the processors, clamped to 1..4: 16 processors give
        // 4, 2 give 0 and so 1, and 64 give 16 and so 4. Any configured value from 1 to 16 is used
        // as it is.
        return n > 0 ? n : Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 4));
    }
}
