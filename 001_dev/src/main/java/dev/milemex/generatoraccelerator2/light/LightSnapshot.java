/*
 * Publishes section light maps cheaply. next builds each snapshot by writing only the changed
 * sections into a Build, which starts from the previous snapshot's per-area arrays and clones an
 * area's array the first time it changes. A snapshot keeps its sections in those arrays, indexed
 * by 8x8 column area, column slot and section y. It answers get, containsKey, getOrDefault and
 * size from them while its inherited hash table stays empty. Other overridden map calls first run
 * fill, which copies every section into that table once, after which all calls go to the
 * superclass. Static counters record how each snapshot was built and how long building took.
 */
package dev.milemex.generatoraccelerator2.light;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.compat.HookTargets;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectFunction;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.ObjectCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BiFunction;
import java.util.function.LongFunction;

import javax.annotation.Nullable;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

import org.slf4j.Logger;

/**
 * A section light map built from the sections that changed since the previous one instead of
 * copied whole. Reads are answered from shared per-area arrays; any change fills the map first.
 */
public final class LightSnapshot extends Long2ObjectOpenHashMap<DataLayer> {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Ga2Log.get("Light");

    /**
     * Only the exact property value "false" turns snapshots off; an absent property leaves them
     * enabled.
     */
    public static boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.lightSnapshots"));
    /**
     * Recomputed by refresh from the property, the failure flag, the light config and the hook
     * check, and forced false by fail.
     */
    public static boolean on;
    /**
     * Never reset once true, so every later refresh leaves on false whatever the other conditions
     * say.
     */
    private static volatile boolean failed;

    /** Snapshots built from changes / from whole maps / changed sections / nanoseconds. */
    public static final LongAdder DELTAS = new LongAdder();
    public static final LongAdder FULL = new LongAdder();
    public static final LongAdder CHANGED = new LongAdder();
    public static final LongAdder NANOS = new LongAdder();

    public static void refresh() {
        // on reflects these conditions only as they stood at this call, so a later change is seen
        // at the next refresh.
        on = ENABLED && !failed && LightConfig.copyChangedOnly() && HookTargets.allowed("light.publish");
    }

    /** Turns snapshots off for good, logging only the first failure. */
    public static void fail(RuntimeException e) {
        if (!failed) {
            failed = true;
            // Cleared here as well, so snapshots stop at once instead of at the next refresh.
            on = false;
            LOGGER.error("light snapshot failed -> whole section maps copied from now on", e);
        }
    }

    /** Sections are grouped into areas of 8 by 8 columns. */
    private static final int AREA_SHIFT = 3;
    /**
     * The mask 7 picks a section's column within its area, and COLUMNS gives 64 column slots per
     * area array.
     */
    private static final int AREA_MASK = (1 << AREA_SHIFT) - 1;
    private static final int COLUMNS = 1 << (AREA_SHIFT * 2);

    /**
     * Per area key, one array of COLUMNS * height sections, where column slot s and section y sit
     * at s * height + (y - minY); this snapshot only reads these arrays, since other snapshots may
     * share them.
     */
    private final transient Long2ObjectOpenHashMap<DataLayer[]> areas;
    /**
     * Every area array covers sections minY to minY + height - 1; a delta build starts from the
     * previous range and can only widen it.
     */
    private final int minY;
    private final int height;
    /**
     * Non-null sections across all areas; size reports it before fill, and fill sizes the table
     * with it.
     */
    private final int count;
    /**
     * Non-null sections per area key; an area leaves areas once its count drops to zero.
     */
    private final transient Long2IntOpenHashMap counts;

    /** Set once the backing hash map holds every section; from then on it answers all calls. */
    private volatile boolean filled;

    /** The areas of the snapshot being built, copying shared arrays before changing them. */
    private static final class Build {
        final Long2ObjectOpenHashMap<DataLayer[]> areas;
        final Long2IntOpenHashMap counts;
        /**
         * Area keys whose arrays this build created or cloned, and which it may therefore write in
         * place.
         */
        final LongOpenHashSet own = new LongOpenHashSet();
        int minY, height, count;

        Build(Long2ObjectOpenHashMap<DataLayer[]> areas, Long2IntOpenHashMap counts, int minY, int height, int count) {
            this.areas = areas;
            this.counts = counts;
            this.minY = minY;
            this.height = height;
            this.count = count;
        }

