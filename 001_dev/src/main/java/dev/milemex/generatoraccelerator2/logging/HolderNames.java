package dev.milemex.generatoraccelerator2.logging;

import net.minecraft.core.Holder;

/** Resolves a registry holder to its key's location string, or "[unregistered]" if it has no key. */
public final class HolderNames {
    private HolderNames() {}

    /**
     * Returns the registry key's location string, or "[unregistered]" when the holder carries no
     * key; never returns null.
     */
    public static String name(Holder<?> holder) {
        return holder.unwrapKey().map(key -> key.identifier().toString()).orElse("[unregistered]");
    }
}
