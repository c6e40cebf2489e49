// Stand-in for Forge FML's ModLoader: collects the warnings mods raise.
package net.minecraftforge.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps added warnings in memory; getWarnings returns an unmodifiable snapshot.
 */
public final class ModLoader {
    private static final ModLoader INSTANCE = new ModLoader();

    private final List<ModLoadingWarning> warnings = new CopyOnWriteArrayList<>();

    private ModLoader() {
    }

    public static ModLoader get() {
        return INSTANCE;
    }

    public void addWarning(ModLoadingWarning warning) {
        warnings.add(warning);
    }

    public List<ModLoadingWarning> getWarnings() {
        return List.copyOf(warnings);
    }
}