        /**
         * Example with minY -4 and height 24: section x 10, y 3, z -3 lies in area (1, -1), slot 2
         * | 5 << 3 = 42, index 42 * 24 + 7 = 1015.
         */
        void write(long key, @Nullable DataLayer layer) {
            int x = SectionPos.x(key);
            int y = SectionPos.y(key);
            int z = SectionPos.z(key);
            long areaKey = areaKey(x, z);
            DataLayer[] layers = areas.get(areaKey);
            int i = y - minY;
            boolean inside = i >= 0 && i < height;
            // A y outside the covered range cannot be stored, so old is null there.
            DataLayer old = layers != null && inside ? layers[slot(x, z) * height + i] : null;
            // Writing the object already stored, or null over an absent section, changes nothing.
            if (old == layer) {
                return;
            }
            // Getting here with null means old was non-null, so layers exists and i is inside the
            // range.
            if (layer == null) {
                own(areaKey, layers)[slot(x, z) * height + i] = null;
                count--;
                // addTo returns the count before the change, so 1 means the area is now empty and
                // its array and bookkeeping are dropped.
                if (counts.addTo(areaKey, -1) == 1) {
                    areas.remove(areaKey);
                    counts.remove(areaKey);
                    own.remove(areaKey);
                }
                return;
            }
            // widen replaces every array and moves minY, so layers and i must be read again.
            if (!inside) {
                widen(y);
                layers = areas.get(areaKey);
                i = y - minY;
            }
            // A new array belongs to this build from the start and needs no clone.
            if (layers == null) {
                layers = new DataLayer[COLUMNS * height];
                areas.put(areaKey, layers);
                own.add(areaKey);
            } else {
                layers = own(areaKey, layers);
            }
            layers[slot(x, z) * height + i] = layer;
            // Only a newly filled slot adds to the counts; replacing one layer with another leaves
            // them unchanged.
            if (old == null) {
                count++;
                counts.addTo(areaKey, 1);
            }
        }

        /** Copies an area's array the first time this build changes it, since earlier snapshots
         * may still share it. */
        private DataLayer[] own(long areaKey, DataLayer[] layers) {
            // own.add returns false once the area is owned, so each area is cloned at most once
            // per build.
            if (own.add(areaKey)) {
                layers = layers.clone();
                areas.put(areaKey, layers);
            }
            return layers;
        }

        /** Grows every area's arrays so that they cover section y. */
        private void widen(int y) {
            // Example: covering -4..19 (height 24) and asked for y -5, lo is -5 and height 25, and
            // each column's 24 entries move to offset 1 in its new run of 25.
            int lo = Math.min(minY, y);
            int height = Math.max(minY + this.height - 1, y) - lo + 1;
            for (var e : Long2ObjectMaps.fastIterable(areas)) {
                DataLayer[] old = e.getValue();
                DataLayer[] layers = new DataLayer[COLUMNS * height];
                for (int slot = 0; slot < COLUMNS; slot++) {
                    System.arraycopy(old, slot * this.height, layers, slot * height + minY - lo, this.height);
                }
                e.setValue(layers);
                // Every array is new after this, so each area counts as owned.
                own.add(e.getLongKey());
            }
            minY = lo;
            this.height = height;
        }
    }

    private LightSnapshot(Build build) {
        // The inherited table starts minimal; fill sizes it to count on first need.
        super(0);
        this.areas = build.areas;
        this.minY = build.minY;
        this.height = build.height;
        this.count = build.count;
        this.counts = build.counts;
    }

