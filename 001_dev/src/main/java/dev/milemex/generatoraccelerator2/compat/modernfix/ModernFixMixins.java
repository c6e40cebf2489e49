/*
 * Lists the ModernFix mixin classes this code expects to meet, and for each gives an entry that
 * ties it to a key string, a set of member names and a message to show. One mixin class can appear
 * under more than one key: BIOME_TEMPERATURE is listed both for the climate compat key and for
 * "gpu.surface". The common and forge chunk deadlock class names share one key, one member set and
 * one message.
 */
package dev.milemex.generatoraccelerator2.compat.modernfix;

import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/** Known mixin descriptors for ModernFix. */
public final class ModernFixMixins {

    public static final String MOD_ID = "modernfix";

    public static final String STRONGHOLD_CACHE = "org.embeddedt.modernfix.common.mixin.perf.cache_strongholds.ChunkGeneratorMixin";
    public static final String BIOME_TEMPERATURE = "org.embeddedt.modernfix.common.mixin.perf.remove_biome_temperature_cache.BiomeMixin";
    public static final String CHUNK_DEADLOCK = "org.embeddedt.modernfix.common.mixin.bugfix.chunk_deadlock.ServerChunkCache_CurrentLoadingMixin";
    public static final String CHUNK_DEADLOCK_FORGE = "org.embeddedt.modernfix.forge.mixin.bugfix.chunk_deadlock.ServerChunkCache_CurrentLoadingMixin";
    public static final String DYNAMIC_STRUCTURES = "org.embeddedt.modernfix.common.mixin.perf.dynamic_structure_manager.StructureManagerMixin";

    /**
     * Shared by both chunk deadlock entries, so the common and forge package variants show the
     * same text.
     */
    private static final String DEADLOCK =
            "ModernFix's chunk deadlock fix still works. It acts on the server thread, and GA2 only hands ready chunks to other threads.";

    private ModernFixMixins() {
    }

    /**
     * Built with List.of, so the list can't be changed at run time. Each member set is built with
     * Set.of, which rejects duplicate elements, so listing one name twice would fail when the
     * class is first initialized.
     */
    public static final List<KnownMixins.Entry> ENTRIES = List.of(
            new KnownMixins.Entry(MOD_ID, FeatureTargets.compatKey("climate"), ModernFixMixins.BIOME_TEMPERATURE,
                    Set.of(KnownMixins.overwrite("getTemperature")),
                    "ModernFix's biome temperature change still works. It gives the same values, so GA2 still skips freezing and snow only where it is too warm."),
            new KnownMixins.Entry(MOD_ID, "chunkLoad.presentOffThread", ModernFixMixins.CHUNK_DEADLOCK,
                    Set.of("checkCurrentlyLoading"), DEADLOCK),
            new KnownMixins.Entry(MOD_ID, "chunkLoad.presentOffThread", ModernFixMixins.CHUNK_DEADLOCK_FORGE,
                    Set.of("checkCurrentlyLoading"), DEADLOCK),
            new KnownMixins.Entry(MOD_ID, "structures.ringBound", ModernFixMixins.STRONGHOLD_CACHE,
                    Set.of("cacheRingPositions", "useDedicatedService"),
                    "ModernFix's stronghold cache still works. Stronghold positions stay the same as in vanilla."),
            new KnownMixins.Entry(MOD_ID, "gpu.surface", ModernFixMixins.BIOME_TEMPERATURE,
                    Set.of(KnownMixins.overwrite("getTemperature")),
                    "ModernFix's biome temperature change still works. It gives the same values, so GA2's GPU surface stays exact."));
}
