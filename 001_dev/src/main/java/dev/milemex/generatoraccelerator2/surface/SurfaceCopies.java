/*
 * Hands each thread its own copy of a shared SurfaceSystem when copies are needed, and the shared
 * one otherwise. A weakly keyed map holds one ThreadLocal per shared system; a thread's first call
 * builds the copy and later calls reuse it.
 */
package dev.milemex.generatoraccelerator2.surface;

import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.mixin.surface.SurfaceSystemAccessor;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceSystem;

public final class SurfaceCopies {

    private SurfaceCopies() {
    }

    /**
     * On unless the property is exactly "false"; unset leaves it on.
     */
    public static final boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.surfaceCopies"));

    private static final HookTargets.Hook BUILD = HookTargets.hook("surface.buildSurface");

    public static final LongAdder MADE = new LongAdder();

    /**
     * Weak keys drop an entry once its shared system is unreachable.
     */
    private static final Map<SurfaceSystem, ThreadLocal<SurfaceSystem>> COPIES =
            Collections.synchronizedMap(new WeakHashMap<>());

    public static boolean needed() {
        return (!BUILD.unchanged() && !BUILD.allowed()) || ColumnHooks.keepsSystemState();
    }

    public static SurfaceSystem forThread(SurfaceSystem shared, RandomState randomState) {
        if (!ENABLED || !needed()) return shared;
        ThreadLocal<SurfaceSystem> local = COPIES.computeIfAbsent(shared, s -> new ThreadLocal<>());
        SurfaceSystem copy = local.get();
        if (copy == null) {
            // Built with this first call's randomState; later calls on this thread reuse it
            // whatever they pass.
            copy = copy(shared, randomState);
            local.set(copy);
        }
        return copy;
    }

    static SurfaceSystem copy(SurfaceSystem shared, RandomState randomState) {
        SurfaceSystemAccessor accessor = (SurfaceSystemAccessor) shared;
        MADE.increment();
        // Only the random state comes from the caller; the rest is read from the shared system.
        return new SurfaceSystem(
                randomState,
                accessor.ga2$defaultBlock(),
                accessor.ga2$seaLevel(),
                accessor.ga2$noiseRandom());
    }
}
