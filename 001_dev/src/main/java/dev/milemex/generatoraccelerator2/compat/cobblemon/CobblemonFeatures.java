/*
 * Registers an adapter under the simpleBlock feature compat key that installs
 * FeatureWraps.simpleBlock as a call to Cobblemon's merged place handler on SimpleBlockFeature.
 * Each call builds a fresh cancellable callback and runs the handler with the feature, context,
 * state, position and level. The callback's outcome becomes the hook's result: the handler's
 * return value when it cancelled, otherwise null.
 */
package dev.milemex.generatoraccelerator2.compat.cobblemon;

import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.compat.Reflect;
import dev.milemex.generatoraccelerator2.features.fast.FeatureWraps;

import java.lang.invoke.MethodHandle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.SimpleBlockFeature;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Runs Cobblemon's {@code SimpleBlockFeatureMixin} handler from GA2's simple
 * block placement, so its check still applies there.
 */
public final class CobblemonFeatures {
    private CobblemonFeatures() {}

    public static void register() {
        CompatAdapters.register(FeatureTargets.compatKey("simpleBlock"),
            CobblemonMixins.SIMPLE_BLOCK, CobblemonFeatures::setUp);
    }

    private static boolean setUp() {
        MethodHandle handler = Reflect.mergedMethod(SimpleBlockFeature.class,
            "$cobblemon$place", false,
            void.class, FeaturePlaceContext.class, CallbackInfoReturnable.class,
            BlockState.class, BlockPos.class, WorldGenLevel.class);
        // With no handler found, setup fails and this adapter leaves simpleBlock unset.
        if (handler == null) return false;
        FeatureWraps.simpleBlock = (feature, ctx, state, pos, level) -> {
            // A new callback for each placement keeps one call's cancellation from carrying into
            // the next. The true flag makes it cancellable, which the handler needs in order to
            // stop placement.
            CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("place", true);
            try {
                handler.invoke((Feature<?>) feature, (FeaturePlaceContext<?>) ctx, cir,
                    (BlockState) state, (BlockPos) pos, (WorldGenLevel) level);
            } catch (Throwable t) {
                throw Reflect.unchecked(t);
            }
            // null when the handler let placement go on.
            return cir.isCancelled() ? cir.getReturnValue() : null;
        };
        return true;
    }
}
