/*
 * Lists known mixin classes that other mods apply to chunk saving and loading, and registers them
 * as compatible. Each entry binds a mod id to the "storage.loadPrepUnchanged" hook key, a mixin
 * class name, a set of names and a shared message. register() walks the list in order, and for
 * each entry whose mod Compat reports as loaded, hands the hook key, the mixin name and an
 * always-true condition to CompatAdapters.
 */
package dev.milemex.generatoraccelerator2.compat;

import dev.milemex.generatoraccelerator2.dfc.Compat;

import java.util.List;
import java.util.Set;

/**
 * Known mixins into chunk save and load that leave the block and tick data GA2 prepares
 * untouched, so faster chunk loading can stay on while their mods are loaded.
 */
public final class ChunkLoadMixins {

    /**
     * Each mod id constant is paired with the fully qualified class name of the mixin that mod
     * ships; the pairs are used together in ENTRIES.
     */
    public static final String TECTONIC_ID = "tectonic";
    public static final String TECTONIC = "dev.worldgen.tectonic.mixin.ChunkDataMixin";
    public static final String CONFLUENCE_ID = "confluence";
    public static final String CONFLUENCE = "org.confluence.mod.mixin.chunk.ChunkSerializerMixin";
    public static final String CORGILIB_ID = "corgilib";
    public static final String CORGILIB = "corgitaco.corgilib.mixin.chunk.MixinChunkSerializer";
    public static final String OTTYG_ID = "ohthetreesyoullgrow";
    public static final String OTTYG = "dev.corgitaco.ohthetreesyoullgrow.mixin.chunk.MixinChunkSerializer";
    public static final String ARCHITECTURY_ID = "architectury";
    public static final String ARCHITECTURY = "dev.architectury.mixin.forge.neoforge.MixinChunkSerializer";
    public static final String LEAVES_BE_GONE_ID = "leavesbegone";
    public static final String LEAVES_BE_GONE = "fuzs.leavesbegone.mixin.ChunkSerializerMixin";
    public static final String SCALABLELUX_ID = "scalablelux";
    public static final String SCALABLELUX = "ca.spottedleaf.starlight.mixin.common.world.ChunkSerializerMixin";

    /**
     * The private constructor keeps the class as static members only.
     */
    private ChunkLoadMixins() {}

    /**
     * One message string is shared by every entry, since all seven describe the same effect.
     */
    private static final String WHAT = "This mod's chunk save and load changes still work. They do " +
            "not touch the block or tick data GA2 prepares, so faster chunk loading stays on.";

    /**
     * List.of and Set.of build immutable collections and reject nulls, and Set.of also throws on a
     * repeated element, so each name set must hold distinct strings.
     */
    public static final List<KnownMixins.Entry> ENTRIES = List.of(
            new KnownMixins.Entry(TECTONIC_ID, "storage.loadPrepUnchanged", TECTONIC,
                    Set.of("tectonic$read", "tectonic$write"), WHAT),
            new KnownMixins.Entry(CONFLUENCE_ID, "storage.loadPrepUnchanged", CONFLUENCE,
                    Set.of("read", "write", "lambda$read$0"), WHAT),
            new KnownMixins.Entry(CORGILIB_ID, "storage.loadPrepUnchanged", CORGILIB,
                    Set.of("readScheduledRandomTicks", "writeScheduledRandomTicks"), WHAT),
            new KnownMixins.Entry(OTTYG_ID, "storage.loadPrepUnchanged", OTTYG,
                    Set.of("readScheduledRandomTicks", "writeScheduledRandomTicks"), WHAT),
            new KnownMixins.Entry(ARCHITECTURY_ID, "storage.loadPrepUnchanged", ARCHITECTURY,
                    Set.of("read", "modifyProtoChunkLevel"), WHAT),
            new KnownMixins.Entry(LEAVES_BE_GONE_ID, "storage.loadPrepUnchanged", LEAVES_BE_GONE,
                    Set.of("leavesbegone$read", "leavesbegone$write"), WHAT),
            new KnownMixins.Entry(SCALABLELUX_ID, "storage.loadPrepUnchanged", SCALABLELUX,
                    Set.of("saveLightHook", "loadLightHook"), WHAT)
    );

    public static void register() {
        // Each known mixin is accepted unconditionally once its mod is loaded.
        for (KnownMixins.Entry entry : ENTRIES) {
            // Entries whose mod is absent are skipped and never reach CompatAdapters.
            if (Compat.isLoaded(entry.modId())) {
                // The supplier ignores all state and always returns true.
                CompatAdapters.register(entry.hook(), entry.mixin(), () -> true);
            }
        }
    }
}
