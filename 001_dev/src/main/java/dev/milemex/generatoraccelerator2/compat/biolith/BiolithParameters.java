package dev.milemex.generatoraccelerator2.compat.biolith;

import dev.milemex.generatoraccelerator2.compat.CompatAdapters;
import dev.milemex.generatoraccelerator2.compat.HookTargets;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.world.level.biome.MultiNoiseBiomeSource;

/**
 * Access to the biome entries Biolith stores on {@code MultiNoiseBiomeSource}, and a hook that
 * lets GA2 finish those entries.
 */
public final class BiolithParameters {

    private BiolithParameters() {}

    /** Biolith's injected {@code biolith$biomeEntries} field; {@code null} when it is absent. */
    @Nullable
    private static final VarHandle ENTRIES = find();

    private static final HookTargets.Hook HOOK = HookTargets.hook("biomes.parameters");

    /** Applied to the entries by {@link #finish}; {@code null} leaves them unchanged. */
    public static volatile BiFunction<MultiNoiseBiomeSource, Object, Object> finisher;

    @Nullable
    private static VarHandle find() {
        try {
            // The name is looked up as it stands; it is absent unless Biolith's mixin has added
            // it.
            Field f = MultiNoiseBiomeSource.class.getDeclaredField("biolith$biomeEntries");
            f.setAccessible(true);
            return MethodHandles.privateLookupIn(
                    MultiNoiseBiomeSource.class, MethodHandles.lookup()).unreflectVarHandle(f);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    public static void register() {
        // Available only when Biolith's field was found.
        CompatAdapters.register("biomes.parameters", "com.terraformersmc.biolith.impl.mixin.MixinMultiNoiseBiomeSource",
                () -> ENTRIES != null);
    }

    /** Identity when no finisher is installed. */
    public static Object finish(MultiNoiseBiomeSource source, Object entries) {
        // The volatile field is read once into a local, so a finisher swapped in between the null
        // check and the call is never applied half-way.
        BiFunction<MultiNoiseBiomeSource, Object, Object> f = finisher;
        return f != null ? f.apply(source, entries) : entries;
    }

    /**
     * Biolith's stored entries, or {@code null} when there is no such field or the hook is not
     * allowed.
     */
    @Nullable
    public static Object entries(MultiNoiseBiomeSource source) {
        // Both conditions must hold; if the hook is not allowed, the answer is null even when the
        // field exists.
        return ENTRIES != null && HOOK.allowed() ? ENTRIES.get(source) : null;
    }
}
