package dev.milemex.generatoraccelerator2.compat.lithostitched;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.LongAdder;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;

/**
 * Lithostitched's injector biome source without repeated climate evaluation: its climate lookup can be handed a
 * point already sampled, its base lookup a base biome already resolved, and the base lookup it runs itself is
 * re-served the injector's own Climate.TargetPoint at the same position.
 */
public final class LithostitchedGpuBiomes {
    static final String INJECTOR_SOURCE = "dev.worldgen.lithostitched.impl.worldgen.biomeinjector.internal.InjectorBiomeSource";

    // Set once a climate point has been sampled outside a handed scope; re-serving is skipped until then.
    private static volatile boolean sampling;

    private LithostitchedGpuBiomes() {
    }

    /** Per-thread slots: the handed point and base (null = none) and the last outer point sampled. */
    private static final class Pending {
        Climate.TargetPoint point;
        Holder<Biome> base;
        boolean pointTaken;
        boolean baseTaken;
        // The outer TargetPoint to re-serve, keyed by sampler and position.
        Climate.Sampler sampled;
        int sx;
        int sy;
        int sz;
        Climate.TargetPoint sampledPoint;
        boolean inBase;
    }

    public static final LongAdder REUSED_POINTS = new LongAdder();
    /**
     * Each thread keeps its own slots, so concurrent chunk threads never see each other's handed
     * point or base.
     */
    private static final ThreadLocal<Pending> PENDING = ThreadLocal.withInitial(Pending::new);

    public static final LongAdder HANDED_POINTS = new LongAdder();

    public static boolean isInjector(@Nullable BiomeSource source) {
        return source != null && source.getClass().getName().equals(INJECTOR_SOURCE);
    }

    /** The injector's base source, or null unless its direct and root delegates are the same plain MultiNoiseBiomeSource. */
    @Nullable
    public static MultiNoiseBiomeSource base(BiomeSource injector) {
        try {
            Method direct = injector.getClass().getMethod("directDelegate");
            Method root = injector.getClass().getMethod("rootDelegate");
            Object d = direct.invoke(injector);
            Object r = root.invoke(injector);
            // Identity check: both delegates must be the very same instance, and subclasses of
            // MultiNoiseBiomeSource are rejected.
            return d == r && d != null && d.getClass() == MultiNoiseBiomeSource.class
                    ? (MultiNoiseBiomeSource) d : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null; // missing or failing accessors: not substitutable
        }
    }

    /** Injector sampling with the lookup already hand-scoped to {@code point}/{@code base}. */
    public static Holder<Biome> inject(BiomeSource injector, int x, int y, int z,
            @Nullable Climate.Sampler sampler, Climate.TargetPoint point, Holder<Biome> base) {
        Pending p = PENDING.get();
        p.point = point;
        p.base = base;
        try {
            return injector.getNoiseBiome(x, y, z, sampler);
        } finally {
            p.point = null;
            p.base = null;
        }
    }

    /** Whether a trial injector lookup takes the handed base biome, i.e. whether its base lookup is wrapped. */
    public static boolean takesHandedLookups(BiomeSource injector, Climate.Sampler sampler, Holder<Biome> anyBiome) {
        Pending p = PENDING.get();
        // Flags are reset before the trial so only the trial's own lookup can set them.
        p.baseTaken = false;
        p.pointTaken = false;
        try {
            // The trial point comes from the sampler at the origin, so this call runs one real
            // climate sample.
            inject(injector, 0, 0, 0, sampler, sampler.sample(0, 0, 0), anyBiome);
        } catch (RuntimeException e) {
            return false; // the trial lookup failed: not usable
        }
        return p.baseTaken;
    }

    /** The injector's climate lookup: the handed point when one is set (no re-evaluation), else the original call. */
    public static Climate.TargetPoint point(Climate.Sampler sampler, int x, int y, int z,
            Operation<Climate.TargetPoint> original) {
        Pending p = PENDING.get();
        if (p.point != null) {
            p.pointTaken = true;
            HANDED_POINTS.increment();
            return p.point;
        }
        Climate.TargetPoint sampled = original.call(sampler, x, y, z);
        // Remember the outer point so the base's sampling below can re-serve it.
        p.sampled = sampler;
        p.sx = x;
        p.sy = y;
        p.sz = z;
        p.sampledPoint = sampled;
        if (!sampling) {
            sampling = true;
        }
        return sampled;
    }

    /** The base multi-noise lookup: the outer lookup's own base when one is set, else the original call. */
    public static Holder<Biome> base(BiomeResolver resolver, int x, int y, int z, Climate.Sampler sampler,
            Operation<Holder<Biome>> original) {
        Pending p = PENDING.get();
        if (p.base != null) {
            p.baseTaken = true;
            return p.base;
        }
        // Only the outermost base lookup clears the state, so nested base calls on the same thread
        // keep the outer point available.
        boolean outer = !p.inBase;
        p.inBase = true;
        try {
            return original.call(resolver, x, y, z, sampler);
        } finally {
            if (outer) {
                p.inBase = false;
                // The remembered outer point is only served within this base lookup.
                p.sampled = null;
                p.sampledPoint = null;
            }
        }
    }

    /** The re-serve, only inside the injection's own base sampling at the outer point. */
    @Nullable
    public static Climate.TargetPoint reused(Climate.Sampler sampler, int x, int y, int z) {
        // Cheap early exit before touching the thread-local while no point has been sampled yet.
        if (!sampling) {
            return null;
        }
        Pending p = PENDING.get();
        // The sampler is matched by identity and the position exactly, so a different sampler or
        // block returns null and is sampled normally.
        if (p.inBase && p.sampled == sampler && p.sx == x && p.sy == y && p.sz == z) {
            REUSED_POINTS.increment();
            return p.sampledPoint;
        }
        return null;
    }
}
