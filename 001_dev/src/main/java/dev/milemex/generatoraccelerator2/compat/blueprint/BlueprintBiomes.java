package dev.milemex.generatoraccelerator2.compat.blueprint;

import dev.milemex.generatoraccelerator2.compat.Reflect;

import javax.annotation.Nullable;

import net.minecraft.world.level.biome.BiomeSource;

/**
 * Blueprint can wrap a {@code BiomeSource} in its own; this reads back the
 * source it wraps. The field is read by name, so Blueprint's class is only
 * needed when the source is one of its own.
 */
public final class BlueprintBiomes {

    /** Blueprint's biome source that wraps another. */
    private static final String MODDED_SOURCE =
            "com.teamabnormals.blueprint.common.world.modification.ModdedBiomeSource";

    private BlueprintBiomes() {}

    /** The source the wrapper holds, or null when the source is not one of Blueprint's. */
    @Nullable
    public static BiomeSource wrapped(BiomeSource source) {
        // Any value that is not a BiomeSource, a missing field included, gives null.
        return Reflect.field(source, MODDED_SOURCE, "originalSource") instanceof BiomeSource original
                ? original : null;
    }
}
