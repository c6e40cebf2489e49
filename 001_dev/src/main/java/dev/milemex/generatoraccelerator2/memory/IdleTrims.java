package dev.milemex.generatoraccelerator2.memory;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Lets registered caches give back memory they have not used lately.
 *
 * <p>Every {@value #PERIOD_TICKS} ticks each {@link Trimmable} is asked to trim
 * what sat idle; under {@link MemoryPressure memory pressure} it may drop
 * everything.
 */
public final class IdleTrims {

    private IdleTrims() {
    }

    /** Ticks between scans. */
    static final int PERIOD_TICKS = 4 * 50;

    /**
     * How long a cache must sit untouched before it counts as idle: 30 seconds.
     */
    public static final long IDLE_NANOS = 30_000_000_000L;

    /** The registered caches, held weakly. */
    private static final Set<Trimmable> ALL = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>()));

    /** Ticks since the last scan. */
    private static int ticks;

    /**
     * Registers a cache; it is held weakly.
     */
    public static void register(Trimmable cache) {
        ALL.add(cache);
    }

    /**
     * Trims the idle caches every {@value #PERIOD_TICKS} ticks.
     */
    public static void tick() {
        // Ticks are counted without a lock, so this expects to be called from a single thread.
        if (++ticks < PERIOD_TICKS) {
            return;
        }
        ticks = 0;
        // The pressure flag is read once per scan and every cache gets the same value.
        trim(MemoryPressure.high());
    }

    /**
     * On entering memory pressure: trims everything without waiting for the period.
     */
    static void trimAll() {
        trim(true);
    }

    /**
     * Asks every registered cache to trim; {@code pressure} lets them drop everything.
     */
    private static void trim(boolean pressure) {
        Trimmable[] caches;
        // Iterating a synchronized set needs its lock; the copy lets trimIdle run without holding
        // it, so a cache can register during a scan.
        synchronized (ALL) {
            caches = ALL.toArray(new Trimmable[0]);
        }
        // Sample the time once per scan, not once per cache.
        long now = System.nanoTime();
        for (Trimmable cache : caches) {
            cache.trimIdle(now, pressure);
        }
    }

    /**
     * A cache that can give its memory back.
     */
    public interface Trimmable {

        /**
         * Frees memory that has been idle as of {@code now}, or regardless of use
         * under {@code pressure}.
         */
        void trimIdle(long now, boolean pressure);
    }
}
