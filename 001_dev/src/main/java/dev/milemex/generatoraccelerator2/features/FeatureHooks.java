package dev.milemex.generatoraccelerator2.features;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The per-thread vanilla override and the global enabled gate for the accelerated feature paths.
 *
 * <p>{@link #runVanilla} reads the current state, overrides it, and restores it, so nested sections
 * compose without needing a stack.
 */
public final class FeatureHooks {
    private FeatureHooks() {
    }

    /** Per-thread "accelerated path disabled" flag. Threads start on the accelerated path. */
    private static final ThreadLocal<Boolean> DISABLED = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Total {@link #runVanilla} sections currently open across all threads. When zero, no thread can be
     * bailing out, so {@link #enabled()} skips the {@link #DISABLED} {@link ThreadLocal} read.
     */
    private static final AtomicInteger OVERRIDES = new AtomicInteger();

    /** True when the fast path should run (global switch on AND not inside a vanilla bail-out). */
    public static boolean enabled() {
        // When no thread is inside runVanilla, the thread-local read is skipped. A nonzero count
        // from another thread only costs this thread the extra read.
        return (OVERRIDES.get() == 0 || !DISABLED.get())
            && FeaturesConfig.enabled();
    }

    /** Run a vanilla method body with the accelerated fast path on this thread disabled (save/restore). */
    public static void runVanilla(Runnable r) {
        OVERRIDES.incrementAndGet();
        // The previous flag is saved so that a nested runVanilla restores "disabled" rather than
        // re-enabling the outer section.
        boolean prev = DISABLED.get();
        DISABLED.set(Boolean.TRUE);
        try {
            r.run();
        } finally {
            DISABLED.set(prev);
            OVERRIDES.decrementAndGet();
        }
    }
}
