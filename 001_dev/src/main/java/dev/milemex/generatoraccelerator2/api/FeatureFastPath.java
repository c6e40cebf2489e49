package dev.milemex.generatoraccelerator2.api;

import dev.milemex.generatoraccelerator2.features.region.Ga2Region;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;

/**
 * Extension point: give a custom {@link Feature} a <b>direct placer</b> that places it into a
 * {@link Ga2Region}. Register per concrete feature class.
 */
@FunctionalInterface
public interface FeatureFastPath {

    /** Sentinel placer return meaning "this config isn't a shape I recognise". */
    Object FALLBACK = new Object();

    /**
     * Place {@code config} into {@code region}. Return {@link #FALLBACK} when this config isn't a
     * shape you can handle.
     */
    Object place(FeaturePlaceContext<?> config, Ga2Region region);

    /** Registry: concrete feature class -> its direct placer. */
    Map<Class<?>, FeatureFastPath> REGISTRY = new ConcurrentHashMap<>();

    /** Register {@code placer} for exactly this feature class (lookups do not consider subclasses). */
    static void register(Class<? extends Feature<?>> featureClass, FeatureFastPath placer) {
        // Replaces any placer already registered for this class.
        REGISTRY.put(featureClass, placer);
    }

    /** The registered path, or null. Empty-registry short-circuit keeps the common "no mod
     *  registered anything" case cheap. */
    static FeatureFastPath lookup(Class<?> featureClass) {
        // Exact-class lookup: a placer registered on a superclass is not returned for its
        // subclasses, unlike DensityFunctionLowering.find.
        return REGISTRY.isEmpty() ? null : REGISTRY.get(featureClass);
    }
}
