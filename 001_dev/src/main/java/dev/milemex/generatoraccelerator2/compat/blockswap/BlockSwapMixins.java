/*
 * Names Block Swap's mod id and its two mixin classes once, then lists them as known-mixin
 * entries, each pairing a GA2 feature key with a mixin, the methods it injects and a note on how
 * the two coexist.
 */
package dev.milemex.generatoraccelerator2.compat.blockswap;

import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/** What Block Swap injects into, named once. */
public final class BlockSwapMixins {

    /** The mod's id. */
    public static final String MOD_ID = "blockswap";

    /** Block Swap's mixin into chunk sections. */
    public static final String SECTION = "corgitaco.blockswap.mixin.MixinChunkSection";

    /** Block Swap's mixin into the chunk serializer. */
    public static final String SERIALIZER = "corgitaco.blockswap.mixin.MixinChunkSerializer";

    private BlockSwapMixins() {}

    /**
     * Each feature key here is the same string BlockSwapSections or BlockSwapLoads passes to
     * CompatAdapters.register with the same mixin name, so renaming a key means changing both
     * places.
     */
    public static final List<KnownMixins.Entry> ENTRIES = List.of(
            new KnownMixins.Entry(MOD_ID, "noise.sectionWrites", SECTION,
                    Set.of("replaceState"),
                    "Block Swap still swaps its blocks."
                    + " GA2 writes sections at once only where they hold no block Block Swap swaps."),
            new KnownMixins.Entry(MOD_ID, "storage.loadPrepUnchanged", SERIALIZER,
                    Set.of("repairStates"),
                    "Block Swap still repairs missing block ids in saved chunks."
                    + " GA2 reads only the chunks it repairs the careful way."));
}
