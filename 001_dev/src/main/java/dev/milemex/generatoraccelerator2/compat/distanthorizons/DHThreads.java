package dev.milemex.generatoraccelerator2.compat.distanthorizons;

import dev.milemex.generatoraccelerator2.dfc.Compat;

/**
 * Identifies Distant Horizons' worker threads.
 */
public final class DHThreads {

    public static final String MOD_ID = "distanthorizons";

    private DHThreads() {}

    // Distant Horizons' worker threads carry a "DH-"-prefixed name.
    private static final boolean LOADED = Compat.isLoaded(MOD_ID);

    /** Is the current thread one of Distant Horizons' own workers? */
    public static boolean onDhThread() {
        // LOADED is fixed when the class loads, so when the mod is absent this is false without
        // reading the thread name.
        return LOADED && Thread.currentThread().getName().startsWith("DH-");
    }
}
