/*
 * Names the two Alex's Caves mixins GA2 works around and lists them as KnownMixins entries. Each
 * entry ties the mod id, a GA2 feature key, the mixin class, a set of names and a message. The
 * feature keys and class constants match the ones AlexsCavesChunks and AlexsCavesRules pass to
 * CompatAdapters.register.
 */
package dev.milemex.generatoraccelerator2.compat.alexscaves;

import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/** The mixins Alex's Caves brings. */
public final class AlexsCavesMixins {

    public static final String MOD_ID = "alexscaves";
    public static final String CHUNK_CACHE = "com.github.alexmodguy.alexscaves.mixin.ServerChunkCacheMixin";
    public static final String BIOME_SOURCE =
            "com.github.alexmodguy.alexscaves.mixin.MultiNoiseBiomeSourceMixin";

    private AlexsCavesMixins() {}

    /**
     * Two entries, one for each mixin; each key string equals the one registered for the same
     * mixin class elsewhere in this package.
     */
    public static final List<KnownMixins.Entry> ENTRIES = List.of(
            new KnownMixins.Entry(MOD_ID, "chunkLoad.presentOffThread", CHUNK_CACHE, Set.of("ac_getChunk"),
                    "Alex's Caves still learns the level's seed and dimension each time a chunk is asked for. GA2 tells"
                            + " it the same before it answers a chunk the level already has."),
            new KnownMixins.Entry(MOD_ID, "biomes.regionAnswers", BIOME_SOURCE, Set.of("ac_getNoiseBiomeCoords"),
                    "Alex's Caves' biomes still appear. A biome that other mods ask for outside the chunks being"
                            + " decorated is looked up once with Alex's Caves' code, after the mod has set up, and kept."));
}
