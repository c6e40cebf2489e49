/*
 * Declares the Hybrid Aquatic mod's known mixins as KnownMixins.Entry values, each pairing the mod
 * id and a GA2 key with one mixin class, the method names in its set and a note on what still
 * works.
 */
package dev.milemex.generatoraccelerator2.compat.hybridaquatic;

import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/** Hybrid Aquatic's known mixins. */
public final class HybridAquaticMixins {

    public static final String MOD_ID = "hybrid_aquatic";

    public static final String FLOWING_FLUID = "dev.hybridlabs.aquatic.mixin.FlowingFluidMixin";
    public static final String BIOME_SOURCE =
        "dev.hybridlabs.aquatic.mixin.MultiNoiseBiomeSourceMixin";

    private HybridAquaticMixins() {
    }

    /**
     * There are two entries, one for each mixin: the fluid mixin goes with fluids.postProcess and
     * the biome-source mixin with biomes.regionAnswers. The list is unmodifiable.
     */
    public static final List<KnownMixins.Entry> ENTRIES = List.of(
        new KnownMixins.Entry(
            MOD_ID, "fluids.postProcess", FLOWING_FLUID, Set.of("decorativeBubbleColumn_givesAirParity"),
            "Hybrid Aquatic's decorative bubble columns still hold no water. Water"
                + " that cannot flow anywhere never gets that far, so GA2 still leaves"
                + " its tick out."),
        new KnownMixins.Entry(
            MOD_ID, "biomes.regionAnswers", BIOME_SOURCE, Set.of("placeBiomes"),
            "Hybrid Aquatic's ocean biomes still generate. Its answer at a point"
                + " never changes, so GA2 still keeps the biome answers it looked up."));
}
