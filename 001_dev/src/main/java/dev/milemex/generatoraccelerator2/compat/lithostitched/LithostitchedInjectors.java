package dev.milemex.generatoraccelerator2.compat.lithostitched;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.features.region.TagEpoch;
import dev.milemex.generatoraccelerator2.memory.ThreadEntries;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;

/**
 * Trims a list of Lithostitched {@code ReplacePartially} injectors down to those whose targets
 * contain the biome noted on the current thread, so the others are not walked. Lists are indexed
 * by identity. The {@code ReplacePartially} type is identified by its CODEC and its shape is
 * resolved reflectively; an unknown shape or an unsupported target set leaves the list as it is.
 */
public final class LithostitchedInjectors {
    static final String REPLACE_PARTIALLY = "dev.worldgen.lithostitched.impl.worldgen.biomeinjector.ReplacePartially";

    private LithostitchedInjectors() {}

    /** {@code -Dgeneratoraccelerator2.lithostitched.injectorIndex=false} turns the trim off. */
    private static final boolean ENABLED =
            !"false".equals(System.getProperty("generatoraccelerator2.lithostitched.injectorIndex"));

    /** The resolved {@link Shape}, or NO_SHAPE when it could not be resolved; null until first use. */
    private static volatile Object shape;

    /** Number of injector lists that were trimmed, across all threads. */
    public static long filtered() {
        long[] n = {RETIRED_FILTERED.sum()};
        // Live entries are added to the retired totals; plain fields read from other threads may
        // lag their latest values.
        CURRENT.forEach(t -> n[0] += t.filtered);
        return n[0];
    }

    /** Number of injectors left out by trimming, across all threads. */
    public static long skipped() {
        long[] n = {RETIRED_SKIPPED.sum()};
        CURRENT.forEach(t -> n[0] += t.skipped);
        return n[0];
    }

    /**
     * The {@code ReplacePartially} CODEC identifying the type, the class for an instance test,
     * and {@code targets()} to read the targeted biomes.
     */
    private record Shape(Object codec, Class<?> type, MethodHandle targets) {}

    private static final Object NO_SHAPE = new Object();

    /**
     * The targets per injector of one list (null = unsupported, full walk) and the subset per
     * biome.
     */
    private static final class Index {
        final List<?> injectors;
        final HolderSet<?>[] targets;
        final int epoch;

        /** Subsets per biome holder, copy-on-write. */
        volatile Map<Holder<?>, List<Object>> byBiome = new java.util.IdentityHashMap<>();

        Index(List<?> injectors, HolderSet<?>[] targets, int epoch) {
            this.injectors = injectors;
            this.targets = targets;
            this.epoch = epoch;
        }

        List<Object> forBiome(Holder<?> biome) {
            List<Object> subset = byBiome.get(biome);
            if (subset != null) return subset;
            List<Object> out = new ArrayList<>();
            // Subset keeps list order: with targets matching at positions 0, 2 and 5 of six
            // injectors, the subset is those three in that order.
            for (int i = 0; i < targets.length; i++) if (((HolderSet) targets[i]).contains(biome)) out.add(injectors.get(i));
            subset = List.copyOf(out);
            // Two threads may build the same biome's subset at once; both are equal, so whichever
            // write lands last is harmless. The lock only keeps one copy from dropping another's
            // entry.
            synchronized (this) {
                Map<Holder<?>, List<Object>> next = new java.util.IdentityHashMap<>(byBiome);
                next.put(biome, subset);
                byBiome = next;
            }
            return subset;
        }
    }

    /** Index per injector list instance. Copy-on-write volatile map. */
    private static volatile Map<List<?>, Index> indexes = new java.util.IdentityHashMap<>();

    /** Drops every index and each thread's noted biome. */
    public static void forgetWorlds() {
        synchronized (LithostitchedInjectors.class) {
            indexes = new java.util.IdentityHashMap<>();
        }
        // Each thread's entry is written from other threads here without a lock; the plain field
        // carries no visibility guarantee.
        CURRENT.forEach(n -> n.biome = null);
    }

    /** Per-thread noted biome and counters, so the hot path shares no counter across threads. */
    private static final class Noted {
        Holder<?> biome;
        long filtered, skipped;
    }

    /** Counts carried over from threads whose entries were retired. */
    private static final java.util.concurrent.atomic.LongAdder RETIRED_FILTERED =
            new java.util.concurrent.atomic.LongAdder();
    private static final java.util.concurrent.atomic.LongAdder RETIRED_SKIPPED =
            new java.util.concurrent.atomic.LongAdder();

    /** The per-thread entries; a retired entry's counts move into the RETIRED totals. */
    private static final ThreadEntries<Noted> CURRENT =
            new ThreadEntries<>(Noted::new, b -> {
                RETIRED_FILTERED.add(b.filtered);
                RETIRED_SKIPPED.add(b.skipped);
            });

    /** Opt-in check that the queried biome is the one noted on this thread. */
    public static final boolean VERIFY =
            Boolean.getBoolean("generatoraccelerator2.verify.injectors");
    /** {@code generatoraccelerator2.verify.injectors} only. */
    public static final java.util.concurrent.atomic.LongAdder CHECKED =
            new java.util.concurrent.atomic.LongAdder();
    public static final java.util.concurrent.atomic.LongAdder MISNOTED =
            new java.util.concurrent.atomic.LongAdder();

