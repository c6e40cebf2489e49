package dev.milemex.generatoraccelerator2.config;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.platform.Platform;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;

/**
 * Loads, saves and live-reloads {@link ConfigSpec}s.
 *
 * <ul>
 *   <li><b>Load</b> at {@link #register}: values that are missing, of the wrong type or out of range fall back
 *       to the default <i>individually</i>, so one bad value doesn't reset the file. The file is rewritten when
 *       it was missing or any value had to be corrected. Listeners registered via {@link #onLoad} fire here.</li>
 *   <li><b>Watch</b> the directory; when a registered file's content changes (and isn't the content we last
 *       wrote or read), it is re-read in place and the {@link #onReload} listeners fire.</li>
 * </ul>
 */
public final class ConfigManager {

    private ConfigManager() {
    }

    private static final Logger LOGGER = Ga2Log.get("Config");

    private record Registered(ConfigSpec spec, Path file) {}

    /** Registered files, by absolute path. Concurrent, since the watcher thread reads it while later
     * register-calls may still add files. */
    private static final Map<Path, Registered> FILES = new ConcurrentHashMap<>();
    /** Last content we read or wrote per file; lets the watcher ignore our own writes and unchanged content. */
    private static final Map<Path, String> LAST_WRITTEN = new ConcurrentHashMap<>();
    private static final List<Runnable> LOAD_LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<Runnable> RELOAD_LISTENERS = new CopyOnWriteArrayList<>();

    private static volatile WatchService watcher;

    // region registration

    /** Loads the config at {@code configName} (relative to the config directory) and keeps it in sync with
     * external file changes. Call once per spec. */
    public static synchronized void register(ConfigSpec spec, String configName) {
        // Absolute and normalized so this key matches the paths the watcher thread builds from its
        // events.
        final Path file = Platform.configDir().resolve(configName).toAbsolutePath().normalize();
        // Put in the map before loading, so a watcher event arriving during load already finds the
        // entry.
        FILES.put(file, new Registered(spec, file));
        if (!Files.exists(file)) {
            // Modpack defaults folder: pre-provides the file, one-shot at creation only.
            Path preset = Platform.gameDir().resolve("defaultconfigs").resolve(configName);
            // The preset is copied only when the file is missing, so later user edits are never
            // overwritten by it.
            if (Files.exists(preset)) {
                try {
                    Files.createDirectories(file.getParent());
                    Files.copy(preset, file);
                    LOGGER.info("copied modpack default {} -> {}", preset, file);
                } catch (IOException e) {
                    // A failed copy is not fatal: load then sees no file and writes the defaults.
                    LOGGER.warn("copy of modpack default {} failed", preset, e);
                }
            }
        }
        load(spec, file);
        spec.setLoaded();
        // Listeners run only after values are set and the spec is marked loaded, so they read the
        // file's values and not the defaults.
        LOAD_LISTENERS.forEach(ConfigManager::runListener);
        // Watching starts after the first load, so the rewrite made during load happens before the
        // directory is watched.
        watch(file.getParent());
    }

    /** Fires after each {@link #register} has loaded its file. */
    public static void onLoad(Runnable listener) {
        LOAD_LISTENERS.add(listener);
    }

    /** Fires after a file change has been re-read into the values. */
    public static void onReload(Runnable listener) {
        RELOAD_LISTENERS.add(listener);
    }

    /**
     * A throwing listener is logged and skipped, so the remaining listeners still run.
     */
    private static void runListener(Runnable listener) {
        try {
            listener.run();
        } catch (RuntimeException e) {
            LOGGER.error("listener failed", e);
        }
    }

    // endregion

    // region load / save

