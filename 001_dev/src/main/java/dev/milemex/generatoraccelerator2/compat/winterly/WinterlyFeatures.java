/*
 * Lets Winterly decide where GA2's snow-and-freeze step may place ice. register() ties setUp to
 * the snowAndFreeze compat key and Winterly's top-layer freeze mixin. setUp finds the merged
 * canSetIce method on SnowAndFreezeFeature and passes FeatureWraps.claimSnow a predicate that
 * calls it. setUp returns false when the method is absent, and otherwise returns whatever
 * claimSnow returns.
 */
package dev.milemex.generatoraccelerator2.compat.winterly;

import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.compat.Reflect;
import dev.milemex.generatoraccelerator2.features.fast.FeatureWraps;

import java.lang.invoke.MethodHandle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.SnowAndFreezeFeature;

/**
 * Winterly's frozen surface.
 *
 * <p>Routes GA2's snow-and-freeze step through the mod's merged {@code $winterly$canSetIce}
 * handler.</p>
 */
public final class WinterlyFeatures {

    private WinterlyFeatures() {
    }

    public static void register() {
        CompatAdapters.register(FeatureTargets.compatKey("snowAndFreeze"),
                WinterlyMixins.FREEZE_TOP_LAYER, WinterlyFeatures::setUp);
    }

    private static boolean setUp() {
        // The signature searched is boolean (Biome, LevelReader, BlockPos).
        final MethodHandle canSetIce = Reflect.mergedMethod(SnowAndFreezeFeature.class,
                "$winterly$canSetIce", false,
                boolean.class, Biome.class, LevelReader.class, BlockPos.class);
        if (canSetIce == null) {
            return false;
        }
        return FeatureWraps.claimSnow(
                (feature, biome, level, pos) -> {
                    try {
                        // Casts match the handle's receiver and parameter types; any throwable is
                        // rethrown through Reflect.unchecked.
                        return (boolean) canSetIce.invoke((Feature<?>) feature, (Biome) biome,
                                (LevelReader) level, (BlockPos) pos);
                    } catch (Throwable t) {
                        throw Reflect.unchecked(t);
                    }
                });
    }
}
