/*
 * Declares the one known-mixin entry for the mod whose id is "create". It gives the water-wheel
 * fluid-spread mixin class under the key "fluids.postProcess", with the single handler name it
 * covers and a message text.
 */
package dev.milemex.generatoraccelerator2.compat.create;

import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

public final class CreateMixins {
    public static final String MOD_ID = "create";
    /**
     * Create's water-wheel side blocking, handler create$canPassThroughOnWaterWheel.
     */
    public static final String WATER_WHEEL =
            "com.simibubi.create.foundation.mixin.WaterWheelFluidSpreadMixin";

    private CreateMixins() {}

    /**
     * List.of and Set.of build unmodifiable collections, so ENTRIES cannot be changed at run time.
     */
    public static final List<KnownMixins.Entry> ENTRIES = List.of(
            new KnownMixins.Entry(MOD_ID, "fluids.postProcess", WATER_WHEEL,
                    Set.of("create$canPassThroughOnWaterWheel"),
                    "Create's water wheels still stop water flowing through their sides. "
                    + "Water that cannot flow anywhere never gets that far, so GA2 still "
                    + "leaves its tick out."));
}
