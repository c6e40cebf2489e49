package dev.milemex.generatoraccelerator2.compat.spectrum;

import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.compat.KnownMixins;
import dev.milemex.generatoraccelerator2.compat.pastel.PastelGeodes;

import java.util.List;
import java.util.Set;

/**
 * The mixins Spectrum adds on top of other mods and the vanilla classes GA2
 * replaces. Only notable behaviour goes here, never the mechanism of the
 * change.
 */
public final class SpectrumMixins {

    private SpectrumMixins() {}

    public static final String MOD_ID = "spectrum";

    public static final String GEODE_ORES = "de.dafuqs.spectrum.mixin.GeodesGenerateWithGemstoneOresMixin";

    public static final List<KnownMixins.Entry> ENTRIES = List.of(
            new KnownMixins.Entry(MOD_ID, FeatureTargets.compatKey("geode"), GEODE_ORES,
                    Set.of("generate"),
                    "Spectrum's gemstone ores around geodes still generate. GA2's faster geodes "
                            + "place them at the same point vanilla does."));

    /** Binds the geode hook the same way as for Pastel. */
    public static void register() {
        // PastelGeodes::bindTail is reused as is; the target mixin class is the only difference
        // from Pastel.
        CompatAdapters.register(FeatureTargets.compatKey("geode"), GEODE_ORES,
                PastelGeodes::bindTail);
    }
}
