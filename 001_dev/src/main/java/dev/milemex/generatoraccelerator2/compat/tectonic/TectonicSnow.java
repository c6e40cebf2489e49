package dev.milemex.generatoraccelerator2.compat.tectonic;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.compat.HookTargets;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.OptionalInt;

/**
 * Reads Tectonic's snow start offset from its config, reflectively.
 */
public final class TectonicSnow {
    private TectonicSnow() {}

    /** Resolved once: a {@link Reader}, or {@link #NONE} when the offset cannot be read. */
    private static volatile Object reader;

    private static final Object NONE = new Object();

    private record Reader(Object holder, MethodHandle state, MethodHandle general, MethodHandle offset) {}

    /**
     * The snow start offset, or empty when it cannot be read.
     */
    public static OptionalInt offset() {
        // Double-checked locking on the volatile field: resolve runs at most once, and its result,
        // including NONE, is kept for later calls.
        Object r = reader;
        if (r == null) {
            synchronized (TectonicSnow.class) {
                r = reader;
                if (r == null) {
                    reader = r = resolve();
                }
            }
        }
        // NONE, or anything but a Reader, gives empty without retrying the reflective lookup.
        if (!(r instanceof Reader rd)) return OptionalInt.empty();
        try {
            // The chain reads holder.getState().general.snowStartOffset on every call, so a config
            // change after resolution is seen.
            return OptionalInt.of((int) rd.offset().invoke(rd.general().invoke(rd.state().invoke(rd.holder()))));
        } catch (Throwable t) {
            // A failed read declines rather than guesses.
            return OptionalInt.empty();
        }
    }

    private static Object resolve() {
        try {
            ClassLoader loader = TectonicSnow.class.getClassLoader();
            // Throws ClassNotFoundException when Tectonic is absent, which the catch turns into
            // NONE.
            Class<?> tectonic = Class.forName("dev.worldgen.tectonic.Tectonic", true, loader);
            Field config = tectonic.getField("CONFIG");
            Object holder = config.get(null);
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            // Handles are adapted to Object signatures so they can be invoked without Tectonic's
            // types at compile time.
            MethodHandle state = lookup.unreflect(config.getType().getMethod("getState"))
                .asType(MethodType.methodType(Object.class, Object.class));
            Class<?> configState = Class.forName("dev.worldgen.tectonic.config.ConfigState",
                true, loader);
            Field generalField = configState.getField("general");
            Field offsetField = generalField.getType().getField("snowStartOffset");
            if (offsetField.getType() != int.class) {
                // Only a plain int field is read.
                throw new NoSuchFieldException("snowStartOffset is a " + offsetField.getType());
            }
            MethodHandle general = lookup.unreflectGetter(generalField)
                .asType(MethodType.methodType(Object.class, Object.class));
            MethodHandle offset = lookup.unreflectGetter(offsetField)
                .asType(MethodType.methodType(int.class, Object.class));
            // Read the config state once now, so a shape that only fails when invoked
            // is caught here.
            Reader rd = new Reader(holder, state, general, offset);
            // The state is read once here so a getState that fails or returns the wrong type turns
            // the reader off now instead of on every later read.
            Object s = state.invoke(holder);
            if (!configState.isInstance(s)) {
                throw new IllegalStateException("its config state is a "
                    + (s == null ? null : s.getClass().getName()));
            }
            return rd;
        } catch (Throwable t) {
            // Any failure leaves the offset unreadable, so the GPU surface registration below
            // reports not handled.
            Ga2Log.get("Compat").info("Tectonic snow start offset unreadable ({}) -> GPU surface off", t.toString());
            return NONE;
        }
    }

    /**
     * Registers Tectonic's biome mixin as handled: for the GPU surface when the offset can be
     * read, and for the climate feature when it is also not negative.
     */
    public static void register() {
        // The GPU surface handles the mixin whenever any offset is readable, even a negative one.
        CompatAdapters.register("gpu.surface", TectonicMixins.BIOME, () -> offset().isPresent());
        // An unreadable offset maps to -1, so the climate feature handles the mixin only for a
        // readable offset of 0 or more.
        CompatAdapters.register(FeatureTargets.compatKey("climate"), TectonicMixins.BIOME,
            () -> offset().orElse(-1) >= 0);
    }

    /**
     * Whether Tectonic's biome mixin is handled for the GPU surface.
     */
    public static boolean applies() {
        return HookTargets.handledMixins("gpu.surface").contains(TectonicMixins.BIOME);
    }
}
