/*
 * Lists Cobblemon's one known mixin that meets GA2's code: its SimpleBlockFeature handler named
 * place, tied to the simpleBlock feature compat key that CobblemonFeatures registers under, with
 * the note shown to users about hearty grains.
 */
package dev.milemex.generatoraccelerator2.compat.cobblemon;

import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/**
 * Cobblemon hooks {@code SimpleBlockFeature.place} for its hearty grains.
 */
public final class CobblemonMixins {
    public static final String MOD_ID = "cobblemon";
    public static final String SIMPLE_BLOCK =
        "com.cobblemon.mod.common.mixin.SimpleBlockFeatureMixin";

    private CobblemonMixins() {}

    public static final List<KnownMixins.Entry> ENTRIES = List.of(new KnownMixins.Entry(MOD_ID,
        FeatureTargets.compatKey("simpleBlock"), SIMPLE_BLOCK,
        Set.of("place"),
        "Cobblemon's hearty grains still generate. GA2's block placement checks "
            + "for them at the same point vanilla does."));
}
