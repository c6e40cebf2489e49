package dev.milemex.generatoraccelerator2.state;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.Set;

import net.minecraft.tags.TagKey;

/**
 * Global sequential tag index, cached on each {@link TagKey} via {@link TagBits.Indexed},
 * and construction of long[] bitsets from a set of tags.
 */
public final class TagBits {
    private TagBits() {}

    public static final long[] NONE = new long[0];

    /**
     * Replaced as a whole by assign() and never changed in place, so unlocked readers always see a
     * complete map.
     */
    private static volatile Object2IntOpenHashMap<TagKey<?>> index = empty();
    private static int next;
    /**
     * Current generation: a cached negative value equal to {@code -generation} means the key
     * was missing from the index in this generation. Bumped whenever new indexes are assigned.
     */
    private static volatile int generation = 1;

    private static Object2IntOpenHashMap<TagKey<?>> empty() {
        Object2IntOpenHashMap<TagKey<?>> m = new Object2IntOpenHashMap<>();
        m.defaultReturnValue(-1);
        return m;
    }

    public interface Indexed {
        /** 0 = unknown; >0 = index + 1; <0 = negated generation in which the index was missing. */
        int ga2$tagIndex();
        void ga2$setTagIndex(int v);
    }

    public static int index(TagKey<?> key) {
        Indexed k = (Indexed) key;
        int v = k.ga2$tagIndex();
        if (v > 0) return v - 1;
        int g = generation;
        // A miss is cached as the negated generation, so it is retried only after assign() bumps
        // the generation.
        if (v == -g) return -1; // missing in this generation
        int i = index.getInt(key);
        k.ga2$setTagIndex(i >= 0 ? i + 1 : -g);
        return i;
    }

    public static long[] bits(Set<? extends TagKey<?>> tags) {
        if (tags.isEmpty()) return NONE;
        boolean missing = false;
        for (TagKey<?> t : tags) if (index(t) < 0) { missing = true; break; }
        // After assign() every tag in the set has an index, so the loops below never meet -1.
        if (missing) assign(tags);

        int max = 0;
        // Starting max at 0 gives at least one word, even when all indexes are small.
        for (TagKey<?> t : tags) max = Math.max(max, index(t));
        long[] bits = new long[(max >>> 6) + 1];
        for (TagKey<?> t : tags) {
            int i = index(t);
            bits[i >>> 6] |= 1L << i;
        }
        return bits;
    }

    private static synchronized void assign(Set<? extends TagKey<?>> tags) {
        Object2IntOpenHashMap<TagKey<?>> m = new Object2IntOpenHashMap<>(index);
        m.defaultReturnValue(-1);
        // Tags already in the map keep their index; only missing ones get the next number, in set
        // iteration order.
        for (TagKey<?> t : tags) if (m.getInt(t) < 0) m.put(t, next++);
        index = m;
        generation++; // new indexes -> all cached negative entries expire at once
    }

}
