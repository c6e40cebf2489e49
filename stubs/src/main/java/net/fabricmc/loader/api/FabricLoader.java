// Stand-in for Fabric Loader's FabricLoader: the game and config directories and the loaded mods, as the run names them.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * The run names the game directory with the system property {@code ga2.gameDir} (default: the
 * working directory) and the loaded mods with {@code ga2.mods}, ids separated by commas (default:
 * none); each is listed with version "0" and no files. The stand-in game is not a development
 * environment.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final List<ModContainer> mods = Arrays.stream(System.getProperty("ga2.mods", "").split(","))
            .map(String::trim).filter(id -> !id.isEmpty())
            .<ModContainer>map(id -> new DeclaredMod(new DeclaredMetadata(id, () -> "0"))).toList();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isModLoaded(String id) {
        return mods.stream().anyMatch(mod -> mod.getMetadata().getId().equals(id));
    }

    public Collection<ModContainer> getAllMods() {
        return mods;
    }

    public Path getGameDir() {
        return Path.of(System.getProperty("ga2.gameDir", "")).toAbsolutePath();
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    public boolean isDevelopmentEnvironment() {
        return false;
    }

    private record DeclaredMetadata(String getId, Version getVersion) implements ModMetadata {
    }

    private record DeclaredMod(ModMetadata getMetadata) implements ModContainer {
        @Override
        public Optional<Path> findPath(String file) {
            return Optional.empty();
        }
    }
}
