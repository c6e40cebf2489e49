package dev.milemex.generatoraccelerator2.structure;

import net.minecraft.core.Direction;
import com.mojang.math.OctahedralGroup;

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
        for (final OctahedralGroup group : OctahedralGroup.values()) {
            for (final Direction direction : Direction.values()) {
                // The results are discarded; the calls are made only for whatever the lookups
                // build on first use.
                group.rotate(direction);
            }
        }
    }
}
