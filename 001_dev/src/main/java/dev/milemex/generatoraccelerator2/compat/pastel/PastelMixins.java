/*
 * Holds Pastel's compatibility data as constants: the mod id, two mixin class names, and the
 * ENTRIES list. Each entry pairs a hook key with a mixin, the handler names it covers, and a
 * user-facing sentence. PastelGeodes registers its adapters under the same hook keys and mixin
 * constants.
 */
package dev.milemex.generatoraccelerator2.compat.pastel;

import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/** Pastel's mixin wiring, decided in one place. */
public final class PastelMixins {

    public static final String MOD_ID = "pastel";

    public static final String GEODE_ORES =
            "earth.terrarium.pastel.mixin.GeodesGenerateWithGemstoneOresMixin";

    public static final String SERVER_LEVEL =
            "earth.terrarium.pastel.mixin.ServerLevelMixin";

    private PastelMixins() {}

    /**
     * List.of and Set.of build immutable collections. Set.of rejects duplicate or null handler
     * names with an exception at class initialisation.
     */
    public static final List<KnownMixins.Entry> ENTRIES = List.of(
            new KnownMixins.Entry(MOD_ID, "state.poiSkip", SERVER_LEVEL,
                    Set.of(
                            "emitBlockChangedEvent",
                            "sleepThroughDay"),
                    "Pastel's block-change events still fire on the main thread. GA2 skips them on generation threads, where Pastel ignores them anyway."),

            new KnownMixins.Entry(MOD_ID, FeatureTargets.compatKey("geode"), GEODE_ORES,
                    Set.of("generate"),
                    "Pastel's gemstone ores around geodes still generate. GA2's faster geodes place them at the same point vanilla does."));
}
