/*
 * Records Winterly's top-layer freeze mixin as a known change under the snowAndFreeze compat key,
 * naming the canSetIce handler and a user-facing note. FREEZE_TOP_LAYER is also the mixin name
 * WinterlyFeatures passes to CompatAdapters.
 */
package dev.milemex.generatoraccelerator2.compat.winterly;

import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/**
 * Winterly's generation mixins, recorded as known changes; see {@link WinterlyFeatures}.
 */
public final class WinterlyMixins {

    public static final String MOD_ID = "winterly";

    public static final String FREEZE_TOP_LAYER =
            "neoforge.ru.pinkgoosik.winterly.mixin.common.FreezeTopLayerMixin";

    private WinterlyMixins() {
    }

    /**
     * Uses the same compat key as WinterlyFeatures.register, so both describe the same target.
     */
    public static final List<KnownMixins.Entry> ENTRIES = List.of(
            new KnownMixins.Entry(
                    MOD_ID,
                    FeatureTargets.compatKey("snowAndFreeze"),
                    FREEZE_TOP_LAYER,
                    Set.of("canSetIce"),
                    "Winterly's frozen grass and flowers still generate. "
                            + "GA2's snow and ice step places them."));
}
