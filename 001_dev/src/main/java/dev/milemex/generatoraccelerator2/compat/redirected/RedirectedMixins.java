/*
 * Holds Redirected's compatibility data. Three mixin class names share one package prefix, and
 * four entries all use the same message. register walks ENTRIES and registers each entry's hook
 * and mixin with an adapter that needs no setup.
 */
package dev.milemex.generatoraccelerator2.compat.redirected;

import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/** Redirected's mixin wiring as data. */
public final class RedirectedMixins {

    public static final String MOD_ID = "redirected";

    /**
     * The trailing dot lets a suffix be appended directly. For example, PREFIX plus
     * "chunk.storage.IOWorkerMixin" gives
     * "toni.redirected.mixin.net.minecraft.world.level.chunk.storage.IOWorkerMixin".
     */
    private static final String PREFIX =
            "toni.redirected.mixin.net.minecraft.world.level.";

    public static final String FEATURE = PREFIX + "levelgen.feature.FeatureMixin";
    public static final String TREE = PREFIX + "levelgen.feature.TreeFeatureMixin";
    public static final String IO_WORKER = PREFIX + "chunk.storage.IOWorkerMixin";

    /**
     * This one message serves all four entries.
     */
    private static final String WHAT =
            "Redirected's memory savings still work. They give exactly the same results, so GA2's speedups stay on.";

    private RedirectedMixins() {}

    /**
     * IO_WORKER appears under two hook keys with the same handler, so register calls
     * CompatAdapters.register twice with that mixin, once per hook.
     */
    public static final List<KnownMixins.Entry> ENTRIES = List.of(
            new KnownMixins.Entry(MOD_ID, FeatureTargets.compatKey("featureHelpers"), FEATURE,
                    Set.of("redirectDirections"), WHAT),
            new KnownMixins.Entry(MOD_ID, FeatureTargets.compatKey("trees"), TREE,
                    Set.of("redirectDirections"), WHAT),

            new KnownMixins.Entry(MOD_ID, "storage.oldChunkScan", IO_WORKER,
                    Set.of("redirectIOWorkerPriorities"), WHAT),
            new KnownMixins.Entry(MOD_ID, "storage.precompress", IO_WORKER,
                    Set.of("redirectIOWorkerPriorities"), WHAT));

    /**
     * Registers every entry with an adapter that needs no setup and always succeeds.
     */
    public static void register() {
        // Registrations follow the order of ENTRIES, giving four calls in all.
        for (KnownMixins.Entry e : ENTRIES) {
            // The hook and mixin are read from the entry itself, so the registered keys always
            // match the ones listed in ENTRIES.
            CompatAdapters.register(e.hook(), e.mixin(), () -> true);
        }
    }
}
