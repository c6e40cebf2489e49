package dev.milemex.generatoraccelerator2.platform;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.ServiceLoader;

/**
 * The loader contact surface. The loader's implementation is found through
 * {@link ServiceLoader}.
 */
public final class Platform {
    private Platform() {
    }

    /** A loaded game mod, identified the way loaders identify it. */
    public record ModEntry(String id, String version) {
    }

    /**
     * The per loader contact surface. Everything else in the mod goes through it.
     */
    public interface Service {
        /** Whether a mod with this id is loaded. */
        boolean isModLoaded(String modId);

        /** Ids and versions of the loaded mods. */
        List<ModEntry> mods();

        /** The id of the mod that owns {@code type}. */
        String modIdOf(Class<?> type);

        /** The game directory. */
        Path gameDir();

        Path configDir();

        boolean isDevelopment();

        /** The loader's name; {@code "neoforge"} on NeoForge. */
        String name();

        /**
         * Opens the compressed Minecraft name table, or returns {@code null}
         * if there is none.
         */
        InputStream openNameTable();
    }

    /**
     * Resolved when the class initializes. A missing provider fails that initialization, so every
     * later use throws a LinkageError.
     */
    private static final Service SERVICE = load(Service.class);

    static <T> T load(Class<T> type) {
        // Looks in the interface's own class loader. When several providers exist, the first one
        // found is used.
        return ServiceLoader.load(type, type.getClassLoader())
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No " + type.getName()
                        + ": GA2's common code runs without its platform module"));
    }

    public static boolean isModLoaded(String modId) {
        return SERVICE.isModLoaded(modId);
    }

    public static List<ModEntry> mods() {
        return SERVICE.mods();
    }

    public static String modIdOf(Class<?> type) {
        return SERVICE.modIdOf(type);
    }

    public static Path gameDir() {
        return SERVICE.gameDir();
    }

    public static Path configDir() {
        return SERVICE.configDir();
    }

    public static boolean isDevelopment() {
        return SERVICE.isDevelopment();
    }

    public static String name() {
        return SERVICE.name();
    }

    /**
     * Package private, so only code in this package reaches the name table.
     */
    static InputStream openNameTable() {
        return SERVICE.openNameTable();
    }

    /**
     * True when the game is running on NeoForge; false also when the
     * platform can't be asked.
     */
    public static boolean isNeoForge() {
        // Catching Throwable also covers the LinkageError thrown when no platform service could be
        // loaded.
        try {
            return "neoforge".equals(name());
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * True when the game is running on Forge; false also when the
     * platform can't be asked.
     */
    public static boolean isForge() {
        try {
            return "forge".equals(name());
        } catch (Throwable e) {
            return false;
        }
    }
}
