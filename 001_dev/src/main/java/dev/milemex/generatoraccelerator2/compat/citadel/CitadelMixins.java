/*
 * Declares Citadel's one known mixin entry: its surface-rule merge handler on the noise-based
 * chunk generator, tied to the carver compat key that CitadelRules registers under, with the note
 * shown to users about which rules still apply.
 */
package dev.milemex.generatoraccelerator2.compat.citadel;

import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/**
 * Citadel merges extra surface rules into the noise-based chunk generator.
 */
public final class CitadelMixins {
    public static final String MOD_ID = "citadel";
    public static final String GENERATOR =
        "com.github.alexthe666.citadel.mixin.NoiseBasedChunkGeneratorMixin";

    private CitadelMixins() {}

    public static final List<KnownMixins.Entry> ENTRIES = List.of(new KnownMixins.Entry(MOD_ID,
        "carvers.applyCarvers", GENERATOR, Set.of("citadel$mergeSurfaceRules"),
        "Surface rules added through Citadel (Alex's Mobs, Alex's Caves) still apply. "
            + "GA2's cave carving uses them too."));
}
