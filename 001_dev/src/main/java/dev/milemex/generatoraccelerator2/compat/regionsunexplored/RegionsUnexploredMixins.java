/*
 * Holds Regions Unexplored's compatibility data. A single entry ties the "carvers.replay" hook and
 * the CARVER mixin, which RegionsUnexploredCarvers also registers with, to the handlers
 * fixGrassQuery and fixDirtQuery.
 */
package dev.milemex.generatoraccelerator2.compat.regionsunexplored;

import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/** Regions Unexplored's mixin wiring, decided in one place. */
public final class RegionsUnexploredMixins {

    public static final String MOD_ID = "regions_unexplored";

    /** The carver mixin. */
    public static final String CARVER = "net.regions_unexplored.mixin.WorldCarverMixin";

    private RegionsUnexploredMixins() {}

    /**
     * Both handler names are covered by this single entry and its one message.
     */
    public static final List<KnownMixins.Entry> ENTRIES = List.of(
            new KnownMixins.Entry(MOD_ID, "carvers.replay", CARVER,
                    Set.of("fixGrassQuery", "fixDirtQuery"),
                    "Regions Unexplored's grass and dirt still generate. GA2's cave carving places them."));
}
