// Stand-in for Forge FML's LoadingModList: the mods found while loading, as the run declares them.
package net.minecraftforge.fml.loading;

import java.util.Arrays;
import java.util.List;

import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

/**
 * The run declares the loaded mods with the system property {@code ga2.mods}, ids separated by
 * commas (default: none); each is listed with version "0".
 */
public final class LoadingModList {
    private static final LoadingModList INSTANCE = new LoadingModList(
            Arrays.stream(System.getProperty("ga2.mods", "").split(","))
                    .map(String::trim).filter(id -> !id.isEmpty())
                    .map(id -> new ModInfo(id, "0")).toList());

    private final List<ModInfo> mods;

    private LoadingModList(List<ModInfo> mods) {
        this.mods = mods;
    }

    public static LoadingModList get() {
        return INSTANCE;
    }

    public List<ModInfo> getMods() {
        return mods;
    }
}
