package dev.milemex.generatoraccelerator2.dfc.runtime;

import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.world.level.biome.Climate;

/**
 * The translation from a vanilla {@link Climate.Sampler} to the {@link BoundSampler} that backs it. A known sampler resolves directly; an
 * unknown one goes through an optional external resolver.
 */
public final class SamplerWrappers {

    /** The external resolver for samplers that {@link BoundSampler#lookup} doesn't know, or {@code null} when none is installed. */
    @Nullable
    public static volatile Function<Climate.Sampler, BoundSampler> resolver;

    private SamplerWrappers() {}

    /** The bound sampler for a vanilla sampler, or null when it is unknown and no resolver supplies one. */
    @Nullable
    public static BoundSampler resolve(Climate.Sampler sampler) {
        // Known samplers never reach the resolver, so an installed resolver cannot override a
        // direct lookup.
        BoundSampler bound = BoundSampler.lookup(sampler);
        if (bound == null) {
            // Read the volatile field once so a concurrent reset to null between the check and the
            // call cannot cause a null dereference.
            Function<Climate.Sampler, BoundSampler> r = resolver;
            if (r != null) {
                bound = r.apply(sampler);
            }
        }
        return bound;
    }
}