    /**
     * (Re)loads the spec's values from disk. Unreadable files and invalid values fall back to defaults; the file
     * is rewritten from the spec when it was missing or any value had to be corrected.
     */
    private static void load(ConfigSpec spec, Path file) {
        Map<List<String>, Object> parsed = Map.of();
        final boolean exists = Files.exists(file);
        if (exists) {
            try {
                // A parse failure leaves parsed as the empty map, so every value falls back to its
                // default and the file is rewritten.
                parsed = Toml.parse(Files.readAllLines(file, StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                // Parse failure: keep going with defaults and rewrite the file from the spec below.
                LOGGER.warn("{}: read failed -> defaults", file, e);
            }
        }
        // A missing file is always written, even when every value is its default.
        boolean corrected = !exists;
        for (ConfigSpec.ConfigValue<?> value : spec.values()) {
            // Uses a non-short-circuit OR so apply runs for every value even once a correction has
            // been found.
            corrected |= apply(value, parsed.get(value.getPath()), file);
        }
        if (corrected) {
            save(spec, file);
        }
    }

    /** Accepts the parsed value or resets to the default. Returns whether the default was used, i.e. whether
     * the file needs rewriting. */
    private static <T> boolean apply(ConfigSpec.ConfigValue<T> value, Object parsed, Path file) {
        // A missing key is treated like an invalid one: both reset to the default, but only an
        // invalid value is logged.
        T accepted = parsed == null ? null : value.accept(parsed);
        if (accepted == null) {
            if (parsed != null) {
                LOGGER.warn("invalid value {} for {} in {} -> default {}",
                        parsed, String.join(".", value.getPath()), file, value.getDefault());
            }
            value.set(value.getDefault());
            return true;
        }
        value.set(accepted);
        return false;
    }

    /** Atomic save (temp file + rename); the bookkeeping makes the watcher ignore the write. */
    private static void save(ConfigSpec spec, Path file) {
        final List<String> lines = Toml.write(spec);
        final String text = String.join(System.lineSeparator(), lines);
        try {
            Files.createDirectories(file.getParent());
            // The temp file sits in the same directory so the atomic move stays on one filesystem.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, text, StandardCharsets.UTF_8);
            LAST_WRITTEN.put(file, text); // before the move fires the watcher — this content is expected
            // ATOMIC_MOVE means the watcher never reads a half-written file; on filesystems
            // without atomic moves this throws and only a warning is logged.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            LOGGER.warn("{}: write failed", file, e);
        }
    }

    // endregion

    // region watching

    private static synchronized void watch(Path dir) {
        try {
            if (watcher == null) {
                // One watch service and one daemon thread serve every registered directory; the
                // daemon flag keeps it from blocking JVM exit.
                watcher = dir.getFileSystem().newWatchService();
                Thread thread = new Thread(ConfigManager::watchLoop, "GeneratorAccelerator2 config watcher");
                thread.setDaemon(true);
                thread.start();
            }
            // CREATE is watched as well as MODIFY because a file replaced by a rename shows up as
            // a create event.
            dir.register(watcher, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE);
        } catch (IOException | UnsupportedOperationException e) {
            // Read-only directories or exotic filesystems: skip the live reload rather than the whole config.
            LOGGER.warn("{}: file watch unavailable", dir, e);
        }
    }

    private static void watchLoop() {
        try {
            for (;;) {
                // Blocks until an event arrives; closing the service or interrupting the thread
                // ends the loop through the catch below.
                WatchKey key = watcher.take();
                Path dir = (Path) key.watchable();
                for (WatchEvent<?> event : key.pollEvents()) {
                    if (event.context() instanceof Path name) {
                        reloadIfChanged(dir.resolve(name).toAbsolutePath().normalize());
                    }
                }
                // Without reset the key stops delivering events for this directory.
                key.reset();
            }
        } catch (InterruptedException | ClosedWatchServiceException e) {
            // Restores the interrupt flag before the thread exits.
            Thread.currentThread().interrupt();
        }
    }

    /** Re-reads a registered file on an external change; ignores unknown files and content identical to what
     * we last wrote or read, so repeated events for the same content collapse into one reload. */
    private static void reloadIfChanged(Path file) {
        Registered reg = FILES.get(file);
        if (reg == null) {
            return;
        }
        final String text;
        try {
            text = Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return; // vanished or locked: the next event retries
        }
        if (text.isEmpty()) {
            return; // truncated by a writer that saves in place: its write brings the next event
        }
        // Comparing against the last content read or written filters out our own saves and
        // duplicate events for the same text.
        if (Objects.equals(text, LAST_WRITTEN.get(file))) {
            return;
        }
        // Same lock as register, so a reload never runs at the same time as a registration.
        synchronized (ConfigManager.class) {
            LOGGER.info("reloading {}", file);
            // Remember this content so further events for it are ignored.
            LAST_WRITTEN.put(file, text);
            load(reg.spec(), file);
        }
        // Runs outside the lock so listeners cannot block registration or other reloads.
        RELOAD_LISTENERS.forEach(ConfigManager::runListener);
    }

    // endregion
}
