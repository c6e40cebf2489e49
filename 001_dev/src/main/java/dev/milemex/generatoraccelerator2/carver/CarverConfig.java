/*
 * Declares the carvers config section with an on/off switch and a cache size. Both are exposed
 * through accessors that keep working before the config is loaded or when reading it fails.
 */
package dev.milemex.generatoraccelerator2.carver;

import dev.milemex.generatoraccelerator2.config.ConfigSpec;

public final class CarverConfig {
    public static final ConfigSpec SPEC;
    public static final ConfigSpec.BooleanValue ENABLED;
    public static final ConfigSpec.IntValue PATH_CACHE_ENTRIES;

    static {
        ConfigSpec.Builder b = new ConfigSpec.Builder();
        b.push("carvers");
        ENABLED = b.comment(
                "Carve with GA2's carver runner: vanilla cave, nether cave and canyon carvers are simulated once per start and",
                "replayed for every chunk they reach, instead of being re-simulated for each of up to 289 chunks. Output is identical.")
                .define("enabled", true);
        PATH_CACHE_ENTRIES = b.comment(
                "How many carver starts (with their tunnels) to keep per cache generation; two generations are kept.")
                .defineInRange("pathCacheEntries", 32768, 1024, 1 << 22);
        b.pop();
        SPEC = b.build();
    }

    private CarverConfig() {
    }

    public static boolean enabled() {
        try {
            // Before loading, and on any runtime error while reading, the carver runner counts as
            // enabled.
            return !SPEC.isLoaded() || ENABLED.get();
        } catch (RuntimeException e) {
            return true;
        }
    }

    public static int pathCacheEntries() {
        try {
            // Falls back to 32768, the same as the declared default, when the config is not loaded
            // or reading fails.
            return SPEC.isLoaded() ? PATH_CACHE_ENTRIES.get() : 1 << 15;
        } catch (RuntimeException e) {
            return 1 << 15;
        }
    }
}
