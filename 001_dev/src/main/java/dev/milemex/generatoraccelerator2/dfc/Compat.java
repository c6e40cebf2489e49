package dev.milemex.generatoraccelerator2.dfc;

import dev.milemex.generatoraccelerator2.platform.Platform;

import java.util.Locale;
import java.util.Set;

/**
 * Finds loaded mods whose patches conflict with particular compiler mixins.
 */
public final class Compat {
    private Compat() {}

    private static final Set<String> NOISE_CHUNK_PATCHERS = Set.of("c2me");
    private static final Set<String> CLIMATE_PATCHERS = Set.of("c2me");

    public static boolean isLoaded(String modId) {
        try {
            // Any failure while asking the platform counts as "not loaded", so a broken lookup can
            // never block a mixin.
            return Platform.isModLoaded(modId);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String firstLoaded(Set<String> ids) {
        for (String id : ids) {
            if (isLoaded(id)) return id;
        }
        return null;
    }

    /** For a compiler mixin, the mod id that makes it unsafe, or null if it is allowed. */
    public static String conflictFor(String mixinClassName) {
        // The JVM property overrides every conflict and allows all compiler mixins even when a
        // patching mod is present.
        if (Boolean.getBoolean("generatoraccelerator2.dfc.forceCompat")) return null;
        // Only the simple class name is matched, lowercased with the root locale so the test does
        // not depend on the default locale.
        String simple = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1)
                .toLowerCase(Locale.ROOT);
        // Name checks run in order, so a name holding both "noisechunk" and "climatesampler" is
        // judged by the noise chunk set.
        if (simple.contains("noisechunk") || simple.contains("flatcache")) {
            return firstLoaded(NOISE_CHUNK_PATCHERS);
        }
        if (simple.contains("climatesampler")) {
            return firstLoaded(CLIMATE_PATCHERS);
        }
        return null;
    }
}
