/*
 * Records two entries for Ecliptic Seasons' surface mixin, one for GA2's CPU surface step and one
 * for its GPU surface path. Both point at the same mixin class and the same three handler names.
 * Each entry carries a line of text saying how the mod's behaviour is kept.
 */
package dev.milemex.generatoraccelerator2.compat.eclipticseasons;

import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/**
 * Known mixin entries for Ecliptic Seasons' surface mixin.
 */
public final class EclipticSeasonsMixins {

    public static final String MOD_ID = "eclipticseasons";

    public static final String SURFACE =
            "com.teamtea.eclipticseasons.mixin.common.worldgen.MixinSurfaceSystem";

    /**
     * These three handler names are the same strings that EclipticSeasonsSurface looks up and that
     * the entries below list, so renaming one means changing it in every place.
     */
    static final String INIT = "eclipticseasons$buildSurface_cacheBiome_init";

    static final String COLUMN = "eclipticseasons$buildSurface_cacheBiome";

    static final String END = "eclipticseasons$buildSurface_cacheBiome_end";

    private EclipticSeasonsMixins() {}

    /**
     * Both sets hold the same three names, so each hook covers the whole init, per-column and end
     * sequence of the mixin.
     */
    public static final List<KnownMixins.Entry> ENTRIES = List.of(
            new KnownMixins.Entry(MOD_ID, "surface.buildSurface", SURFACE,
                    Set.of("eclipticseasons$buildSurface_cacheBiome_init",
                            "eclipticseasons$buildSurface_cacheBiome",
                            "eclipticseasons$buildSurface_cacheBiome_end"),
                    "Ecliptic Seasons' biome map of each chunk is still recorded. GA2 runs its code inside its own "
                            + "faster surface step."),
            new KnownMixins.Entry(MOD_ID, "gpu.surface", SURFACE,
                    Set.of("eclipticseasons$buildSurface_cacheBiome_init",
                            "eclipticseasons$buildSurface_cacheBiome",
                            "eclipticseasons$buildSurface_cacheBiome_end"),
                    "Ecliptic Seasons' biome map of each chunk is still recorded. GA2 records it on the CPU before "
                            + "the GPU's surface is written."));
}
