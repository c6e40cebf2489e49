package dev.milemex.generatoraccelerator2.features.modded;

import dev.milemex.generatoraccelerator2.Ga2Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import javax.annotation.Nullable;

import sun.misc.Unsafe;

/**
 * One copy of a feature per thread.
 *
 * <p>Copies are made without running a constructor: the instance is allocated and its
 * fields are copied one by one. Where a type cannot be copied, {@code null} is returned
 * and the type is not tried again.
 */
public final class FeatureCopies {
    private FeatureCopies() {}

    /** Per-thread copies made so far. */
    public static final LongAdder MADE = new LongAdder();

    // One map per thread, so no locking is needed.
    private static final ThreadLocal<IdentityHashMap<Object, Object>> COPIES =
            ThreadLocal.withInitial(IdentityHashMap::new);
    private static final Map<Class<?>, Boolean> FAILED = new ConcurrentHashMap<>();

    /**
     * Read once when the class loads. Null here turns off copying for every type.
     */
    @Nullable private static final Unsafe UNSAFE = unsafe();

    /** This thread's copy of the feature, or {@code null} when there is no copy to be had. */
    @Nullable
    public static Object forThread(Object feature) {
        IdentityHashMap<Object, Object> copies = COPIES.get();
        Object copy = copies.get(feature);
        if (copy == null) {
            copy = copy(feature);
            // A failed copy is not stored, so every later call for it comes back here and stops at
            // the FAILED check.
            if (copy == null) return null;
            copies.put(feature, copy);
            copies.put(copy, copy); // a copy passed back in maps to itself
            MADE.increment();
        }
        return copy;
    }

    @Nullable
    private static Object copy(Object o) {
        Class<?> type = o.getClass();
        // Without Unsafe, or once a type has failed, no copy is attempted.
        if (UNSAFE == null || FAILED.containsKey(type)) return null;
        try {
            Object copy = UNSAFE.allocateInstance(type); // skips the constructor
            // Walks every class in the chain up to Object. The copy is shallow: reference fields
            // still point at the original's objects.
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    // Static fields belong to the class, not the instance.
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    f.setAccessible(true);
                    f.set(copy, f.get(o));
                }
            }
            return copy;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // putIfAbsent logs the warning once per type, even when several threads fail at the
            // same time.
            if (FAILED.putIfAbsent(type, Boolean.TRUE) == null) {
                Ga2Log.get("Features").warn(
                        "feature {} -> no per-thread copies, placed one at a time ({})",
                        type.getName(), e.toString());
            }
            return null;
        }
    }

    @Nullable
    private static Unsafe unsafe() {
        try {
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            return (Unsafe) f.get(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
