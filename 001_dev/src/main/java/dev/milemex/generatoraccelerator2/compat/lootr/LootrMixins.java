package dev.milemex.generatoraccelerator2.compat.lootr;

import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/** Lootr mixin that GA2 knows about, with its POI answer for barrels. */
public final class LootrMixins {

    public static final String MOD_ID = "lootr";

    public static final String POI_TYPES = "noobanidus.mods.lootr.common.mixin.poi.MixinPoiTypes";

    private LootrMixins() {}

    /** The ticker classes of Lootr's versions (the ones its ticker mixins target), newest first: each may hold the static {@code LOADED_CHUNKS} map. */
    public static List<String> loadedChunksHolders() {
        return List.of("noobanidus.mods.lootr.common.block.entity.BlockEntityTicker",
                "noobanidus.mods.lootr.block.entities.TileTicker",
                "net.zestyblaze.lootr.block.entities.TileTicker");
    }

    /**
     * Ties the "state.poiSkip" feature to Lootr's POI mixin and its two members. The text says
     * what still holds for Lootr.
     */
    public static final List<KnownMixins.Entry> ENTRIES = List.of(
        new KnownMixins.Entry(MOD_ID, "state.poiSkip", POI_TYPES, Set.of("LootrForState", "LootrHasPoi"),
                              "Lootr barrels still work for fishermen. GA2 asks for each block's POI type with Lootr's code.")
    );
}
