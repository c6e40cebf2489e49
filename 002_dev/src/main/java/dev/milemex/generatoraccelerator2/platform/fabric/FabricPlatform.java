package dev.milemex.generatoraccelerator2.platform.fabric;

import dev.milemex.generatoraccelerator2.platform.Platform;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/**
 * Fabric implementation of {@link Platform}, answered by {@link FabricLoader}, which knows every
 * mod from the start.
 */
public final class FabricPlatform implements Platform.Service {
    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public List<Platform.ModEntry> mods() {
        // A new list on each call, with one entry per mod the loader reports, carrying its
        // friendly version string.
        List<Platform.ModEntry> entries = new ArrayList<>();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            entries.add(new Platform.ModEntry(mod.getMetadata().getId(),
                    mod.getMetadata().getVersion().getFriendlyString()));
        }
        return entries;
    }

    @Override
    public String modIdOf(Class<?> type) {
        // Class name to its path in a mod, e.g. a.b.C becomes a/b/C.class, looked up in each mod's
        // files; the first mod holding it is credited.
        String classFile = type.getName().replace('.', '/') + ".class";
        // The order of getAllMods decides which mod is credited when more than one holds the same
        // class file.
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            if (mod.findPath(classFile).isPresent()) {
                return mod.getMetadata().getId();
            }
        }
        // Null when no mod's files hold the class, so callers must handle a null id.
        return null;
    }

    @Override
    public Path gameDir() {
        return FabricLoader.getInstance().getGameDir();
    }

    @Override
    public Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public boolean isDevelopment() {
        return FabricLoader.getInstance().isDevelopmentEnvironment();
    }

    @Override
    public String name() {
        return "fabric";
    }

    @Override
    public InputStream openNameTable() {
        // Fabric for this game version runs Minecraft under its Mojang names, so there is nothing
        // to map.
        return null;
    }
}
