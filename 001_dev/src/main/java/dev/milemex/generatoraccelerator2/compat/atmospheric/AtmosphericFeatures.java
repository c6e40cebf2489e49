package dev.milemex.generatoraccelerator2.compat.atmospheric;

import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.compat.Reflect;
import dev.milemex.generatoraccelerator2.features.fast.FeatureWraps;

import java.lang.invoke.MethodHandle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.feature.SnowAndFreezeFeature;

/** Routes GA2's snow and ice step through Atmospheric's merged shouldSnow handler. */
public final class AtmosphericFeatures {

    private AtmosphericFeatures() {}

    public static void register() {
        CompatAdapters.register(FeatureTargets.compatKey("snowAndFreeze"),
                AtmosphericMixins.SNOW_AND_FREEZE, AtmosphericFeatures::setUp);
    }

    /**
     * Looks up the merged handler on SnowAndFreezeFeature; when it cannot be found, returning
     * false lets the caller know the adapter did not set up.
     */
    private static boolean setUp() {
        MethodHandle handler = Reflect.mergedMethod(SnowAndFreezeFeature.class, "$shouldSnow", false,
                boolean.class, Biome.class, LevelReader.class, BlockPos.class);
        if (handler == null) {
            return false;
        }
        // The handler is called with the feature, biome, level reader and block position it was
        // found with, in that order.
        return FeatureWraps.claimSnow((feature, biome, level, origin) -> {
            try {
                return (boolean) handler.invoke(feature, biome, level, origin);
            } catch (Throwable t) {
                // Rethrows whatever the handler threw, unchecked, rather than wrapping it in a
                // checked exception the lambda cannot declare.
                throw Reflect.unchecked(t);
            }
        });
    }
}
