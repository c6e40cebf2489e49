package dev.milemex.generatoraccelerator2.compat.bettercaves;

import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/**
 * The Better Caves mixin GA2 knows about: its aquifer liquid regions, which GA2 applies to its
 * own aquifer answers.
 */
public final class BetterCavesMixins {

    public static final String MOD_ID = "bettercaves";

    /**
     * The class name of Better Caves' aquifer mixin, spelled out as a string.
     */
    public static final String AQUIFER =
            "com.yungnickyoung.minecraft.bettercaves.mixin.aquiferfix.AquiferMixin";

    public static final String AQUIFER_LIQUID_REGIONS = "aquifer.liquidRegions";

    private BetterCavesMixins() {}

    /**
     * The entry ties the mod, the feature key, the mixin class and the two mixin methods it covers
     * to the message shown for them.
     */
    public static final List<KnownMixins.Entry> ENTRIES = List.of(
            new KnownMixins.Entry(MOD_ID, AQUIFER_LIQUID_REGIONS, AQUIFER, Set.of(
                            "fixAquiferLiquids", "setLiquidRegions"),
                    "Better Caves' liquid regions still flood the caves below their altitude. GA2 applies the mod's own regions to its aquifer answers, on the CPU and on the GPU."));
}
