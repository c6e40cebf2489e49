package dev.milemex.generatoraccelerator2.compat.repurposedstructures;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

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
 * Repurposed Structures keeps its snow rule in structures. Its merged handler
 * is called with the plain biome snow check as the wrapped original, so GA2's
 * snow and ice step follows the mixin's answer.
 */
public final class RepurposedStructuresFeatures {

    private RepurposedStructuresFeatures() {}

    public static void register() {
        // Registered under the snow and freeze compat key with the mixin's class name; setUp runs
        // only if that mixin is present and answers whether the adapter took hold.
        CompatAdapters.register(FeatureTargets.compatKey("snowAndFreeze"),
                "com.telepathicgrunt.repurposedstructures.mixins.features.SmarterSnowPlacingInStructuresMixin",
                RepurposedStructuresFeatures::setUp);
    }

    @SuppressWarnings("unchecked")
    private static boolean setUp() {
        // The handler is the mixin's merged method on SnowAndFreezeFeature, looked up by name with
        // its exact parameter list; a renamed or reshaped handler yields null.
        MethodHandle handler = Reflect.mergedMethod(SnowAndFreezeFeature.class,
                "$repurposedstructures_smarterSnowPlacingInStructures", false,
                boolean.class, Biome.class, LevelReader.class, BlockPos.class,
                Operation.class);
        // No handler means the adapter is not bound and the caller keeps its own snow step.
        if (handler == null) return false;
        // The vanilla biome check, passed to the handler as the wrapped original.
        Operation<Boolean> original = args -> ((Biome) args[0])
                .shouldSnow((LevelReader) args[1], (BlockPos) args[2]);
        // Every argument is cast to the handler's declared type, so the call fails if the snow
        // step ever passes other types.
        return FeatureWraps.claimSnow((feature, biome, level, pos) -> {
            try {
                return (boolean) handler.invoke((Feature) feature, (Biome) biome,
                        (LevelReader) level, (BlockPos) pos, (Operation) original);
            } catch (Throwable t) {
                // Any throwable from the handler is rethrown unchecked rather than swallowed, so a
                // fault in the mixin surfaces in generation.
                throw Reflect.unchecked(t);
            }
        });
    }
}