    /**
     * Counts a check of {@code biome} against this thread's noted biome; a mismatch is counted
     * and the first ten are logged.
     */
    public static void checkNoted(Holder<?> biome) {
        CHECKED.increment();
        Holder<?> noted = CURRENT.get().biome;
        if (noted != biome) {
            MISNOTED.increment();
            // The sum is read after incrementing, so with concurrent mismatches slightly more or
            // fewer than ten may be logged.
            if (MISNOTED.sum() <= 10) {
                Ga2Log.get("Verify").warn("Lithostitched injectors mismatch: queried {}, noted {}",
                        biome == null ? null : biome.getRegisteredName(),
                        noted == null ? null : noted.getRegisteredName());
            }
        }
    }

    /** The noted biome for this thread. */
    public static Holder<?> currentBiome() {
        return CURRENT.get().biome;
    }

    /** Notes the biome about to be resolved on this thread; {@link #candidates} reads it. */
    public static void noteBiome(Holder<?> biome) {
        CURRENT.get().biome = biome;
    }

    /**
     * The {@code ReplacePartially} injectors of {@code list} that target the noted biome, or the
     * original list when there is no noted biome, the type is not {@code ReplacePartially}, the
     * list is short, or its targets could not be indexed.
     */
    public static Object candidates(Object type, Object list) {
        // Lists under four injectors are returned untouched, since the trim would save little over
        // walking them.
        if (!ENABLED || !(list instanceof List<?> injectors) || injectors.size() < 4) return list;
        Noted noted = CURRENT.get();
        Holder<?> biome = noted.biome;
        if (biome == null) return list;
        Shape s = shape();
        // The list is trimmed only when the caller's type is the very CODEC object of
        // ReplacePartially; any other type, or an unresolved shape, keeps the full list.
        if (s == null || type != s.codec) return list;
        Index index = index(injectors, s);
        if (index == null) return list;
        List<Object> subset = index.forBiome(biome);
        // Counters live on this thread's own entry, so the increments need no atomics.
        noted.filtered++;
        noted.skipped += injectors.size() - subset.size();
        return subset;
    }

    /**
     * The index for this list instance, rebuilt when the tag epoch changes; null when the list
     * cannot be indexed.
     */
    private static Index index(List<?> injectors, Shape s) {
        int epoch = TagEpoch.current();
        Index index = indexes.get(injectors);
        // An entry from the current epoch is reused as is, including a null-targets marker that
        // means the list walks in full.
        if (index != null && index.epoch == epoch) return index.targets == null ? null : index;
        // A list already found unindexable stays unindexed.
        if (index != null && index.targets == null) return null;
        HolderSet<?>[] targets = new HolderSet<?>[injectors.size()];
        try {
            for (int i = 0; i < targets.length; i++) {
                Object injector = injectors.get(i);
                // A list mixing in any other injector type cannot be trimmed by targets, so the
                // whole list stays walked.
                if (!s.type.isInstance(injector)) { targets = null; break; }
                Object set = (Object) s.targets.invoke(injector);
                // Only Direct and Named sets are accepted; any other HolderSet kind, or null,
                // marks the list for a full walk.
                if (!(set instanceof HolderSet.Direct<?>) && !(set instanceof HolderSet.Named<?>)) {
                    Ga2Log.get("Compat").info(
                            "Lithostitched partial replacement targets {} -> full walk of {} injectors",
                            set == null ? "null" : set.getClass().getName(), injectors.size());
                    targets = null;
                    break;
                }
                targets[i] = (HolderSet<?>) set;
            }
        } catch (Throwable t) {
            // Any failure while reading targets, including one thrown by targets() itself, falls
            // back to the full walk rather than propagating.
            targets = null; // walk as today
        }
        Index built = new Index(injectors, targets, epoch);
        Index result;
        // The map is copied and swapped under the class lock so readers of the volatile field
        // never see a map being mutated.
        synchronized (LithostitchedInjectors.class) {
            Map<List<?>, Index> next = new java.util.IdentityHashMap<>(indexes);
            next.put(injectors, built);
            indexes = next;
            // The marker is stored even when targets is null, so the failed scan is not repeated
            // on every call.
            result = targets == null ? null : built;
        }
        return result;
    }

    /** Resolves the shape once (double-checked locking); null when it is unknown. */
    private static Shape shape() {
        Object s = shape;
        if (s == null) {
            synchronized (LithostitchedInjectors.class) {
                s = shape;
                if (s == null) { s = resolve(); shape = s; }
            }
        }
        // NO_SHAPE is cached like a real shape, so a failed resolve is attempted and logged only
        // once.
        return s instanceof Shape found ? found : null;
    }

    private static Object resolve() {
        try {
            // The class is loaded without initialising it; CODEC is read right after, which
            // initialises it anyway.
            Class<?> type = Class.forName(REPLACE_PARTIALLY, false,
                    LithostitchedInjectors.class.getClassLoader());
            java.lang.reflect.Field codec = type.getField("CODEC");
            MethodHandle targets = MethodHandles.publicLookup()
                    .findVirtual(type, "targets", MethodType.methodType(HolderSet.class))
                    .asType(MethodType.methodType(Object.class, Object.class));
            return new Shape(codec.get(null), type, targets);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            Ga2Log.get("Compat").info(
                    "Lithostitched partial replacements: unknown shape ({}) -> walked as-is", e.toString());
            return NO_SHAPE;
        }
    }
}
