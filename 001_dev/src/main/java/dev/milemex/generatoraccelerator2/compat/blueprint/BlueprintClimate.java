package dev.milemex.generatoraccelerator2.compat.blueprint;

import com.google.common.collect.MapMaker;

import dev.milemex.generatoraccelerator2.compat.Reflect;
import dev.milemex.generatoraccelerator2.dfc.runtime.BoundSampler;
import dev.milemex.generatoraccelerator2.dfc.runtime.SamplerWrappers;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import javax.annotation.Nullable;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Teamabnormals Blueprint. When all six functions of a climate sampler are Blueprint's
 * {@code SinglePointCacheDensityFunction}, their {@code base()}s are fed to
 * {@code BoundSampler.forFunctions} and the sampler is aliased to the result. Samplers of any
 * other shape, or that cannot be bound, are remembered as rejected.
 */
public final class BlueprintClimate {
    public static final String MOD_ID = "blueprint";

    private BlueprintClimate() {}

    /** {@code -Dgeneratoraccelerator2.blueprint.climate=false}: leave every Blueprint sampler on its own path. */
    public static final boolean ENABLED = !"false".equals(
            System.getProperty("generatoraccelerator2.blueprint.climate"));

    /** Samplers resolved and aliased to a {@link BoundSampler}. */
    public static final LongAdder ALIASED = new LongAdder();

    /**
     * The binary name uses $ for the nested class, as Class.forName requires.
     */
    private static final String CACHE = "com.teamabnormals.blueprint.core.registry."
            + "BlueprintDensityFunctions$SinglePointCacheDensityFunction";

    /**
     * Proof mode: {@code -Dgeneratoraccelerator2.verify.blueprint=N} recomputes every Nth
     * {@code getTargetPoint} through the sampler's own six functions and {@code target(...)}
     * and counts mismatches.
     */
    private static final int VERIFY_EVERY = Integer.getInteger(
            "generatoraccelerator2.verify.blueprint", 0);
    /**
     * One counter is shared by all threads, so exactly every Nth call across the process is
     * verified, whichever thread makes it.
     */
    private static final AtomicLong VERIFY_COUNTER = new AtomicLong();
    public static final LongAdder VERIFIED = new LongAdder();
    public static final LongAdder DIFFERING = new LongAdder();

    public static boolean verifyNow() {
        // A value of 0 or less disables verification, and the counter is then never touched.
        return VERIFY_EVERY > 0 && VERIFY_COUNTER.incrementAndGet() % VERIFY_EVERY == 0;
    }

    public static void verified(boolean same) {
        VERIFIED.increment();
        if (!same) DIFFERING.increment();
    }

    @Nullable
    private static volatile Class<?> cacheClass;
    @Nullable
    private static volatile MethodHandle base; // cacheClass.base() -> DensityFunction

    /**
     * Weak keys let rejected samplers be collected with their level; the map compares keys by
     * identity.
     */
    private static final ConcurrentMap<Climate.Sampler, Boolean> REJECTED = new MapMaker()
            .weakKeys().concurrencyLevel(8).makeMap();

    public static void register() {
        if (!ENABLED) return;
        try {
            Class<?> c = Class.forName(CACHE, false, BlueprintClimate.class.getClassLoader());
            // asType widens the receiver to DensityFunction so that invokeExact in base can be
            // called with a plain DensityFunction argument.
            base = MethodHandles.publicLookup()
                    .findVirtual(c, "base", MethodType.methodType(DensityFunction.class))
                    .asType(MethodType.methodType(DensityFunction.class, DensityFunction.class));
            // cacheClass is published after base, so a reader who sees a non-null class also sees
            // the handle.
            cacheClass = c;
            // The resolver is installed only once both lookups have succeeded.
            SamplerWrappers.resolver = BlueprintClimate::resolve;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            cacheClass = null; // Blueprint's cache class unavailable: no resolver is installed
        }
    }

    @Nullable
    public static BoundSampler resolve(Climate.Sampler sampler) {
        Class<?> c = cacheClass;
        if (c == null || REJECTED.containsKey(sampler)) return null;
        // Exact class equality, so subclasses of the cache function are rejected too.
        if (sampler.temperature().getClass() != c || sampler.humidity().getClass() != c
                || sampler.continentalness().getClass() != c || sampler.erosion().getClass() != c
                || sampler.depth().getClass() != c || sampler.weirdness().getClass() != c) {
            REJECTED.put(sampler, Boolean.TRUE); // not a Blueprint-shaped sampler: leave it be
            return null;
        }
        BoundSampler bound = BoundSampler.forFunctions(
                base(sampler.temperature()), base(sampler.humidity()),
                base(sampler.continentalness()), base(sampler.erosion()),
                base(sampler.depth()), base(sampler.weirdness()));
        // Rejection is remembered, so a sampler that failed to bind is never rebuilt on later
        // calls.
        if (bound == null) { REJECTED.put(sampler, Boolean.TRUE); return null; }
        BoundSampler.alias(sampler, bound);
        ALIASED.increment();
        return bound;
    }

    private static DensityFunction base(DensityFunction cache) {
        try {
            return (DensityFunction) base.invokeExact(cache);
        } catch (Throwable t) {
            throw Reflect.unchecked(t);
        }
    }
}
