package dev.milemex.generatoraccelerator2.compat.tfc;

import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/**
 * TerraFirmaCraft. Its liquid renderer mixin joins mixing fluids without a seam; GA2 keeps that and leaves out only
 * water hidden by water on all sides.
 */
public final class TfcMixins {
    /**
     * Mod id under which these entries are filed, so they apply only when TerraFirmaCraft is
     * present.
     */
    public static final String MOD_ID = "tfc";

    public static final String LIQUID_RENDERER = "net.dries007.tfc.mixin.client.LiquidBlockRendererMixin";

    private TfcMixins() {}

    /**
     * Only the two named handler methods are listed; the mod's mixing behaviour is kept and GA2
     * skips only fully enclosed water.
     */
    public static final List<KnownMixins.Entry> ENTRIES =
            List.of(
                    new KnownMixins.Entry(
                            MOD_ID,
                            "fluids.hiddenWater",
                            LIQUID_RENDERER,
                            Set.of("isNeighborSameFluidWithMixing", "getWaterHeightWithMixing"),
                            "TFC's mixing fluids still join without a seam. GA2 leaves out only water"
                                    + " hidden by water on all sides."));
}
