package dev.milemex.generatoraccelerator2.dfc.runtime;

import java.util.IdentityHashMap;
import java.util.function.Supplier;

import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Per-thread memo shared by mapping passes so that a node reached through several parents is mapped once
 * and the result reused, keeping shared subtrees shared. Disabled via
 * {@code -Dgeneratoraccelerator2.mapAllMemo.off}.
 */
public final class MapAllMemo {

    private MapAllMemo() {
    }

    /**
     * Per-thread installed memo.
     */
    private static final class Current {
        IdentityHashMap<Object, DensityFunction> memo;
    }

    private static final ThreadLocal<Current> CURRENT = ThreadLocal.withInitial(Current::new);
    /**
     * Boolean.getBoolean: only the exact value "true" disables it.
     */
    private static volatile boolean enabled = !Boolean.getBoolean("generatoraccelerator2.mapAllMemo.off");

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    /**
     * The installed memo, or null when none is installed on this thread.
     */
    public static java.util.IdentityHashMap<Object, DensityFunction> current() {
        return CURRENT.get().memo;
    }

    /**
     * Runs {@code body} with {@code memo} installed, restoring the previous memo on exit.
     */
    public static <T> T with(IdentityHashMap<Object, DensityFunction> memo, java.util.function.Supplier<T> body) {
        // When disabled no memo is installed, so lookup() inside body builds every node anew.
        if (!enabled) {
            return body.get();
        }
        Current current = CURRENT.get();
        IdentityHashMap<Object, DensityFunction> previous = current.memo;
        // Nesting is supported: an inner with() shadows and then restores the outer memo.
        current.memo = memo;
        try {
            return body.get();
        } finally {
            // Restored in finally so an exception in body can't leave a stale memo installed on
            // this thread.
            current.memo = previous;
        }
    }

    /**
     * Reuses the mapped result for an already-seen key, else builds via {@code mapped} and records it. With
     * no memo installed, each call just builds.
     */
    public static DensityFunction lookup(Object key, java.util.function.Supplier<DensityFunction> mapped) {
        IdentityHashMap<Object, DensityFunction> memo = CURRENT.get().memo;
        if (memo == null) {
            return mapped.get();
        }
        // A null result is not recorded as seen, so a builder returning null reruns each time.
        DensityFunction result = memo.get(key);
        if (result == null) {
            result = mapped.get();
            memo.put(key, result);
        }
        return result;
    }
}
