/*
 * Declares the storage and loading settings in one spec, built once when the class is initialized,
 * and gives each setting a static getter that never throws. Every getter returns its hardcoded
 * fallback until the spec reports itself loaded, or when reading the value throws a
 * RuntimeException. Each fallback repeats the default passed to define or defineInRange, so
 * changing a default means changing it in both places. Each getter reads only its own value, so
 * the "Needs ..." links between settings that the comments describe are not checked here.
 */
package dev.milemex.generatoraccelerator2.storage;

import dev.milemex.generatoraccelerator2.config.ConfigSpec;

/**
 * Chunk storage IO knobs.
 *
 * <p>Each getter resolves to the default before load/reload, and when reading the value fails.</p>
 */
public final class StorageConfig {
    /**
     * Built last in the static block, after both groups are popped, so it holds every value below.
     */
    public static final ConfigSpec SPEC;

    public static final ConfigSpec.BooleanValue FAST_PACK;
    public static final ConfigSpec.BooleanValue FAST_REGION_WRITE;
    public static final ConfigSpec.BooleanValue REGION_SCAN;
    public static final ConfigSpec.BooleanValue PRECOMPRESS;
    public static final ConfigSpec.BooleanValue SECTION_CODEC;
    /**
     * Accepts 0 to 60000, default 200; 0 is the write-through case.
     */
    public static final ConfigSpec.IntValue SYNC_DELAY_MS;
    /**
     * Accepts 1 to 9, default 1.
     */
    public static final ConfigSpec.IntValue COMPRESSION_LEVEL;
    public static final ConfigSpec.BooleanValue PARALLEL_READ;
    public static final ConfigSpec.BooleanValue SAVE_PREP;
    public static final ConfigSpec.BooleanValue LOAD_PREP;

    static {
        // Every static final field must be assigned exactly once in this block, so each define
        // call has to run before the class is usable.
        ConfigSpec.Builder b = new ConfigSpec.Builder();
        // Values defined between this push and the pop below belong to the storage group; the
        // loading group follows after it.
        b.push("storage");
        FAST_PACK = b.comment("Re-pack block and biome palettes for saving in one pass over each section, with vanilla's palette order",
            "and bit widths, instead of through a hash palette per entry.").define("fastPack", true);
        FAST_REGION_WRITE = b.comment("Write a chunk's NBT into a plain buffer and compress it with a reused compressor at compressionLevel (at 6 the same bytes as vanilla's)",
            "instead of through locked streams and a new compressor per chunk. Only for deflate region files (the default).").define("fastRegionWrite", true);
        REGION_SCAN = b.comment("Check a region for chunks saved by older versions (blending) in one task on the IO thread instead of 1024 round trips,",
            "each of which waits behind a chunk write. Matters on slow disks, where it holds up chunk generation.").define("regionScan", true);
        PRECOMPRESS = b.comment("Compress saved chunks on the worker pool as soon as they are handed to the region file's IO thread (the bytes the IO thread would write),",
            "so the one IO thread per storage only writes. Needs fastRegionWrite.").define("precompress", true);
        SECTION_CODEC = b.comment("Build the block state and biome tags of saved sections directly (same tags) instead of through the generic codecs.").define("sectionCodec", true);
        // The save prep setting is defined before compressionLevel, so the group's order differs
        // from the order of the fields.
        SAVE_PREP = b.comment("Encode the sections (and tick lists) of chunks about to be saved on a background pool ahead of the save, which takes",
            "the tags when the chunk has not changed since. Needs sectionCodec and fastPack.").define("savePrep", true);
        COMPRESSION_LEVEL = b.comment("zlib level of saved chunks in deflate region files (the default format). The format stays vanilla's, so every",
            "Minecraft version and every world tool reads the chunks at any level, with or without GA2. 1 compresses about three times",
            "as fast as vanilla's 6 (1.7 to 2.6 ms of CPU per chunk at 6 in measured worlds) and the files come out about a fifth larger.",
            "6 writes vanilla's exact bytes. Needs fastRegionWrite.").defineInRange("compressionLevel", 1, 1, 9);
        SYNC_DELAY_MS = b.comment("Region files that vanilla would sync on every chunk write (singleplayer, and servers with sync-chunk-writes=true) are",
            "synced once per batch of writes instead, at most this many milliseconds after the batch's first write. The bytes on disk are the",
            "same. A crash loses at most the last batch, as vanilla's sync-chunk-writes=false loses its last writes. On a hard disk a synced",
            "write is a head move and a flush, twice per chunk, which held saving to about 50 chunks a second. 0 = vanilla's write-through.").defineInRange("syncDelayMs", 200, 0, 60000);
        // The group must be popped before the next push, so that the loading group is not nested
        // inside storage.
        b.pop();
        b.push("loading");
        PARALLEL_READ = b.comment("Loading saved chunks: the region file's IO thread only reads a chunk's bytes, and the chunk is decompressed and",
            "parsed on the worker pool (same tag), so loads are not queued behind one thread. Chunk and entity storage.").define("parallelRead", true);
        LOAD_PREP = b.comment("Decode a loaded chunk's block state and biome palettes and tick lists ahead of its read, off the server thread;",
            "the read takes the decoded parts, matched by the tags they came from.").define("loadPrep", true);
        b.pop();
        // Building after the last pop freezes the layout; values defined after this call would not
        // be part of SPEC.
        SPEC = b.build();
    }

