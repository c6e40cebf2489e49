// Stand-in for NeoForge FML's FMLLoader: the current loader and its mod list, as the run declares it.
package net.neoforged.fml.loading;

import java.util.Arrays;

import net.neoforged.fml.loading.moddiscovery.ModInfo;

/**
 * The run declares the loaded mods with the system property {@code ga2.mods}, ids separated by
 * commas (default: none); each is listed with version "0".
 */
public final class FMLLoader {
    private static final FMLLoader CURRENT = new FMLLoader();

    private final LoadingModList loadingModList = new LoadingModList(
            Arrays.stream(System.getProperty("ga2.mods", "").split(","))
                    .map(String::trim).filter(id -> !id.isEmpty())
                    .map(id -> new ModInfo(id, "0")).toList());

    private FMLLoader() {
    }

    public static FMLLoader getCurrentOrNull() {
        // Never null here; NeoForge's may return null.
        return CURRENT;
    }

    public LoadingModList getLoadingModList() {
        return loadingModList;
    }
}
