/*
 * Declares the feature-stage switches in a ConfigSpec and reads them back with defaults that hold
 * before the config is loaded. The static block defines every switch under a features section,
 * with one switch per fast path in a nested fastPaths section, and then builds SPEC. Each accessor
 * goes through get, which answers with a fixed fallback until SPEC reports itself loaded or when
 * reading fails. Three accessors also consult a JVM system property. FeaturesCompat combines these
 * answers with hook state to decide what runs.
 */
package dev.milemex.generatoraccelerator2.features;

import dev.milemex.generatoraccelerator2.config.ConfigSpec;

import java.util.LinkedHashMap;
import java.util.Map;

/** Configuration for the GenerationStep.Decoration optimizations. */
public final class FeaturesConfig {

    /**
     * Built last in the static block, after every define; get checks isLoaded on it before reading
     * any value.
     */
    public static final ConfigSpec SPEC;

    public static final ConfigSpec.BooleanValue ENABLED;
    public static final ConfigSpec.BooleanValue REGION_CACHE;
    public static final ConfigSpec.BooleanValue REGION_READS;
    public static final ConfigSpec.BooleanValue PLACEMENT_PIPELINE;
    public static final ConfigSpec.BooleanValue FAST_WRITES;
    public static final ConfigSpec.BooleanValue TREES;
    public static final ConfigSpec.BooleanValue VERIFY_CACHE;
    public static final ConfigSpec.BooleanValue DECORATION_SETUP;
    public static final ConfigSpec.BooleanValue BIOME_ZOOM;
    public static final ConfigSpec.BooleanValue PREDICATE_PROGRAMS;
    public static final ConfigSpec.BooleanValue SCAN_MODDED;
    public static final ConfigSpec.BooleanValue MODDED_FAST_PATHS;

    private FeaturesConfig() {}

    /** One switch per fast path, named in {@link #FAST_PATH_NAMES}. */
    public static final Map<String, ConfigSpec.BooleanValue> FAST_PATHS = new LinkedHashMap<>();

    /**
     * These names are the keys of FAST_PATHS, the keys under fastPaths, and the list
     * FeaturesCompat.report walks. Both this array and FAST_PATHS sit above the static block
     * because static initializers run in textual order; below it, the loop there would see a null
     * array and a null map.
     */
    public static final String[] FAST_PATH_NAMES = {
        "ore", "geode", "disk", "spring", "snowAndFreeze", "seagrass", "kelp",
        "multiface", "monsterRoom", "simpleBlock", "sculk", "replaceBlobs"
    };

    static {
        ConfigSpec.Builder b = new ConfigSpec.Builder();

        // Each push opens a nested section and needs a matching pop before build; here fastPaths
        // sits inside features.
        b.push("features");
        // Each default given to define matches the fallback its accessor passes to get: true
        // everywhere except verifyCache, which is false. An unloaded config therefore answers as a
        // freshly written one would.
        ENABLED = b.comment("Master switch for every feature-stage optimization. Output is identical to vanilla either way.")
            .define("enabled", true);
        REGION_CACHE = b.comment(
                "Remember which chunk object each (x, z) of a generation region resolves to instead of resolving it on every block access.",
                "Turns itself off while a mod with its own chunk system runs (Moonrise, C2ME).")
            .define("regionCache", true);
        REGION_READS = b.comment(
                "Answer a generation region's getBlockState and getFluidState from the chunks it resolved and the chunk sections themselves",
                "(ProtoChunk's own reads), instead of resolving the chunk and asking it on every read. Needs regionCache.")
            .define("regionReads", true);
        PLACEMENT_PIPELINE = b.comment(
                "Run placement modifiers through an explicit loop instead of a lazy stream chain; vanilla modifiers are evaluated",
                "by transcribed code, unknown ones by their own getPositions.")
            .define("placementPipeline", true);
        FAST_WRITES = b.comment(
                "Let the fast paths write blocks through a transcription of WorldGenRegion.setBlock / ProtoChunk.setBlockState",
                "(same lock, same heightmap updates, same side effects).")
            .define("fastWrites", true);
        TREES = b.comment(
                "Place vanilla TreeFeature trees through the transcribed tree code (placers and decorators run unchanged).")
            .define("trees", true);
        DECORATION_SETUP = b.comment(
                "Hand a single-value biome palette over directly when decoration collects the biomes of the surrounding chunks.")
            .define("decorationSetup", true);
        BIOME_ZOOM = b.comment(
                "Answer a generation region's biome lookups from a per-region cache of the zoomed quart points (BiomeManager.getBiome's own arithmetic).")
            .define("biomeZoom", true);
        PREDICATE_PROGRAMS = b.comment(
                "Evaluate block predicate trees (all_of / any_of / not over block tests) as small programs: same answers, fewer",
                "allocations and calls, block lists checked by identity, a block read twice in one evaluation read once.")
            .define("predicatePrograms", true);
        SCAN_MODDED = b.comment(
                "Look through each modded feature class's code the first time it is placed for state shared between placements (static",
                "fields written, static collections changed). Such features place one at a time, as on vanilla's single worldgen thread;",
                "all others decorate in parallel. Off: every feature decorates in parallel, as before.")
            .define("scanModdedFeatures", true);
        MODDED_FAST_PATHS = b.comment(
                "Let a mod's subclass of a vanilla feature use GA2's fast path for that feature when it changes none of the",
                "methods the fast path does the work of.")
            .define("moddedFastPaths", true);
        VERIFY_CACHE = b.comment("Development aid: compare every cached chunk lookup with the vanilla lookup and log differences.")
            .define("verifyCache", false);

        b.push("fastPaths");
        // Because the map is a LinkedHashMap, it keeps the order of FAST_PATH_NAMES.
        for (String name : FAST_PATH_NAMES) {
            FAST_PATHS.put(name, b.comment("Transcribed fast path for the vanilla " + name + " feature.").define(name, true));
        }
        // The first pop closes fastPaths and the second closes features, so both are closed before
        // build.
        b.pop();
        b.pop();

        SPEC = b.build();
    }

