/*
 * Holds the Atmospheric mod id, its snow-and-freeze mixin class name, and the known-mixin entry
 * linking them to the snowAndFreeze compat key.
 */
package dev.milemex.generatoraccelerator2.compat.atmospheric;

import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/** Atmospheric - see {@code compat/KnownMixins}. */
public final class AtmosphericMixins {

    private AtmosphericMixins() {}

    public static final String MOD_ID = "atmospheric";

    /**
     * The same name is passed to CompatAdapters.register alongside the setup that reroutes snow
     * placement.
     */
    public static final String SNOW_AND_FREEZE =
            "com.teamabnormals.atmospheric.core.mixin.SnowAndFreezeFeatureMixin";

    /**
     * The entry names the mixin's shouldSnow method and gives a note on what still generates.
     */
    public static final List<KnownMixins.Entry> ENTRIES = List.of(
            new KnownMixins.Entry(MOD_ID, FeatureTargets.compatKey("snowAndFreeze"),
                    SNOW_AND_FREEZE, Set.of("shouldSnow"),
                    "Atmospheric's snowy barrel cacti still generate. GA2's snow and ice step places them."));
}
