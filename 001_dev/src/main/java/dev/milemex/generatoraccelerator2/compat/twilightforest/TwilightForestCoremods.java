package dev.milemex.generatoraccelerator2.compat.twilightforest;

import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/**
 * Twilight Forest's worldgen coremod, recorded as a known change.
 */
public final class TwilightForestCoremods {

    /**
     * The mod id is the first field of each entry below and is part of CHANGE.
     */
    public static final String MOD_ID = "twilightforest";

    public static final String HOOKS = "twilightforest.asmhooks.WorldgenHooks";

    /**
     * This string is the key StepHandlers uses to find TwilightForestSurface's handlers, so both
     * must use this constant.
     */
    public static final String CHANGE = "coremod " + MOD_ID + "/asmhooks/WorldgenHooks";

    private TwilightForestCoremods() {
    }

    /**
     * Dark forest canopy and glacier ice, run by GA2 right after its surface step
     * (see {@link TwilightForestSurface}).
     */
    public static final List<KnownMixins.Entry> ENTRIES = List.of(
            new KnownMixins.Entry(
                    MOD_ID,
                    "scheduling.surfaceStepBody",
                    CHANGE,
                    Set.of("chunkBlanketing"),
                    "Twilight Forest's dark forest canopy and glacier ice still generate. GA2 runs them "
                            + "right after the surface step, on the same worker thread."));
}