    /**
     * Returns the fallback while SPEC is not loaded and also when reading the value throws a
     * RuntimeException. An early query gets a default instead of an exception.
     */
    private static boolean get(ConfigSpec.BooleanValue value, boolean fallback) {
        try {
            return SPEC.isLoaded() ? value.get() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    public static boolean enabled() {
        return get(ENABLED, true);
    }

    public static boolean regionCache() {
        return get(REGION_CACHE, true);
    }

    public static boolean regionReads() {
        // The property is checked first: -Dgeneratoraccelerator2.features.regionReads=false turns
        // region reads off whatever the config says. The test is exact and case-sensitive, so
        // FALSE or 0 leaves the config in charge.
        return !"false".equals(System.getProperty("generatoraccelerator2.features.regionReads")) && get(REGION_READS, true);
    }

    public static boolean placementPipeline() {
        return get(PLACEMENT_PIPELINE, true);
    }

    public static boolean fastWrites() {
        return get(FAST_WRITES, true);
    }

    public static boolean trees() {
        return get(TREES, true);
    }

    public static boolean decorationSetup() {
        return get(DECORATION_SETUP, true);
    }

    public static boolean biomeZoom() {
        return get(BIOME_ZOOM, true);
    }

    public static boolean predicatePrograms() {
        return get(PREDICATE_PROGRAMS, true);
    }

    public static boolean scanModdedFeatures() {
        // Uses the same exact test for the string false as regionReads, against its own property,
        // before the config value is read.
        return !"false".equals(System.getProperty("generatoraccelerator2.scanModdedFeatures"))
            && get(SCAN_MODDED, true);
    }

    public static boolean moddedFastPaths() {
        return get(MODDED_FAST_PATHS, true);
    }

    public static boolean verifyCache() {
        // Either source turns verification on. Boolean.getBoolean is true only when the property
        // equals true, ignoring case, and both the config default and the fallback are false.
        return Boolean.getBoolean("generatoraccelerator2.features.verifyCache") || get(VERIFY_CACHE, false);
    }

    public static boolean fastPath(String name) {
        // A name without a switch in FAST_PATHS counts as enabled, e.g. fastPath("foo") returns
        // true.
        ConfigSpec.BooleanValue v = FAST_PATHS.get(name);
        return v == null || get(v, true);
    }

    /**
     * Takes a switch that has already been looked up, as FeaturesCompat.FastPath holds one, so
     * each check skips the map lookup; the fallback is true, as in fastPath.
     */
    static boolean on(ConfigSpec.BooleanValue fastPath) {
        return get(fastPath, true);
    }
}
