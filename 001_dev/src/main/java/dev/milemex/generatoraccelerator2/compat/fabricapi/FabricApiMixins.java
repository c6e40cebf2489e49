/*
 * Records two entries for Fabric API's chunk-section air check, one for the noise step's section
 * writes and one for single block writes. Both entries point at the same mixin and handler.
 * register marks each entry's hook ready without any lookup.
 */
package dev.milemex.generatoraccelerator2.compat.fabricapi;

import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/**
 * Known mixin entries for Fabric API's chunk-section air check.
 */
public final class FabricApiMixins {

    public static final String MOD_ID = "fabric-block-api-v1";

    public static final String SECTION_AIR =
            "net.fabricmc.fabric.mixin.block.LevelChunkSectionMixin";

    private FabricApiMixins() {}

    public static final List<KnownMixins.Entry> ENTRIES = List.of(
            new KnownMixins.Entry(MOD_ID, "noise.sectionWrites", SECTION_AIR,
                    Set.of("modifyAirCheck"),
                    "Fabric API's air check still applies. GA2 counts blocks in chunk sections with the same check."),
            new KnownMixins.Entry(MOD_ID, "state.sectionWrite", SECTION_AIR,
                    Set.of("modifyAirCheck"),
                    "Fabric API's air check still applies. GA2's block writes count blocks with the same check."));

    /** Registers every entry's hook as ready. */
    public static void register() {
        // Each entry registers its own hook with the same mixin, so this one mixin ends up filed
        // under two hooks. The supplier always answers true.
        for (KnownMixins.Entry e : ENTRIES) {
            CompatAdapters.register(e.hook(), e.mixin(), () -> true);
        }
    }
}
