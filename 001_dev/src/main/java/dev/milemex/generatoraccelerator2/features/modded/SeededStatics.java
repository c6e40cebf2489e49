package dev.milemex.generatoraccelerator2.features.modded;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.level.WorldGenLevel;

/**
 * Known feature classes whose shared state is a one-time cache: either fields built
 * from the level seed (with an instance {@code long} seed field), or static maps and
 * collections that fill once. Their placements are serialized only until the cache
 * is seen made, after which they run in parallel.
 */
public final class SeededStatics {
    private SeededStatics() {}

    /**
     * seedField is null for static containers; made lists the field names that together form the
     * cache.
     */
    private record Entry(String type, @Nullable String seedField, List<String> made) {}

    private static final List<Entry> ENTRIES = List.of(
            new Entry("com.telepathicgrunt.the_bumblezone.worldgen.features.HoneycombCaves",
                    "seed", List.of("noiseGen", "noiseGen2")),
            new Entry("com.telepathicgrunt.the_bumblezone.worldgen.features.TwoToneSpikeFeature",
                    "seed", List.of("noiseGen")),
            new Entry("com.telepathicgrunt.repurposedstructures.world.features.StructurePowderSnow",
                    "seed", List.of("noiseGenerator")),
            new Entry("su.terrafirmagreg.core.world.feature.MineshaftOreFeature",
                    null, List.of("configMap", "sizeMap", "featureMap"))
    );

    /**
     * Concurrent so that register() may add entries while profiles are being computed.
     */
    private static final Map<String, Entry> BY_TYPE = new ConcurrentHashMap<>();

    static {
        for (Entry e : ENTRIES) BY_TYPE.put(e.type(), e);
    }

    /** Adds or replaces the entry for {@code type}. */
    static void register(String type, @Nullable String seedField, List<String> made) {
        // The list is copied so later changes by the caller cannot alter the entry.
        BY_TYPE.put(type, new Entry(type, seedField, List.copyOf(made)));
    }

    /**
     * The listed fields as {@code internal/name.field} strings (dots are '/'),
     * empty for a class that is not listed.
     */
    static Set<String> fields(Class<?> type) {
        Entry e = BY_TYPE.get(type.getName());
        if (e == null) return Set.of();

        Set<String> out = new HashSet<>();
        // Names use the internal form, with '/' instead of '.', to match how the scan names
        // fields.
        if (e.seedField() != null) out.add(type.getName().replace('.', '/') + "." + e.seedField());
        for (String s : e.made()) out.add(type.getName().replace('.', '/') + "." + s);
        return out;
    }

    /** the readiness check, or {@code null} when the class is not listed or its fields
     *  do not fit the entry */
    @Nullable
    static Init init(Class<?> type) {
        Entry e = BY_TYPE.get(type.getName());
        if (e == null) return null;
        try {
            // privateLookupIn needs the target's module to be open to this one; if it is not, it
            // throws and init returns null.
            MethodHandles.Lookup lookup =
                    MethodHandles.privateLookupIn(type, MethodHandles.lookup());

            // the seed field must be an instance long
            Field seed = null;
            VarHandle seedHandle = null;
            if (e.seedField() != null) {
                seed = type.getDeclaredField(e.seedField());
                // A seed that is not an instance long cannot be compared with the level seed, so
                // the class is not handled.
                if (seed.getType() != long.class || Modifier.isStatic(seed.getModifiers()))
                    return null;
                seedHandle = lookup.unreflectVarHandle(seed);
            }
            VarHandle[] made = new VarHandle[e.made().size()];
            // without a seed field, every made field must be a static Map or Collection
            boolean[] own = new boolean[made.length];
            for (int i = 0; i < made.length; i++) {
                Field f = type.getDeclaredField(e.made().get(i));
                // A primitive field is never null, so it could not show whether the cache is made.
                if (f.getType().isPrimitive()) return null;
                // Without a seed, emptiness is the only readiness sign, so each field must be a
                // static Map or Collection.
                if (seedHandle == null
                        && (!Modifier.isStatic(f.getModifiers())
                                || (!Map.class.isAssignableFrom(f.getType())
                                        && !Collection.class.isAssignableFrom(f.getType())))) {
                    return null;
                }
                own[i] = !Modifier.isStatic(f.getModifiers());
                made[i] = lookup.unreflectVarHandle(f);
            }
            return new Init(seedHandle, made, own);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            return null;
        }
    }

    /**
     * Readiness state for one listed class: ready once a made cache has been published
     * for the level's seed and the fields are still made.
     */
    public static final class Init {
        @Nullable private final VarHandle seed;              // null: static containers
        private final VarHandle[] made;
        // per field: true for an instance field, false for a static one
        private final boolean[] own;
        /**
         * Both fields are volatile; publish writes publishedSeed before published, so a reader
         * that sees published true sees that seed.
         */
        private volatile long publishedSeed;
        private volatile boolean published;

        Init(@Nullable VarHandle seed, VarHandle[] made, boolean[] own) {
            this.seed = seed;
            this.made = made;
            this.own = own;
        }

        /** whether the seed matches the level and every field is set; without a seed
         *  field the containers must also be non-empty */
        private boolean made(Object feature, long levelSeed) {
            // An instance seed still holding another level's seed means the cache belongs to that
            // level.
            if (seed != null && (long) seed.get(feature) != levelSeed) return false;
            for (int i = 0; i < made.length; i++) {
                // Static fields are read through a coordinate-free get, instance fields through
                // the feature.
                Object m = own[i] ? (Object) made[i].get(feature) : (Object) made[i].get();
                if (m == null || (seed == null && (m instanceof Map<?, ?> mm
                        ? mm.isEmpty() : ((Collection<?>) m).isEmpty())))
                    return false;
            }
            return true;
        }

        public boolean ready(Object feature, WorldGenLevel level) {
            long levelSeed = level.getSeed();
            // Even once published, the fields are checked again each time, so a cache cleared or
            // rebuilt later turns readiness off.
            return published && (seed == null || publishedSeed == levelSeed)
                    && made(feature, levelSeed);
        }

        /** marks the cache ready when its fields are made for this level's seed */
        public void publish(Object feature, WorldGenLevel level) {
            long levelSeed = level.getSeed();
            // Nothing is published while the fields are unset or empty, so a failed or partial
            // build leaves placements serialized.
            if (made(feature, levelSeed)) {
                publishedSeed = levelSeed;
                published = true;
            }
        }
    }
}
