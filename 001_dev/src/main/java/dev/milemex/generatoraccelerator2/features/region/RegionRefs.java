package dev.milemex.generatoraccelerator2.features.region;

import dev.milemex.generatoraccelerator2.surface.BiomeZoom;

/**
 * Releases the calling thread's section cursor and biome zoom references once it is done with a region.
 */
public final class RegionRefs {
    private RegionRefs() {}

    /**
     * Both releases act on the calling thread only, so call this on the thread that used the
     * region.
     */
    public static void release() {
        SectionCursor.releaseMine();
        BiomeZoom.releaseThread();
    }
}
