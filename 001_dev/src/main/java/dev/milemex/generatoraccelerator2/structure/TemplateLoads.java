package dev.milemex.generatoraccelerator2.structure;

import com.google.common.cache.CacheBuilder;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.compat.Takeover;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * Loads each structure template once when the template map is concurrent:
 * concurrent misses for the same id wait on a per-id lock and take the result
 * of the load that ran.
 */
public final class TemplateLoads {
    private TemplateLoads() {}

    public static final boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.templateLoads"));

    private static final HookTargets.Hook HOOK = HookTargets.hook("structures.templateLoads");

    // Per key: one load runs at a time, everyone else waits and takes its result.
    // Loads of different keys don't block one another.
    private static final ConcurrentHashMap<Object, Object> LOADING = new ConcurrentHashMap<>();

    public static Object get(Map<Object, Object> map, Object id, Function<Object, Object> load, Operation<Object> original) {
        // Without a concurrent map the per-id protocol below could not rely on putIfAbsent, so the
        // original loader runs.
        if (!ENABLED || !(map instanceof ConcurrentMap<?, ?>) || !HOOK.allowed()) {
            return original.call(new Object[] {map, id, load});
        }

        ConcurrentMap<Object, Object> templates = (ConcurrentMap<Object, Object>) map;
        Object kept = templates.get(id);
        // A hit skips the lock entirely.
        if (kept != null) return kept;

        Object lock = new Object();
        Object held = LOADING.putIfAbsent(id, lock);
        // Every thread loading this id synchronizes on the single lock object stored in LOADING.
        if (held != null) lock = held;
        try {
            synchronized (lock) {
                // Rechecked under the lock, since the holder before us may have just stored the
                // template.
                kept = templates.get(id);
                if (kept != null) {
                    WAITED.increment();
                    return kept;
                }
                Object loaded = load.apply(id);
                // A null load is not stored, so the next caller tries again.
                if (loaded == null) return null;
                LOADED.increment();
                // Keep whichever copy reached the map first.
                kept = templates.putIfAbsent(id, loaded);
                return kept != null ? kept : loaded;
            }
        } finally {
            // remove(id, lock) only drops our own mapping, never a newer lock another thread
            // installed after ours was removed.
            LOADING.remove(id, lock);
        }
    }

    /**
     * A soft-valued concurrent map for the template cache, only when modernfix's
     * dynamic structure manager mixin was cancelled; otherwise null.
     */
    @Nullable
    public static <K, V> Map<K, V> repository() {
        if (!Takeover.cancelled().containsKey(
                "org.embeddedt.modernfix.common.mixin.perf.dynamic_structure_manager.StructureManagerMixin")) {
            return null;
        }
        // Soft values let the collector drop templates under memory pressure; they reload on the
        // next miss.
        return CacheBuilder.newBuilder().softValues().<K, V>build().asMap();
    }

    public static final LongAdder LOADED = new LongAdder();
    /** Lookups that found the template loaded by another caller while waiting. */
    public static final LongAdder WAITED = new LongAdder();
}