    /**
     * The next snapshot: from the whole of {@code working} when there is no previous one,
     * otherwise from the previous one plus the {@code changed} sections.
     */
    public static LightSnapshot next(
            @Nullable LightSnapshot previous,
            Long2ObjectOpenHashMap<DataLayer> working,
            LongSet changed,
            int minY,
            int height) {
        long t0 = System.nanoTime();
        Build build;
        // The range starts at minY..minY + height - 1 and widens to every key in working, so the
        // first build never has to call widen.
        if (previous == null) {
            int lo = minY;
            int hi = minY + height - 1;
            for (long key : working.keySet()) {
                int y = SectionPos.y(key);
                lo = Math.min(lo, y);
                hi = Math.max(hi, y);
            }
            build = new Build(new Long2ObjectOpenHashMap<>(), new Long2IntOpenHashMap(), lo, hi - lo + 1, 0);
            for (var e : Long2ObjectMaps.fastIterable(working)) {
                build.write(e.getLongKey(), e.getValue());
            }
            FULL.increment();
        } else {
            // The area map is cloned but its arrays stay shared until write clones them; the minY
            // and height arguments are not used here, and write widens for sections outside the
            // previous range.
            build = new Build(previous.areas.clone(), previous.counts, previous.minY, previous.height, previous.count);
            for (long key : changed) {
                // A changed key missing from working reads as null and removes that section.
                build.write(key, working.get(key));
            }
            DELTAS.increment();
            CHANGED.add(changed.size());
        }
        LightSnapshot next = new LightSnapshot(build);
        // Only building is timed; a later fill is not counted.
        NANOS.add(System.nanoTime() - t0);
        return next;
    }

    /** The area's x in the high half, its z in the low half. */
    private static long areaKey(int x, int z) {
        // & binds tighter than |, so the mask applies to z alone and keeps a negative z area from
        // sign-extending into the high half.
        return ((long) (x >> AREA_SHIFT) << 32) | ((long) z >> AREA_SHIFT) & 0xFFFFFFFFL;
    }

    private static int slot(int x, int z) {
        // x in bits 0-2 and z in bits 3-5, giving 0..63; & 7 also places negative coordinates,
        // e.g. x -3 gives 5.
        return (x & AREA_MASK) | ((z & AREA_MASK) << AREA_SHIFT);
    }

    @Nullable
    private DataLayer find(long key) {
        int x = SectionPos.x(key);
        int z = SectionPos.z(key);
        DataLayer[] layers = areas.get(areaKey(x, z));
        int i = SectionPos.y(key) - minY;
        return layers != null && i >= 0 && i < height ? layers[slot(x, z) * height + i] : null;
    }

    /**
     * Double-checked on the volatile flag so later calls skip the lock; it uses
     * super.ensureCapacity and super.put because this class's overrides call fill, which would
     * recurse while filled is still false.
     */
    private void fill() {
        if (filled) {
            return;
        }
        synchronized (this) {
            if (filled) {
                return;
            }
            super.ensureCapacity(count);
            for (var e : Long2ObjectMaps.fastIterable(areas)) {
                // Casting the low half restores z's sign, and the shift gives the area's first
                // column; OR then adds the slot offset 0..7, since the low three bits are zero.
                int x0 = (int) (e.getLongKey() >> 32) << AREA_SHIFT;
                int z0 = (int) e.getLongKey() << AREA_SHIFT;
                DataLayer[] layers = e.getValue();
                for (int i = 0; i < layers.length; i++) {
                    if (layers[i] != null) {
                        // Index i splits back into slot i / height and y minY + i % height,
                        // undoing write's layout.
                        int slot = i / height;
                        super.put(SectionPos.asLong(x0 | (slot & AREA_MASK), minY + i % height, z0 | (slot >> AREA_SHIFT)), layers[i]);
                    }
                }
            }
            // Set only after every put, so no caller sees filled true with a partial table.
            filled = true;
        }
    }

    /** Whether snapshots are on, and how they have been built so far. */
    public static List<String> statusLines() {
        List<String> lines = new ArrayList<>();
        // Checks the same conditions as refresh, in the same order, so it names the first reason
        // snapshots are off instead of reading on.
        String state = !ENABLED
                ? "off (-Dgeneratoraccelerator2.lightSnapshots=false)"
                : failed
                        ? "off (failed, see the log)"
                        : !LightConfig.copyChangedOnly()
                                ? "off (light.toml copyChangedOnly)"
                                : !HookTargets.allowed("light.publish")
                                        ? "off (another mod changes how light is published)"
                                        : "on";
        lines.add("light snapshots: " + state);
        long deltas = DELTAS.sum();
        long full = FULL.sum();
        // Example: 4 delta builds with 40 changed sections show 10.0 sections each; the ms figure
        // averages NANOS over both kinds of build, and zero counts print 0.0.
        lines.add(String.format(
                Locale.ROOT,
                "  %,d published from the changed sections (%.1f sections each), %,d from whole maps, %.3f ms each",
                deltas,
                deltas == 0 ? 0.0 : (double) CHANGED.sum() / deltas,
                full,
                deltas + full == 0 ? 0.0 : NANOS.sum() / 1e6 / (deltas + full)));
        return lines;
    }

