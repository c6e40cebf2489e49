/*
 * Lists one known Steam 'n' Rails mixin for GA2's compat table: the MixinBiome class and its
 * canSnowOnTracks method, under the "climate" compat key, with a note for users.
 */
package dev.milemex.generatoraccelerator2.compat.railways;

import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/**
 * "Steam 'n' Rails" (railways) patch we list.
 */
public final class RailwaysMixins {

    private RailwaysMixins() {
    }

    public static final String MOD_ID = "railways";

    public static final String SNOW_ON_TRACKS =
            "com.railwayteam.railways.mixin.MixinBiome";

    /**
     * List.of makes the list unmodifiable, so no entry can be added at runtime.
     */
    public static final List<KnownMixins.Entry> ENTRIES = List.of(
            new KnownMixins.Entry(MOD_ID, FeatureTargets.compatKey("climate"),
                    SNOW_ON_TRACKS, Set.of("canSnowOnTracks"),
                    "Snow still settles on Steam 'n' Rails tracks. "
                            + "GA2 only skips the snow check where it is too warm for snow."));
}
