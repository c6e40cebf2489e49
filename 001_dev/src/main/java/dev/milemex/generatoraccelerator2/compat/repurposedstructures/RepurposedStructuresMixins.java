package dev.milemex.generatoraccelerator2.compat.repurposedstructures;

import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/**
 * The mixins Repurposed Structures adds on top of other mods and the vanilla
 * classes GA2 replaces. Only notable behaviour goes here, never the mechanism
 * of the change.
 */
public final class RepurposedStructuresMixins {

    private RepurposedStructuresMixins() {}

    public static final String MOD_ID = "repurposed_structures";

    public static final String SNOW =
            "com.telepathicgrunt.repurposedstructures.mixins.features.SmarterSnowPlacingInStructuresMixin";

    /**
     * Keyed the same as the adapter in RepurposedStructuresFeatures; the set names the merged
     * handler without its leading dollar sign.
     */
    public static final List<KnownMixins.Entry> ENTRIES = List.of(
            new KnownMixins.Entry(MOD_ID, FeatureTargets.compatKey("snowAndFreeze"), SNOW,
                    Set.of("repurposedstructures_smarterSnowPlacingInStructures"),
                    "Repurposed Structures' snow rule in structures still applies. GA2's "
                            + "snow and ice step follows it."));
}
