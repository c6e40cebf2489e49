/*
 * Declares the Biolith mixin class names as constants, plus a list of four entries. Each entry
 * pairs one of those classes and a set of its method names with a GA2 feature key and a message
 * saying how Biolith's behaviour carries on.
 */
package dev.milemex.generatoraccelerator2.compat.biolith;

import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/**
 * The Biolith mixins GA2 knows about: its surface builders and its additions to the
 * multi-noise biome source.
 */
public final class BiolithMixins {

    public static final String MOD_ID = "biolith";

    /**
     * Shared by the surface.buildSurface and gpu.surface entries, which name the same two methods
     * of this class.
     */
    public static final String SURFACE =
            "com.terraformersmc.biolith.impl.mixin.MixinSurfaceBuilder";

    /**
     * Shared by the biomes.parameters and biomes.regionAnswers entries; injectEntries appears in
     * both of their method sets.
     */
    public static final String PARAMETERS =
            "com.terraformersmc.biolith.impl.mixin.MixinMultiNoiseBiomeSource";

    private BiolithMixins() {}

    /**
     * List.of builds an immutable list, so entries cannot be added or removed at run time.
     */
    public static final List<KnownMixins.Entry> ENTRIES = List.of(
            new KnownMixins.Entry(MOD_ID, "surface.buildSurface", SURFACE,
                    Set.of("injectSurfaceBuilders", "injectLateSurfaceBuilders"),
                    "Biolith's custom surfaces still generate. GA2 runs them inside its own faster surface step."),
            new KnownMixins.Entry(MOD_ID, "gpu.surface", SURFACE,
                    Set.of("injectSurfaceBuilders", "injectLateSurfaceBuilders"),
                    "Biolith's custom surfaces still generate. Chunks build their surface on the CPU while a mod has registered such a surface."),
            new KnownMixins.Entry(MOD_ID, "biomes.parameters", PARAMETERS,
                    Set.of("injectEntries"),
                    "Biolith's added biomes still appear. Once the biome list is built, GA2 reuses it without waiting on a lock."),
            new KnownMixins.Entry(MOD_ID, "biomes.regionAnswers", PARAMETERS,
                    Set.of("getBiome", "injectEntries"),
                    "Biolith's biomes still appear. A biome that other mods ask for outside the chunks being decorated is looked up once with Biolith's code and kept."));
}
