package dev.milemex.generatoraccelerator2.compat.sodiumextra;

import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/**
 * The mixins Sodium Extra adds on top of other mods and the vanilla classes
 * GA2 replaces. Only notable behaviour goes here, never the mechanism of the
 * change.
 */
public final class SodiumExtraMixins {

    private SodiumExtraMixins() {}

    public static final String MOD_ID = "sodium_extra";

    public static final String LIGHT_ENGINE =
            "me.flashyreese.mods.sodiumextra.mixin.light_updates.MixinLevelLightEngine";

    public static final List<KnownMixins.Entry> ENTRIES = List.of(
            new KnownMixins.Entry(MOD_ID, "light.layers", LIGHT_ENGINE,
                    Set.of("checkBlock", "doLightUpdates"),
                    "Sodium Extra's light updates option still applies. While it is off, GA2 "
                            + "leaves each light update to Sodium Extra."));
}
