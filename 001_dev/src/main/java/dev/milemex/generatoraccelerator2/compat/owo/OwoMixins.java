/*
 * Declares owo's Copenhagen mixin and one entry linking it, with its "malding" and "coping"
 * members, to the ore compat key and a message. The message says only ores placed into special owo
 * blocks fall back to vanilla placement.
 */
package dev.milemex.generatoraccelerator2.compat.owo;

import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/** Known mixin descriptors for owo. */
public final class OwoMixins {

    public static final String MOD_ID = "owo";

    /**
     * OwoOres also registers its adapter under this name.
     */
    public static final String COPENHAGEN = "io.wispforest.owo.mixin.Copenhagen";

    private OwoMixins() { }

    public static final List<KnownMixins.Entry> ENTRIES = List.of(
            new KnownMixins.Entry(MOD_ID, FeatureTargets.compatKey("ore"), OwoMixins.COPENHAGEN,
                    Set.of("malding", "coping"),
                    "Ores placed into special owo blocks still work. Those ores use vanilla's placement. All other ores stay fast."));
}
