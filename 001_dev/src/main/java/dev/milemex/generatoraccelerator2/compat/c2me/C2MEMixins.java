package dev.milemex.generatoraccelerator2.compat.c2me;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.Notices;
import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/**
 * C2ME's mixins that change how chunks generate and save, among the {@link KnownMixins known
 * conflicts}.
 */
public final class C2MEMixins {

    /** C2ME's mod id. */
    public static final String MOD_ID = "c2me";

    /** C2ME's mixin into the noise chunk generator's executors. */
    public static final String GENERATOR_EXECUTOR =
            "com.ishland.c2me.rewrites.chunksystem.mixin.MixinNoiseChunkGenerator";

    /** C2ME's mixin delaying block change notifications of a chunk region. */
    public static final String REGION_NOTIFY =
            "com.ishland.c2me.rewrites.chunksystem.mixin.async_serialization.MixinChunkRegion";

    /** C2ME's mixin into the storage IO worker. */
    public static final String IO_WORKER =
            "com.ishland.c2me.rewrites.chunksystem.mixin.async_serialization.MixinStorageIoWorker";

    /**
     * Only static members; never instantiated.
     */
    private C2MEMixins() {}

    /** C2ME's handlers for the two routes into the noise generator's executor. */
    private static final Set<String> EXECUTOR_HANDLERS =
            Set.of("redirectPopulateNoiseExecutor", "redirectBiomeExecutor");

    /** C2ME's handler for the IO worker's executor. */
    private static final String IO_EXECUTOR_HANDLER = "redirectIoWorkerExecutor";

    /** Every known conflict: the hook, the C2ME mixin and its handlers, and what still works. */
    public static final List<KnownMixins.Entry> ENTRIES = List.of(
            new KnownMixins.Entry(MOD_ID, "gpu.noise", GENERATOR_EXECUTOR, EXECUTOR_HANDLERS,
                    "C2ME's threads for terrain noise still work. Chunks made on the GPU skip them."),
            new KnownMixins.Entry(MOD_ID, "gpu.biomes", GENERATOR_EXECUTOR, EXECUTOR_HANDLERS,
                    "C2ME's threads for biome placement still work. Chunks made on the GPU skip them."),
            new KnownMixins.Entry(MOD_ID, "state.poiSkip", REGION_NOTIFY,
                    Set.of("waitForFutureBeforeNotifyChanges"),
                    "C2ME's delayed point-of-interest updates still work. GA2 only skips block"
                            + " changes that cannot affect points of interest."),
            new KnownMixins.Entry(MOD_ID, "storage.precompress", IO_WORKER,
                    Set.of(IO_EXECUTOR_HANDLER),
                    "C2ME's threads for saving chunks still work. GA2 compresses the chunks before"
                            + " they get there."),
            new KnownMixins.Entry(MOD_ID, "storage.oldChunkScan", IO_WORKER,
                    Set.of(IO_EXECUTOR_HANDLER, KnownMixins.overwrite("createOldDataForRegion"),
                            KnownMixins.overwrite("method_42333")),
                    "C2ME's threads for saving chunks still work. GA2's faster scan finds old"
                            + " chunks for terrain blending."));

    /** What gets said when the two mods are found together. */
    public static final String NOTICE = "It seems that C2ME and Generator Accelerator 2 are installed in the modpack."
            + " While this shouldn't cause crashes and/or drastic issues, something weird may happen."
            + " Proceed with caution."
            + " Generator Accelerator 2 will disable some parts of C2ME to not break or crash anything.";

    /** Warns that the two mods are installed together and registers the known conflicts. */
    public static void register() {
        // Logged and posted as a notice every time this runs, before any conflict is registered,
        // so the warning appears even if a registration below fails.
        Ga2Log.get("Compat").warn(NOTICE);
        Notices.post(NOTICE);
        // Each entry registers its hook against the C2ME mixin it conflicts with; the condition is
        // always true, because finding both mods is enough.
        for (KnownMixins.Entry e : ENTRIES) {
            // Entries sharing a mixin, such as the two noise-generator hooks, register separately,
            // one per hook.
            CompatAdapters.register(e.hook(), e.mixin(), () -> true);
        }
    }
}
