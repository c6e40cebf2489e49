package dev.milemex.generatoraccelerator2.parallellight;

import dev.milemex.generatoraccelerator2.config.ConfigSpec;

/**
 * Settings of parallel light propagation, in the {@code parallelLight} section.
 *
 * <p>The getters below answer built-in defaults before {@link #SPEC} is loaded or when reading a value fails, and its
 * live values otherwise.
 */
public final class ParallelLightConfig {

    public static final ConfigSpec SPEC;

    public static final ConfigSpec.BooleanValue ENABLED;

    public static final ConfigSpec.IntValue THREADS;

    public static final ConfigSpec.IntValue MIN_ENTRIES;

    public static final ConfigSpec.DoubleValue MIN_BUSY;

    static {
        final ConfigSpec.Builder builder = new ConfigSpec.Builder();

        builder.push("parallelLight");

        ENABLED = builder
            .comment(
                "Spread a dimension's light propagation over several threads instead of its one light thread. The light thread",
                "still runs every light task in vanilla's order; only the flood fill of a large batch (new chunks' light, big block",
                "changes) is split, by section, between it and the helper threads. Light comes out identical to vanilla's.")
            .define("enabled", true);

        THREADS = builder
            .comment(
                "Helper threads shared by all dimensions (the light thread itself always takes part). 0 = automatic: a quarter",
                "of the processor threads, at most 4, and none on a machine with four processor threads or fewer.")
            .defineInRange("threads", 0, 0, 64);

        MIN_ENTRIES = builder
            .comment(
                "Smallest batch, in queued light changes, worth splitting; smaller batches run on the light thread alone.")
            .defineInRange("minEntries", 512, 1, Integer.MAX_VALUE);

        MIN_BUSY = builder
            .comment(
                "Split batches only while the dimension's light thread is busy at least this share of the time (measured over",
                "half a second). Below it the light thread keeps up on its own, and helpers would only take processor time from world",
                "generation. 0 = always split large batches."
            ).defineInRange("splitWhenBusy", 0.90D, 0.0D, 1.0D);

        builder.pop();

        SPEC = builder.build();
    }

    private ParallelLightConfig() {
    }

    /** Whether parallel light propagation is on. Before the spec is loaded, it is. */
    public static boolean enabled() {
        try {
            // An unloaded spec answers true, so parallel light is on from start-up until the
            // config is read.
            return !SPEC.isLoaded() || ENABLED.get();
        } catch (final RuntimeException e) {
            return true;
        }
    }

    /** Helper threads in the shared pool: the configured count, else the automatic one. */
    public static int threads() {
        int configured;

        try {
            // A failed or unloaded read counts as 0, which picks the automatic count.
            configured = SPEC.isLoaded() ? THREADS.get() : 0;
        } catch (final RuntimeException e) {
            configured = 0;
        }

        if (configured > 0) {
            return configured;
        }

        // None on four processor threads or fewer, else a quarter of them, between 1 and 4.
        final int processors = Runtime.getRuntime().availableProcessors();

        // Examples: 4 processor threads give 0 helpers, 8 give 2, 12 give 3, and 32 give 4
        // (capped); 5 to 7 give 1 because of the floor of 1.
        return processors <= 4 ? 0 : Math.max(1, Math.min(4, processors / 4));
    }

    /** Smallest batch worth splitting, in queued entries. */
    public static int minEntries() {
        try {
            // 512 matches the default in defineInRange; keep the two the same.
            return SPEC.isLoaded() ? MIN_ENTRIES.get() : 512;
        } catch (final RuntimeException e) {
            return 512;
        }
    }

    /** How busy the light thread must be for batches to be split (0 = always). */
    public static double minBusy() {
        try {
            // 0.90 matches the splitWhenBusy default; keep the two the same.
            return SPEC.isLoaded() ? MIN_BUSY.get() : 0.90D;
        } catch (final RuntimeException e) {
            return 0.90D;
        }
    }
}
