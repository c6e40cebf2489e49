/*
 * Lists, as a fixed pair of entries, where Tectonic's biome mixin meets GA2's work: once under the
 * GPU surface key and once under the climate feature key. Each entry names the mixin's
 * adjustSnowStart member and a message about what still applies.
 */
package dev.milemex.generatoraccelerator2.compat.tectonic;

import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/**
 * Tectonic's mixins that GA2 knows about, and what still applies when GA2 handles them.
 */
public final class TectonicMixins {
    public static final String MOD_ID = "tectonic";

    /**
     * The same mixin name is what TectonicSnow registers under both keys, so the entries and those
     * registrations must agree on it.
     */
    public static final String BIOME = "dev.worldgen.tectonic.mixin.BiomeMixin";

    private TectonicMixins() {}

    public static final List<KnownMixins.Entry> ENTRIES = List.of(
            new KnownMixins.Entry(MOD_ID, "gpu.surface", BIOME, Set.of("adjustSnowStart"),
                "Tectonic's raised snow line still applies. GA2's GPU surface uses the "
                    + "same offset."),
            new KnownMixins.Entry(MOD_ID, FeatureTargets.compatKey("climate"), BIOME,
                Set.of("adjustSnowStart"),
                "Tectonic's raised snow line still applies. GA2 only skips the freeze and "
                    + "snow checks of biomes too warm for them even at vanilla's lower snow line."));
}
