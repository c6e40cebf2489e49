/*
 * Gives Alex's Caves' biome source the level's seed and dimension before GA2 answers a chunk the
 * level already has. The supplier passed to CompatAdapters.register, setUp, looks up the accessor
 * type and its two setters. Only if both lookups succeed does it install a hook in
 * PresentChunks.beforeAnswer that calls those setters for each answered chunk. If Alex's Caves is
 * absent or the methods cannot be found, setUp reports false and installs nothing.
 */
package dev.milemex.generatoraccelerator2.compat.alexscaves;

import dev.milemex.generatoraccelerator2.chunkload.PresentChunks;
import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.compat.Reflect;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.BiomeSource;

/**
 * Tells Alex's Caves' biome source the level's seed and dimension before a chunk the level already has is
 * answered, as its chunk cache mixin would.
 */
public final class AlexsCavesChunks {

    /**
     * Interface name checked against the generator's biome source at each answer and used as the
     * receiver type for both setter handles.
     */
    private static final String ACCESSOR =
            "com.github.alexmodguy.alexscaves.server.level.biome.MultiNoiseBiomeSourceAccessor";

    private AlexsCavesChunks() {}

    public static void register() {
        // setUp is handed over as a method reference and is not called here.
        CompatAdapters.register("chunkLoad.presentOffThread", AlexsCavesMixins.CHUNK_CACHE, AlexsCavesChunks::setUp);
    }

    private static boolean setUp() {
        Class<?> accessor = Reflect.type(ACCESSOR);
        // Alex's Caves is not loaded, so no hook is installed.
        if (accessor == null) {
            return false;
        }
        try {
            // A public lookup only finds public members, so a non-public setter fails here and
            // lands in the catch below.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            MethodHandle setSeed = lookup.findVirtual(accessor, "setLastSampledSeed",
                    MethodType.methodType(void.class, long.class));
            MethodHandle setDimension = lookup.findVirtual(accessor, "setLastSampledDimension",
                    MethodType.methodType(void.class, ResourceKey.class));
            // Assigned only after both handles resolved, so a failed lookup leaves beforeAnswer as
            // it was; this assignment replaces any hook already there.
            PresentChunks.beforeAnswer = cache -> {
                BiomeSource source = cache.getGenerator().getBiomeSource();
                // Biome sources that do not carry the accessor are left untouched.
                if (!accessor.isInstance(source)) {
                    return;
                }
                try {
                    // The seed is set before the dimension, both from the cache's own level.
                    ServerLevel level = (ServerLevel) cache.getLevel();
                    setSeed.invoke(source, level.getSeed());
                    setDimension.invoke(source, level.dimension());
                } catch (Throwable t) {
                    // Rethrown unchecked rather than swallowed, so a failing setter stops the
                    // answer instead of leaving stale values.
                    throw Reflect.unchecked(t);
                }
            };
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }
}
