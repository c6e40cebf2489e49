/*
 * Lists Vanilla Backport's chunk serializer mixin and its remapProperties method under the
 * storage.loadPrepUnchanged key.
 */
package dev.milemex.generatoraccelerator2.compat.vanillabackport;

import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

public final class VanillaBackportMixins {
    private VanillaBackportMixins() {}

    /**
     * Shared with VanillaBackportLoads, so the adapter and this entry name the same mixin class.
     */
    public static final String SERIALIZER =
            "com.blackgear.vanillabackport.core.mixin.common.level.ChunkSerializerMixin";

    public static final List<KnownMixins.Entry> ENTRIES =
            List.of(
                    new KnownMixins.Entry(
                            "vanillabackport",
                            "storage.loadPrepUnchanged",
                            SERIALIZER,
                            Set.of("remapProperties"),
                            "Vanilla Backport still renames old leaf litter properties. GA2 reads only"
                                    + " those chunks the careful way."));
}
