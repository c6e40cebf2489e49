package dev.milemex.generatoraccelerator2.compat;

import dev.milemex.generatoraccelerator2.config.ConfigSpec;

/**
 * Compat settings.
 */
public final class CompatConfig {

    public static final ConfigSpec SPEC;

    /**
     * Take over other mods' world generation tweaks (C2ME, ModernFix) with GA2's own versions.
     */
    public static final ConfigSpec.BooleanValue TAKE_OVER;
    /**
     * How loud vanilla's warnings about other mods' features and structures are.
     */
    public static final ConfigSpec.ConfigValue<String> WORLDGEN_WARNINGS;

    static {
        ConfigSpec.Builder b = new ConfigSpec.Builder();
        // Read at startup only, so changing takeOver needs a restart.
        TAKE_OVER = b.comment("Let GA2 replace the world generation tweaks of other performance mods (C2ME, ModernFix, ...) with its own",
                "exact versions. With C2ME, GA2 also handles chunk saving and loading. Everything else in those mods keeps working.",
                "Set to false to keep their tweaks. GA2 then turns off its own speedup wherever the two overlap. Requires a restart.")
                .define("takeOver", true);
        WORLDGEN_WARNINGS = b.comment("Vanilla's warnings about other mods' features and structures: writes into far chunks, POI data mismatches and",
                "missing block entities. They are not errors, and the world generates fine. A broken feature can log thousands of",
                "them a minute, and every line slows generation down. Real errors and crashes are always logged.",
                "hidden: kept out of the log. The first one of each feature goes to debug.log, and crash reports list how many there were.",
                "once: the first one of each feature is logged. Repeats are counted and summed up once a minute.",
                "all: every one is logged, as vanilla does.")
                .define("worldgenWarnings", "hidden");
        SPEC = b.build();
    }

    private CompatConfig() {
    }

    /**
     * Read straight off the spec. Defaults to hiding the warnings when the spec is not loaded yet
     * or cannot be read.
     */
    public static String worldgenWarnings() {
        // Reading a value before the config file is loaded can throw, so both the unloaded case
        // and any runtime failure fall back to "hidden".
        try {
            return SPEC.isLoaded() ? WORLDGEN_WARNINGS.get() : "hidden";
        } catch (RuntimeException notReadable) {
            return "hidden";
        }
    }
}
