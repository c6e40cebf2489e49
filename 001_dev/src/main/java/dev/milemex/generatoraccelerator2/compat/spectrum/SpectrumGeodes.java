package dev.milemex.generatoraccelerator2.compat.spectrum;

import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.compat.Reflect;
import dev.milemex.generatoraccelerator2.features.fast.FeatureWraps;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.GeodeFeature;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Spectrum, geodes with gem ore veins.
 *
 * <p>{@code GeodesGenerateWithGemstoneOresMixin} adds a handler to {@link GeodeFeature} that takes the place
 * context and a {@code CallbackInfoReturnable}. GA2's faster geodes call that handler as their tail.</p>
 */
public final class SpectrumGeodes {
    private SpectrumGeodes() {}

    public static void register() {
        CompatAdapters.register(FeatureTargets.compatKey("geode"),
                "de.dafuqs.spectrum.mixin.GeodesGenerateWithGemstoneOresMixin", SpectrumGeodes::bindTail);
    }

    /** Binds the single merged {@code $generate} handler as the geode tail; false if it is missing or ambiguous. */
    static boolean bindTail() {
        Class<?>[] params = {FeaturePlaceContext.class, CallbackInfoReturnable.class};
        Method found = null;
        // Merged handler names carry a mod prefix, so only the suffix and exact signature are
        // matched.
        for (Method m : Reflect.declaredMethods(GeodeFeature.class)) {
            if (m.getName().endsWith("$generate")
                    && !Modifier.isStatic(m.getModifiers())
                    && m.getReturnType() == void.class
                    && java.util.Arrays.equals(m.getParameterTypes(), params)) {
                // A second match makes the target ambiguous; binding neither is preferred to
                // guessing.
                if (found != null) {
                    return false;
                }
                found = m;
            }
        }
        if (found == null) {
            return false;
        }
        try {
            // Merged handlers are usually private, so access is opened before unreflecting.
            found.setAccessible(true);
            MethodHandle handler = MethodHandles.lookup().unreflect(found);
            // A fresh callback per call, since the callback holds state.
            FeatureWraps.geodeTail = (feature, ctx) -> {
                try {
                    handler.invoke((Feature) feature, (FeaturePlaceContext) ctx,
                            new CallbackInfoReturnable<>("place", false, Boolean.TRUE));
                } catch (Throwable t) {
                    throw Reflect.unchecked(t);
                }
            };
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }
}
