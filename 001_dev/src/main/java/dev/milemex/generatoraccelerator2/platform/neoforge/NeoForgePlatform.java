/*
 * Answers platform queries on NeoForge: whether a mod is present, the list of mods with their
 * versions, which mod's file holds a given class, the game and config directories, and whether
 * this is a development run. isModLoaded reads only the loader's loading mod list. mods() and
 * modIdOf ask ModList first, and mods() falls back to the loading list when ModList is absent. No
 * state is kept between calls; each call asks the loader again.
 */
package dev.milemex.generatoraccelerator2.platform.neoforge;

import dev.milemex.generatoraccelerator2.platform.Platform;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

/**
 * NeoForge implementation of {@link Platform}.
 * Mod presence is read from {@link FMLLoader}'s {@link FMLLoader#getCurrentOrNull() current}
 * {@link LoadingModList}, which is available before {@code ModList} is populated.
 */
public final class NeoForgePlatform implements Platform.Service {
    @Override
    public boolean isModLoaded(final String modId) {
        // Returns false when no loader is current instead of failing. Otherwise it scans the list
        // and matches ids exactly, with case counted.
        final LoadingModList loading = loadingMods();
        if (loading == null) {
            return false;
        }
        for (final ModInfo info : loading.getMods()) {
            if (info.getModId().equals(modId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<Platform.ModEntry> mods() {
        final List<Platform.ModEntry> entries = new ArrayList<>();
        // ModList is used once it exists; until then the loading list is used. If neither is
        // present the result is an empty list, never null.
        final ModList modList = ModList.get();
        if (modList != null) {
            for (final IModInfo info : modList.getMods()) {
                entries.add(new Platform.ModEntry(info.getModId(), info.getVersion().toString()));
            }
            return entries;
        }
        final LoadingModList loading = loadingMods();
        if (loading != null) {
            for (final ModInfo info : loading.getMods()) {
                entries.add(new Platform.ModEntry(info.getModId(), info.getVersion().toString()));
            }
        }
        return entries;
    }

    @Override
    public String modIdOf(final Class<?> type) {
        final ModList modList = ModList.get();
        if (modList == null) {
            return null;
        }
        // The binary class name becomes a path inside the mod file: a.b.C gives a/b/C.class, and a
        // nested a.b.C$D gives a/b/C$D.class.
        final String classFile = type.getName().replace('.', '/') + ".class";
        for (final IModFileInfo file : modList.getModFiles()) {
            // Files that declare no mods are skipped. When a file declares several mods, the first
            // one listed is returned. The result is null before ModList exists or when no mod file
            // contains the class.
            if (!file.getMods().isEmpty() && file.getFile().getContents().containsFile(classFile)) {
                return file.getMods().get(0).getModId();
            }
        }
        return null;
    }

    @Override
    public Path gameDir() {
        return FMLPaths.GAMEDIR.get();
    }

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public boolean isDevelopment() {
        // Development is reported as the inverse of the production flag.
        return !FMLEnvironment.isProduction();
    }

    @Override
    public String name() {
        return "neoforge";
    }

    @Override
    public InputStream openNameTable() {
        return null;
    }

    /**
     * The {@link LoadingModList} of the current loader, or {@code null} when no loader is available.
     */
    private static LoadingModList loadingMods() {
        // The loader can be absent, so the null is passed through for callers to check.
        final FMLLoader loader = FMLLoader.getCurrentOrNull();
        return loader != null ? loader.getLoadingModList() : null;
    }
}
