package dev.milemex.generatoraccelerator2.features;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Diagnostic counters for the portable feature paths (per-invocation, so {@link LongAdder}).
 *
 * <p>The base counters tell whether the portable paths are hitting at all and where they bail; the
 * per-class maps break fast paths, fallbacks and declining modifiers down by simple class name.
 */
public final class FeatureStats {
    private FeatureStats() {
    }

    /** -Dgeneratoraccelerator2.features.stats=true to enable. */
    public static final boolean DETAILED =
        Boolean.getBoolean("generatoraccelerator2.features.stats");

    public static final LongAdder REGIONS = new LongAdder();
    public static final LongAdder CHUNK_CACHE_HITS = new LongAdder();
    public static final LongAdder CHUNK_CACHE_MISSES = new LongAdder();
    public static final LongAdder PLACEMENTS_FAST = new LongAdder();
    public static final LongAdder PLACEMENTS_GENERIC_MODIFIERS =
        new LongAdder();
    public static final LongAdder PLACEMENTS_GENERIC_FILTERS =
        new LongAdder();
    public static final LongAdder PLACEMENTS_GENERIC_REPEATS =
        new LongAdder();
    public static final LongAdder WRITES_FAST = new LongAdder();
    public static final LongAdder WRITES_DELEGATED = new LongAdder();
    public static final LongAdder BIOME_MEMO_HITS = new LongAdder();
    public static final LongAdder BIOME_SET_HITS =
        new LongAdder();
    public static final LongAdder REGION_ZOOMS =
        new LongAdder();
    public static final LongAdder REGION_BIOME_LOOKUPS =
        new LongAdder();
    public static final LongAdder SCULK_OTHERS_NEAR =
        new LongAdder();

    // Per-class counters, keyed by simple class name; the ClassValue caches resolve each class once.
    private static final Map<String, LongAdder> FAST = new ConcurrentHashMap<>();
    private static final Map<String, LongAdder> FALLBACK = new ConcurrentHashMap<>();
    private static final Map<String, LongAdder> GENERIC = new ConcurrentHashMap<>();

    /**
     * Each ClassValue caches its adder per Class. Classes with the same simple name from different
     * packages share one adder.
     */
    private static ClassValue<LongAdder> counters(Map<String, LongAdder> map) {
        return new ClassValue<>() {
            @Override
            protected LongAdder computeValue(Class<?> type) {
                return map.computeIfAbsent(type.getSimpleName(), k -> new LongAdder());
            }
        };
    }

    private static final ClassValue<LongAdder> FAST_BY_CLASS = counters(FAST);
    private static final ClassValue<LongAdder> FALLBACK_BY_CLASS = counters(FALLBACK);
    private static final ClassValue<LongAdder> GENERIC_BY_CLASS = counters(GENERIC);

    /** A feature's portable fast path ran. */
    public static void fast(Class<?> feature) {
        FAST_BY_CLASS.get(feature).increment();
    }

    /** A feature bailed to vanilla. */
    public static void fallback(Class<?> feature) {
        FALLBACK_BY_CLASS.get(feature).increment();
    }

    /** Why a placement fast path declined, by placement modifier class. */
    public static void genericModifier(Class<?> modifier) {
        GENERIC_BY_CLASS.get(modifier).increment();
    }

    /** Per placement-modifier class: how many placements saw that modifier and declined to the generic path. */
    public static Map<String, LongAdder> genericModifiers() {
        // Returns the live map rather than a copy, so callers see later increments.
        return GENERIC;
    }

    /** Per feature: fast-path invocations. */
    public static Map<String, LongAdder> fastByFeature() {
        return FAST;
    }

    /** Per feature: bail-to-vanilla invocations. */
    public static Map<String, LongAdder> fallbackByFeature() {
        return FALLBACK;
    }

    /** Zeroes the listed base counters and the fast/fallback maps. */
    public static void reset() {
        // Only the listed adders are zeroed; region zoom, region biome lookup and sculk counters
        // keep accumulating.
        for (LongAdder a : new LongAdder[]{
                REGIONS, CHUNK_CACHE_HITS, CHUNK_CACHE_MISSES, PLACEMENTS_FAST,
                PLACEMENTS_GENERIC_MODIFIERS, PLACEMENTS_GENERIC_FILTERS, PLACEMENTS_GENERIC_REPEATS,
                WRITES_FAST, WRITES_DELEGATED, BIOME_MEMO_HITS, BIOME_SET_HITS
        }) a.reset();
        // Adders are zeroed rather than removed, so the ClassValue caches still point at the live
        // entries; the per-modifier map is not reset.
        FAST.values().forEach(LongAdder::reset);
        FALLBACK.values().forEach(LongAdder::reset);
    }
}
