package dev.milemex.generatoraccelerator2.features.modded;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static fields registered as holding concurrent containers, keyed as {@code owner.name}.
 */
public final class ConcurrentStatics {
    private ConcurrentStatics() {}

    private static final Set<String> MADE = ConcurrentHashMap.newKeySet();

    /**
     * The key is the internal owner name (with slashes), a dot and the field name, as isMade joins
     * them.
     */
    public static void made(String field) { MADE.add(field); }

    static boolean isMade(String owner, String name) {
        return MADE.contains(owner + "." + name);
    }
}
