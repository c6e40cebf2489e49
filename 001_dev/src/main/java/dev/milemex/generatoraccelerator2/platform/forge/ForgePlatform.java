/*
 * Answers the platform service's questions for Forge by reading Forge's mod lists, path registry
 * and environment flags. Mod queries use Forge's live ModList when it exists and otherwise the
 * list built during loading, so they still answer while ModList is unavailable. The class keeps no
 * state; each answer is read afresh from Forge on every call. The name table is opened only on an
 * SRG-named runtime, from this class's own class loader.
 */
package dev.milemex.generatoraccelerator2.platform.forge;

import dev.milemex.generatoraccelerator2.platform.Platform;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

/** Forge's answers ({@code ModList}, {@code FMLPaths}, {@code FMLEnvironment}). */
public final class ForgePlatform implements Platform.Service {

    // Reads the load-phase mod list.
    @Override public boolean isModLoaded(String modId) {
        LoadingModList list = LoadingModList.get();
        // A null load-phase list makes every id read as not loaded instead of failing.
        if (list == null) return false;
        // Ids are compared exactly, case included, and the first match returns.
        for (ModInfo info : list.getMods()) if (info.getModId().equals(modId)) return true;
        return false;
    }

    // Prefers the live ModList, falls back to the load-phase one.
    @Override public List<Platform.ModEntry> mods() {
        List<Platform.ModEntry> out = new ArrayList<>();
        ModList list = ModList.get();
        if (list != null) {
            for (IModInfo info : list.getMods())
                out.add(new Platform.ModEntry(info.getModId(), info.getVersion().toString()));
            // Returns at once so the load-phase entries are not appended as duplicates.
            return out;
        }
        LoadingModList loading = LoadingModList.get();
        if (loading != null)
            for (ModInfo info : loading.getMods())
                out.add(new Platform.ModEntry(info.getModId(), info.getVersion().toString()));
        // With neither list present the result is an empty mutable list, never null.
        return out;
    }

    // Matches the class's named module against each mod file's jar name; the file's first mod wins.
    @Override public String modIdOf(Class<?> type) {
        Module module = type.getModule();
        // A class in an unnamed module, such as one on the classpath, gets no name, so the method
        // returns null below.
        String moduleName = module != null && module.isNamed() ? module.getName() : null;
        ModList list = ModList.get();
        if (list == null || moduleName == null) return null;
        for (IModFileInfo info : list.getModFiles()) {
            // Files that declare no mods are skipped, so get(0) cannot fail.
            if (moduleName.equals(info.getFile().getSecureJar().name()) && !info.getMods().isEmpty())
                return info.getMods().get(0).getModId();
        }
        return null;
    }

    @Override public Path gameDir() { return FMLPaths.GAMEDIR.get(); }

    @Override public Path configDir() { return FMLPaths.CONFIGDIR.get(); }

    @Override public boolean isDevelopment() { return !FMLEnvironment.production; }

    @Override public String name() { return "forge"; }

    // Only an SRG-named runtime needs the table; any other naming returns null.
    @Override public InputStream openNameTable() {
        // The constant comes first, so a null naming value also returns null.
        if (!"srg".equals(FMLEnvironment.naming)) return null;
        InputStream in = ForgePlatform.class.getClassLoader()
                .getResourceAsStream("generatoraccelerator2/mappings.txt.gz");
        // On SRG naming the table is required, so a missing resource fails here rather than
        // returning null, which means no table is needed.
        if (in == null) throw new IllegalStateException("The jar has no generatoraccelerator2/mappings.txt.gz");
        return in;
    }
}
