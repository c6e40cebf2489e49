/*
 * Connects Spawn's mixin that restores dropped biomes to GA2's multi-noise parameter step.
 * register files setUp under the "biomes.parameters" key with the mixin's class name, and setUp
 * installs the merged handler as BiolithParameters.finisher, which takes a biome source and a
 * parameter list and returns the handler's list.
 */
package dev.milemex.generatoraccelerator2.compat.spawn;

import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.compat.Reflect;
import dev.milemex.generatoraccelerator2.compat.biolith.BiolithParameters;

import java.lang.invoke.MethodHandle;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;

/**
 * Spawn restores biomes dropped from the multi-noise parameter list. Its
 * merged handler is run as Biolith's parameter finisher.
 */
public final class SpawnBiomes {

    private SpawnBiomes() {}

    public static void register() {
        CompatAdapters.register("biomes.parameters",
                "com.ninni.spawn.mixin.MultiNoiseBiomeSourceMixin", SpawnBiomes::setUp);
    }

    private static boolean setUp() {
        MethodHandle handler = Reflect.mergedMethod(MultiNoiseBiomeSource.class,
                "$spawn$restoreDroppedBiomes", false,
                Climate.ParameterList.class, Climate.ParameterList.class);
        // With no handler found, setUp reports false and leaves the finisher as it was.
        if (handler == null) return false;
        BiolithParameters.finisher = (source, list) -> {
            try {
                // The (Object) cast sets the call-site return type, so invoke converts the
                // handler's ParameterList result; any Throwable is rethrown unchecked.
                return (Object) handler.invoke((MultiNoiseBiomeSource) source, (Climate.ParameterList) list);
            } catch (Throwable t) {
                throw Reflect.unchecked(t);
            }
        };
        return true;
    }
}
