/*
 * Registers an adapter under the carver compat key. When set up, the adapter looks up Citadel's
 * merged surface-rule handler on NoiseBasedChunkGenerator and installs a call to it as
 * CarverRunner.surfaceRuleModifier, so GA2's cave carving gets the same merged rules. Setup
 * reports false when the handler cannot be found.
 */
package dev.milemex.generatoraccelerator2.compat.citadel;

import dev.milemex.generatoraccelerator2.carver.CarverRunner;
import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.compat.Reflect;

import java.lang.invoke.MethodHandle;

import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.SurfaceRules;

/**
 * Routes GA2's cave carving through Citadel's surface rule merge.
 */
public final class CitadelRules {
    private CitadelRules() {}

    public static void register() {
        CompatAdapters.register("carvers.applyCarvers",
                CitadelMixins.GENERATOR, CitadelRules::setUp);
    }

    private static boolean setUp() {
        MethodHandle handler = Reflect.mergedMethod(NoiseBasedChunkGenerator.class,
                "$citadel$mergeSurfaceRules", false,
                SurfaceRules.RuleSource.class, SurfaceRules.RuleSource.class);
        // Returning before the assignment leaves surfaceRuleModifier as it was and tells
        // CompatAdapters that setup failed.
        if (handler == null) return false;
        CarverRunner.surfaceRuleModifier = (generator, rule) -> {
            try {
                return (SurfaceRules.RuleSource) handler.invoke(
                    (NoiseBasedChunkGenerator) generator, (SurfaceRules.RuleSource) rule);
            } catch (Throwable t) {
                // Any Throwable from the handler leaves the lambda through Reflect.unchecked, so
                // callers of the modifier see the handler's failure.
                throw Reflect.unchecked(t);
            }
        };
        return true;
    }
}
