/*
 * Lists Confluence's two known mixins that meet GA2's code. The first is the PlacedFeature
 * position-stream wrap, tied to the placement pipeline compat key. The second is the chunk
 * serializer fixer with its block-state and biome name fixes, tied to the section codec key. Each
 * entry carries the mod id, the methods involved and the note shown to users. ConfluenceFeatures
 * registers adapters under the same two keys.
 */
package dev.milemex.generatoraccelerator2.compat.confluence;

import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/**
 * Confluence wraps placed features' position stream through
 * {@code PlacedFeatureMixin}, and fixes renamed blocks and biomes in old
 * chunks through {@code ChunkSerializerFixer}.
 */
public final class ConfluenceMixins {
    public static final String MOD_ID = "confluence";
    public static final String PLACED_FEATURE =
        "org.confluence.mod.mixin.level.PlacedFeatureMixin";
    public static final String CHUNK_SERIALIZER =
        "org.confluence.lib.mixin.fixer.ChunkSerializerFixer";

    private ConfluenceMixins() {}

    public static final List<KnownMixins.Entry> ENTRIES = List.of(
        new KnownMixins.Entry(MOD_ID, FeatureTargets.compatKey("placementPipeline"),
            PLACED_FEATURE, Set.of("wrap"),
            "Confluence's tree replacements still happen. GA2 offers every tree "
                + "position to Confluence, as vanilla does."),
        new KnownMixins.Entry(MOD_ID, "storage.sectionCodec", CHUNK_SERIALIZER,
            Set.of("fixBlockStateName", "fixBiomeName"),
            "Confluence's fixes for renamed blocks and biomes in old chunks "
                + "still work. GA2 only speeds up saving, which Confluence does "
                + "not change."));
}
