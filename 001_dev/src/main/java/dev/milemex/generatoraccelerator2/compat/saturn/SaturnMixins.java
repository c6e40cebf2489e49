package dev.milemex.generatoraccelerator2.compat.saturn;

import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.compat.KnownMixins;
import dev.milemex.generatoraccelerator2.compat.lithium.LithiumMixins;

import java.util.List;

/**
 * What Saturn is and what it is expected to do to GA2.
 *
 * <p>Its biome temperature mixin gives the same values, so it is registered as always compatible.</p>
 */
public final class SaturnMixins {
    private SaturnMixins() {}

    public static final String MOD_ID = "saturn";

    public static final String TEMPERATURE = "com.abdelaziz.saturn.mixin.leaks.biome_temperature_cache.BiomeMixin";

    /**
     * Keyed to Lithium's temperature hook, so both mods' changes to that method are tracked under
     * the same name.
     */
    public static final List<KnownMixins.Entry> ENTRIES = List.of(
            new KnownMixins.Entry(MOD_ID, "gpu.surface", TEMPERATURE, LithiumMixins.GET_TEMPERATURE,
                    "Saturn's biome temperature change still works. It gives the same values, so GA2's GPU " +
                    "surface stays exact."));

    /**
     * Accepts each entry unconditionally, since the mixin's temperatures match and need no
     * adapter.
     */
    public static void register() {
            for (KnownMixins.Entry e : ENTRIES) {
                CompatAdapters.register(e.hook(), e.mixin(), () -> true);
            }
    }
}
