package dev.milemex.generatoraccelerator2;

import dev.milemex.generatoraccelerator2.platform.Platform;

import java.nio.file.Path;

/**
 * This mod's config files live under a per-mod subfolder (config/generatoraccelerator2/); older
 * versions used flat config/fastestnoisereworked-*.toml files. This class names the files and moves
 * old ones into the new layout.
 */
public final class ConfigFiles {

    /** The folder every file lives in - under the loader config directory. */
    public static final String FOLDER = "generatoraccelerator2";

    private ConfigFiles() {}

    /** Every part that the migration looks for. */
    static final String[] PARTS = {
        "common", "features", "scheduling", "surface", "carvers", "biomes", "compat",
        "storage", "light", "join", "parallel-light", "gpu"
    };

    /** The path, relative to the config directory, for one part - what {@code ConfigManager.register} takes. */
    public static String name(String part) {
        // Always a forward slash, whatever the OS, e.g. "gpu" gives
        // "generatoraccelerator2/gpu.toml".
        return FOLDER + "/" + part + ".toml";
    }

    /** The game directory, or the working directory if the platform cannot tell. */
    private static Path gameDir() {
        try {
            return Platform.gameDir();
        } catch (Throwable t) {
            // An empty path resolves against the working directory, so defaultconfigs/ is then
            // looked up there.
            return Path.of("");
        }
    }

    private static java.nio.file.Path configDir() {
        try {
            return dev.milemex.generatoraccelerator2.platform.Platform.configDir();
        } catch (Throwable t) {
            // Falls back to a relative "config" folder when the platform cannot report its config
            // directory.
            return java.nio.file.Path.of("config");
        }
    }

    /** A part's file under the OLD flat layout: &lt;dir&gt;/fastestnoisereworked-&lt;part&gt;.toml. */
    private static java.nio.file.Path oldName(java.nio.file.Path dir, String part) {
        return dir.resolve("fastestnoisereworked-" + part + ".toml");
    }

    /**
     * The file a part is read from: the new file if it exists, then a not-yet-migrated old file, then an
     * old file in defaultconfigs/ when defaultconfigs/ has no new one; otherwise the new file's path.
     */
    public static java.nio.file.Path existing(String part) {
        java.nio.file.Path dir = configDir();
        // The new-layout file is checked first so that, once migrated, an old file never takes
        // precedence.
        java.nio.file.Path now = dir.resolve(FOLDER).resolve(part + ".toml");
        if (java.nio.file.Files.exists(now)) return now;
        java.nio.file.Path old = oldName(dir, part);
        if (java.nio.file.Files.exists(old)) return old;
        // A defaultconfigs/ old file counts only when defaultconfigs/ has no new-layout file for
        // the same part, matching the rule in migrate.
        java.nio.file.Path oldDefault = oldName(gameDir().resolve("defaultconfigs"), part);
        return java.nio.file.Files.exists(oldDefault)
                && !java.nio.file.Files.exists(gameDir().resolve("defaultconfigs").resolve(FOLDER).resolve(part + ".toml"))
                ? oldDefault : now;
    }

    /**
     * Moves any OLD flat config/fastestnoisereworked-*.toml into config/generatoraccelerator2/. A part
     * is handled only when the new file does not already exist, so tuned settings are never overwritten.
     * Without an old file in config/, an old file in defaultconfigs/ is copied instead, unless
     * defaultconfigs/generatoraccelerator2/ already has that part.
     *
     * <p>The old file is MOVED, not copied, so it can never go stale and then win over the new one on a later
     * launch.
     */
    static void migrate(org.slf4j.Logger log) {
        java.nio.file.Path dir = configDir();
        java.nio.file.Path folder = dir.resolve(FOLDER);
        java.nio.file.Path defaults = gameDir().resolve("defaultconfigs");
        for (String part : PARTS) {
            java.nio.file.Path now = folder.resolve(part + ".toml");
            // An existing new file is left alone, so tuned settings are never replaced by an old
            // file.
            if (java.nio.file.Files.exists(now)) continue;
            java.nio.file.Path old = oldName(dir, part);
            try {
                if (java.nio.file.Files.exists(old)) {
                    // The subfolder may not exist yet on first launch; move and copy fail without
                    // it.
                    java.nio.file.Files.createDirectories(folder);
                    // Move, not copy: a leftover old file would later be picked up by existing()
                    // if the new one were removed.
                    java.nio.file.Files.move(old, now);
                    log.info("moved config/{} -> config/{}", old.getFileName(), name(part));
                } else if (java.nio.file.Files.exists(oldName(defaults, part))
                        && !java.nio.file.Files.exists(defaults.resolve(FOLDER).resolve(part + ".toml"))) {
                    java.nio.file.Files.createDirectories(folder);
                    // Copied rather than moved, because defaultconfigs/ is a shared template that
                    // must stay in place.
                    java.nio.file.Files.copy(oldName(defaults, part), now);
                    log.info("config/{} created from defaultconfigs/{}", name(part), oldName(defaults, part).getFileName());
                }
            } catch (java.io.IOException e) {
                // A failure is per part: the loop continues and that part falls back to default
                // values.
                log.warn("move {} -> config/{} failed -> defaults", old.getFileName(), FOLDER, e);
            }
        }
    }
}
