package dev.milemex.generatoraccelerator2.structure;

import net.minecraft.class_2350;
import net.minecraft.class_4990;

/**
 * Shared lock objects for particular structure types, and a warm-up of
 * per-direction lookups.
 */
public final class StructureLocks {
    private StructureLocks() {}

    public static final Object STRONGHOLD = new Object();
    public static final Object NETHER_FORTRESS = new Object();
    public static final Object END_CITY = new Object();

    /** Runs every group's lookup for every direction once, ahead of use. */
    public static void prewarm() {
        for (final class_4990 group : class_4990.values()) {
            for (final class_2350 direction : class_2350.values()) {
                // The results are discarded; the calls are made only for whatever the lookups
                // build on first use.
                group.method_26388(direction);
            }
        }
    }
}