    private StorageConfig() {
    }

    /** Batched region-file sync delay, see {@code syncDelayMs}. Defaults before load/reload. */
    public static int syncDelayMs() {
        try {
            // Before loading, this returns 200 without calling get, which keeps the getter usable
            // during early startup.
            return !SPEC.isLoaded() ? 200 : SYNC_DELAY_MS.get();
        } catch (RuntimeException e) {
            // 200 is the same default as in the defineInRange call for syncDelayMs.
            return 200;
        }
    }

    /** zlib level of saved chunks, see {@code compressionLevel}. Defaults before load/reload. */
    public static int compressionLevel() {
        try {
            // Returns 1 until the spec is loaded; after loading, the value comes from the config
            // and stays within the range of 1 to 9.
            return !SPEC.isLoaded() ? 1 : COMPRESSION_LEVEL.get();
        } catch (RuntimeException e) {
            // 1 matches the default passed to defineInRange for compressionLevel.
            return 1;
        }
    }

    /** Streamless region write, see {@code fastRegionWrite}. Defaults before load/reload. */
    public static boolean fastRegionWrite() {
        try {
            // Short-circuit: while the spec is not loaded, the result is true and get is never
            // reached. Once it is loaded, the configured value decides the result, so a setting of
            // false returns false.
            return !SPEC.isLoaded() || FAST_REGION_WRITE.get();
        } catch (RuntimeException e) {
            // The fallback is true, the same as the define default, so a failed read keeps the
            // feature on.
            return true;
        }
    }

    /** Scan region files for old-format chunks in one task, see {@code regionScan}. Defaults before load/reload. */
    public static boolean regionScan() {
        try {
            // This uses the same rule as fastRegionWrite: true before loading, and the configured
            // value after.
            return !SPEC.isLoaded() || REGION_SCAN.get();
        } catch (RuntimeException e) {
            return true;
        }
    }

    /** Compress on the worker pool, see {@code precompress}. Defaults before load/reload. */
    public static boolean precompress() {
        try {
            // Reports only this setting; the fastRegionWrite requirement is not applied here.
            return !SPEC.isLoaded() || PRECOMPRESS.get();
        } catch (RuntimeException e) {
            return true;
        }
    }

    /** Build section tags without the generic codecs, see {@code sectionCodec}. Defaults before load/reload. */
    public static boolean sectionCodec() {
        try {
            return !SPEC.isLoaded() || SECTION_CODEC.get();
        } catch (RuntimeException e) {
            return true;
        }
    }

    /** Decompress and parse on the worker pool, see {@code parallelRead}. Defaults before load/reload. */
    public static boolean parallelRead() {
        try {
            // Covers both chunk and entity storage loads, as described in the parallelRead comment
            // text.
            return !SPEC.isLoaded() || PARALLEL_READ.get();
        } catch (RuntimeException e) {
            return true;
        }
    }

    /** Sections encoded ahead of saves, see {@code savePrep}. Defaults before load/reload. */
    public static boolean savePrep() {
        try {
            // Returns only the savePrep value, even when sectionCodec or fastPack is off.
            return !SPEC.isLoaded() || SAVE_PREP.get();
        } catch (RuntimeException e) {
            return true;
        }
    }

    /** Chunk tags decoded ahead of reads, see {@code loadPrep}. Defaults before load/reload. */
    public static boolean loadPrep() {
        try {
            return !SPEC.isLoaded() || LOAD_PREP.get();
        } catch (RuntimeException e) {
            return true;
        }
    }

    /** Single-pass palette packing, see {@code fastPack}. Defaults before load/reload. */

    public static boolean fastPack() {
        try {
            // A false value is returned only after the spec has loaded and the read has succeeded.
            return !SPEC.isLoaded() || FAST_PACK.get();
        } catch (RuntimeException e) {
            return true;
        }
    }
}
