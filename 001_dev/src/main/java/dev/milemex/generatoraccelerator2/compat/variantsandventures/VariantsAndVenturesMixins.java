/*
 * Records Variants & Ventures' dungeon mixin as a known change under the monsterRoom compat key,
 * with the handler it merges and a user-facing note. DUNGEON is also the mixin name passed to
 * CompatAdapters by VariantsAndVenturesFeatures.
 */
package dev.milemex.generatoraccelerator2.compat.variantsandventures;

import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/**
 * Variants &amp; Ventures' generation mixins, recorded as known changes; see
 * {@link VariantsAndVenturesFeatures}.
 */
public final class VariantsAndVenturesMixins {

    public static final String MOD_ID = "variantsandventures";

    public static final String DUNGEON =
            "com.faboslav.variantsandventures.common.mixin.DungeonFeatureMixin";

    private VariantsAndVenturesMixins() {
    }

    /**
     * The key must equal the one VariantsAndVenturesFeatures registers for the adapter to describe
     * the same target; the handler here is named without the leading "$" used in the merged-method
     * lookup.
     */
    public static final List<KnownMixins.Entry> ENTRIES = List.of(
            new KnownMixins.Entry(
                    MOD_ID,
                    FeatureTargets.compatKey("monsterRoom"),
                    DUNGEON,
                    Set.of("variantsandventures$getMobSpawnerEntity"),
                    "Variants & Ventures' biome-based spawner mobs still work. "
                            + "GA2's dungeons ask for them at the same point vanilla does."));
}
