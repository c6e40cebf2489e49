/*
 * Lets code run with these hooks switched off for the current thread only. runVanilla() sets a
 * thread-local flag around the task. A global count of active runs lets enabled() return true
 * without reading the thread-local when none is running.
 */
package dev.milemex.generatoraccelerator2.dfc.runtime;

import java.util.concurrent.atomic.AtomicInteger;

public final class DfcHooks {
    private DfcHooks() {}

    private static final ThreadLocal<Boolean> DISABLED = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private static final AtomicInteger OVERRIDES = new AtomicInteger();

    public static boolean enabled() {

        return OVERRIDES.get() == 0 || !DISABLED.get();
    }

    public static void runVanilla(Runnable r) {
        OVERRIDES.incrementAndGet();
        boolean prev = DISABLED.get();
        DISABLED.set(Boolean.TRUE);
        try {
            r.run();
        } finally {
            // Restoring the previous value rather than false keeps an outer runVanilla() disabled
            // after a nested one finishes.
            DISABLED.set(prev);
            OVERRIDES.decrementAndGet();
        }
    }
}
