/*
 * Holds Quark's compatibility data. A single entry ties the hook compatKey("regionCache") to
 * Quark's WorldGenRegionMixin and to one handler name, with a user-facing explanation.
 */
package dev.milemex.generatoraccelerator2.compat.quark;

import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/** Quark's mixin wiring, decided in one place. */
public final class QuarkMixins {

    public static final String MOD_ID = "quark";

    public static final String WORLD_GEN_REGION = "org.violetmoon.quark.mixin.mixins.WorldGenRegionMixin";

    private QuarkMixins() {}

    /**
     * The handler name is kept exactly as written here.
     */
    public static final List<KnownMixins.Entry> ENTRIES = List.of(
            new KnownMixins.Entry(MOD_ID, FeatureTargets.compatKey("regionCache"), WORLD_GEN_REGION,
                    Set.of("quark$fixCreateParamaterBeingIgnored"),
                    "Quark's crash guard for missing chunks still works. GA2's chunk lookup cache passes every unknown lookup through it."));
}
