/*
 * Records one entry for Eternal Starlight's snow-and-freeze mixin under the snowAndFreeze feature
 * key. EternalStarlightFeatures registers that same key against this mixin.
 */
package dev.milemex.generatoraccelerator2.compat.eternalstarlight;

import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/**
 * Known mixin entries for Eternal Starlight's {@code SnowAndFreezeFeatureMixin}.
 */
public final class EternalStarlightMixins {

    public static final String MOD_ID = "eternal_starlight";

    public static final String SNOW_AND_FREEZE =
            "cn.leolezury.eternalstarlight.common.mixin.SnowAndFreezeFeatureMixin";

    private EternalStarlightMixins() {}

    /**
     * The handler name "place" here matches the "$place" suffix that EternalStarlightFeatures
     * searches for.
     */
    public static final List<KnownMixins.Entry> ENTRIES = List.of(
            new KnownMixins.Entry(MOD_ID, FeatureTargets.compatKey("snowAndFreeze"), SNOW_AND_FREEZE,
                    Set.of("place"),
                    "Eternal Starlight's ice in its dimension still forms. GA2's snow and ice step places it."));
}
