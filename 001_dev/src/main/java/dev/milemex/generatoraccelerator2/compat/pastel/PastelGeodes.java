/*
 * Registers two compatibility adapters for Pastel under hook keys and mixin names that
 * PastelMixins also lists. The geode adapter runs bindTail. It scans GeodeFeature's declared
 * methods for exactly one Pastel handler of the expected shape, turns it into a MethodHandle, and
 * stores a lambda that calls it in FeatureWraps.geodeTail. The "state.poiSkip" adapter calls
 * PoiStates.keepOnServerThread and reports success. bindTail returns false when there is no match,
 * more than one match, or a reflection failure, and in those cases it leaves geodeTail unassigned.
 */
package dev.milemex.generatoraccelerator2.compat.pastel;

import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.compat.Reflect;
import dev.milemex.generatoraccelerator2.features.fast.FeatureWraps;
import dev.milemex.generatoraccelerator2.state.PoiStates;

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
 * Pastel geodes. Pastel's geode handler is merged into {@link GeodeFeature} under a name
 * ending in {@code $generate}; it is found by shape and bound as the geode tail.
 */
public final class PastelGeodes {

    private PastelGeodes() {}

    public static void register() {
        // The geode hook key comes from FeatureTargets.compatKey("geode"), the same call
        // PastelMixins uses for its entry. The adapter's result is whatever bindTail returns.
        CompatAdapters.register(FeatureTargets.compatKey("geode"), PastelMixins.GEODE_ORES,
                PastelGeodes::bindTail);
        // Unlike the geode adapter, this setup has no failure path and always returns true once
        // keepOnServerThread returns.
        CompatAdapters.register("state.poiSkip", PastelMixins.SERVER_LEVEL, () -> {
            PoiStates.keepOnServerThread();
            return true;
        });
    }

    public static boolean bindTail() {
        // Arrays.equals compares the parameter types element by element and in order. A candidate
        // with the two types swapped, or with an extra parameter, is skipped.
        Class<?>[] params = {FeaturePlaceContext.class, CallbackInfoReturnable.class};
        Method found = null;
        for (Method m : Reflect.declaredMethods(GeodeFeature.class)) {
            if (m.getName().endsWith("$generate")
                    && !Modifier.isStatic(m.getModifiers())
                    && m.getReturnType() == void.class
                    && Arrays.equals(m.getParameterTypes(), params)) {
                if (found != null) {
                    // More than one match would make the binding a guess.
                    return false;
                }
                found = m;
            }
        }
        // Nothing matched, so no handler is bound.
        if (found == null) {
            return false;
        }
        try {
            // Access checks are turned off first, so unreflect also works when the handler is not
            // public.
            found.setAccessible(true);
            MethodHandle handler = MethodHandles.lookup().unreflect(found);
            // The handle is for an instance method, so its first argument is the receiver: the
            // feature cast to Feature, followed by the context.
            FeatureWraps.geodeTail = (feature, ctx) -> {
                try {
                    // Each call builds a fresh callback named "place", not cancellable, with an
                    // initial return value of Boolean.TRUE. Nothing here reads that callback after
                    // the handler runs.
                    handler.invoke((Feature) feature, (FeaturePlaceContext) ctx,
                            new CallbackInfoReturnable<>("place", false, Boolean.TRUE));
                } catch (Throwable t) {
                    // Any Throwable from the handler is passed through Reflect.unchecked and
                    // thrown again, so a failing handler surfaces from the geode call instead of
                    // being ignored.
                    throw Reflect.unchecked(t);
                }
            };
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }
}
