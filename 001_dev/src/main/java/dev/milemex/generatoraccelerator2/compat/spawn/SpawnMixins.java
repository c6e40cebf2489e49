package dev.milemex.generatoraccelerator2.compat.spawn;

import dev.milemex.generatoraccelerator2.compat.KnownMixins;

import java.util.List;
import java.util.Set;

/**
 * The mixins Spawn adds on top of other mods and the vanilla classes GA2
 * replaces. Only notable behaviour goes here, never the mechanism of the
 * change.
 */
public final class SpawnMixins {

    private SpawnMixins() {}

    public static final String MOD_ID = "spawn";

    public static final String PARAMETERS = "com.ninni.spawn.mixin.MultiNoiseBiomeSourceMixin";

    public static final List<KnownMixins.Entry> ENTRIES = List.of(
            new KnownMixins.Entry(MOD_ID, "biomes.parameters", PARAMETERS,
                    Set.of("spawn$restoreDroppedBiomes"),
                    "Biomes restored by Spawn still appear. GA2 adds them to its biome list the "
                            + "same way Spawn does."));
}
