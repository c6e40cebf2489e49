/*
 * Replaces the band map held in a surface system's bandsLookup field with a ConcurrentHashMap
 * holding the same entries, so it can be filled from several threads. The field is located by
 * reflection once, on first use, and cached. If lookup fails, every later call does nothing.
 */
package dev.milemex.generatoraccelerator2.compat.biomeswevegone;

import dev.milemex.generatoraccelerator2.Ga2Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.levelgen.SurfaceSystem;

import org.slf4j.Logger;

/**
 * Makes BWG's band map on {@code SurfaceSystem.bandsLookup} safe for a
 * parallel surface step by swapping it for a {@code ConcurrentHashMap}.
 */
public final class BiomesWeveGoneBands {
    private BiomesWeveGoneBands() {
    }

    private static final Logger LOGGER = Ga2Log.get("Compat");

    /**
     * Null when the lookup failed or the field did not match; read without locking after resolved
     * is true.
     */
    private static volatile Field field;
    /**
     * Set true even when the lookup fails, so the reflective search runs at most once.
     */
    private static volatile boolean resolved;

    /**
     * Swaps the band map for a {@code ConcurrentHashMap} on one surface system,
     * keeping its entries.
     */
    public static void makeConcurrent(SurfaceSystem system) {
        // Skips silently when the field could not be resolved; the failure was logged once during
        // resolution.
        Field f = field();
        if (f == null) {
            return;
        }
        try {
            Object map = f.get(system);
            // A null value or an existing ConcurrentHashMap is left as is, so repeated calls on
            // one system are harmless.
            if (map instanceof Map m && !(map instanceof ConcurrentHashMap)) {
                var concurrent = new ConcurrentHashMap<>();
                concurrent.putAll(m);
                f.set(system, concurrent);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Failures are logged and swallowed, leaving the original map in place.
            LOGGER.warn("BWG band tables: parallel-surface patch failed: {}", e.toString());
        }
    }

    /**
     * Double-checked lazy resolution; the volatile flag makes the field write visible to threads
     * that skip the lock.
     */
    private static Field field() {
        if (!resolved) {
            synchronized (BiomesWeveGoneBands.class) {
                if (!resolved) {
                    try {
                        var f = SurfaceSystem.class.getDeclaredField("bandsLookup");
                        // only an instance field holding a Map is patched
                        if (Map.class.isAssignableFrom(f.getType()) && !Modifier.isStatic(f.getModifiers())) {
                            f.setAccessible(true);
                            field = f;
                        }
                    } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                        LOGGER.warn("BWG band tables not found on surface system ({}) -> unpatched; " +
                                "if filled concurrently, set parallelSurface = false", e.toString());
                    }
                    resolved = true;
                }
            }
        }
        return field;
    }
}
