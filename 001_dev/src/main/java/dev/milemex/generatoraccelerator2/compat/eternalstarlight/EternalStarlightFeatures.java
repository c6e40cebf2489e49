/*
 * Connects Eternal Starlight's snow-and-freeze mixin handler to GA2's fast feature path. register
 * files setUp as the readiness check for the snowAndFreeze feature key. setUp finds the mod's
 * merged handler and, if it is found, installs it as FeatureWraps.ice so GA2's snow and ice step
 * calls it.
 */
package dev.milemex.generatoraccelerator2.compat.eternalstarlight;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.compat.Reflect;
import dev.milemex.generatoraccelerator2.features.fast.FeatureWraps;

import java.lang.invoke.MethodHandle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.SnowAndFreezeFeature;

public final class EternalStarlightFeatures {

    private EternalStarlightFeatures() {}

    public static void register() {
        CompatAdapters.register(FeatureTargets.compatKey("snowAndFreeze"),
                EternalStarlightMixins.SNOW_AND_FREEZE, EternalStarlightFeatures::setUp);
    }

    /**
     * The name test keeps only methods ending in "$place" whose name also contains
     * "eternal_starlight". A handler matching only one of the two conditions is skipped.
     */
    private static boolean setUp() {
        // Eternal Starlight's merged "$place" handler on the snow and freeze feature.
        MethodHandle handler = Reflect.mergedMethod(SnowAndFreezeFeature.class,
                n -> n.endsWith("$place") && n.contains("eternal_starlight"),
                false, boolean.class,
                WorldGenLevel.class, BlockPos.class, BlockState.class, int.class, Operation.class);
        // With no handler, setUp returns false and leaves FeatureWraps.ice unchanged.
        if (handler == null) return false;
        // The feature is passed first, as the receiver of the merged method, followed by the
        // original operation. Any Throwable is rethrown through Reflect.unchecked so that the
        // lambda needs no throws clause.
        FeatureWraps.ice = (feature, level, origin, state, minimalHeight, original) -> {
            try {
                return (boolean) handler.invoke((Feature<?>) feature, (WorldGenLevel) level,
                        (BlockPos) origin, (BlockState) state, minimalHeight, (Operation<Boolean>) original);
            } catch (Throwable t) {
                throw Reflect.unchecked(t);
            }
        };
        return true;
    }
}