    @Override
    public DataLayer get(long key) {
        // Before fill the inherited table is empty, so reads must go to the area arrays.
        return filled ? super.get(key) : find(key);
    }

    @Override
    public boolean containsKey(long key) {
        return filled ? super.containsKey(key) : find(key) != null;
    }

    @Override
    public DataLayer getOrDefault(long key, DataLayer fallback) {
        if (filled) {
            return super.getOrDefault(key, fallback);
        }
        DataLayer layer = find(key);
        return layer != null ? layer : fallback;
    }

    @Override
    public int size() {
        // count equals the number of keys fill would insert.
        return filled ? super.size() : count;
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public void ensureCapacity(int capacity) {
        // The overrides below fill before delegating; after fill, changes stay in the hash table,
        // and next, which reads only areas, counts and the range, does not see them.
        fill();
        super.ensureCapacity(capacity);
    }

    @Override
    public void putAll(Map<? extends Long, ? extends DataLayer> map) {
        fill();
        super.putAll(map);
    }

    @Override
    public DataLayer put(long key, DataLayer value) {
        fill();
        return super.put(key, value);
    }

    @Override
    public DataLayer remove(long key) {
        fill();
        return super.remove(key);
    }

    @Override
    public boolean containsValue(Object value) {
        fill();
        return super.containsValue(value);
    }

    @Override
    public DataLayer putIfAbsent(long key, DataLayer value) {
        fill();
        return super.putIfAbsent(key, value);
    }

    @Override
    public boolean remove(long key, Object value) {
        fill();
        return super.remove(key, value);
    }

    @Override
    public boolean replace(long key, DataLayer oldValue, DataLayer newValue) {
        fill();
        return super.replace(key, oldValue, newValue);
    }

    @Override
    public DataLayer replace(long key, DataLayer value) {
        fill();
        return super.replace(key, value);
    }

    @Override
    public DataLayer computeIfAbsent(long key, LongFunction<? extends DataLayer> mappingFunction) {
        fill();
        return super.computeIfAbsent(key, mappingFunction);
    }

    @Override
    public DataLayer computeIfAbsent(long key, Long2ObjectFunction<? extends DataLayer> mappingFunction) {
        fill();
        return super.computeIfAbsent(key, mappingFunction);
    }

    @Override
    public DataLayer computeIfPresent(long key, BiFunction<? super Long, ? super DataLayer, ? extends DataLayer> remappingFunction) {
        fill();
        return super.computeIfPresent(key, remappingFunction);
    }

    @Override
    public DataLayer compute(long key, BiFunction<? super Long, ? super DataLayer, ? extends DataLayer> remappingFunction) {
        fill();
        return super.compute(key, remappingFunction);
    }

    @Override
    public DataLayer merge(long key, DataLayer value, BiFunction<? super DataLayer, ? super DataLayer, ? extends DataLayer> remappingFunction) {
        fill();
        return super.merge(key, value, remappingFunction);
    }

    @Override
    public void clear() {
        fill();
        // Afterwards filled is true and the table empty, so the snapshot reads as empty while its
        // area arrays stay as they were.
        super.clear();
    }

    @Override
    public Long2ObjectMap.FastEntrySet<DataLayer> long2ObjectEntrySet() {
        fill();
        return super.long2ObjectEntrySet();
    }

    @Override
    public LongSet keySet() {
        fill();
        // Filled first, so the view iterates every section.
        return super.keySet();
    }

    @Override
    public ObjectCollection<DataLayer> values() {
        fill();
        return super.values();
    }

    @Override
    public boolean trim() {
        fill();
        return super.trim();
    }

    @Override
    public boolean trim(int n) {
        fill();
        return super.trim(n);
    }

    @Override
    public Long2ObjectOpenHashMap<DataLayer> clone() {
        fill();
        // Filled first, so the copy's table holds every section.
        return super.clone();
    }

    @Override
    public int hashCode() {
        // Filled first, so the hash covers the sections rather than the empty table.
        fill();
        return super.hashCode();
    }
}
