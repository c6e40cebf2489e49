// Stand-in for Forge FML's ModList: the loaded mods, here the ones the loading list holds; the run declares no mod files.
package net.minecraftforge.fml;

import java.util.List;

import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

public final class ModList {
    private static final ModList INSTANCE = new ModList(List.copyOf(LoadingModList.get().getMods()), List.of());

    private final List<IModInfo> mods;
    private final List<IModFileInfo> modFiles;

    private ModList(List<IModInfo> mods, List<IModFileInfo> modFiles) {
        this.mods = mods;
        this.modFiles = modFiles;
    }

    public static ModList get() {
        return INSTANCE;
    }

    public List<IModInfo> getMods() {
        return mods;
    }

    public List<IModFileInfo> getModFiles() {
        return modFiles;
    }
}
