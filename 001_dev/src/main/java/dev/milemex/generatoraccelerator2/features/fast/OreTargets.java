package dev.milemex.generatoraccelerator2.features.fast;

import com.google.common.collect.MapMaker;

import dev.milemex.generatoraccelerator2.features.region.TagEpoch;
import dev.milemex.generatoraccelerator2.state.StateIndex;

import java.util.Map;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;
import net.minecraft.world.level.levelgen.structure.templatesystem.AlwaysTrueTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockMatchTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockStateMatchTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.TagMatchTest;

/**
 * Caches, per block state, the bitmask of {@code config.targetStates} whose {@code target}
 * predicate accepts it. Entries are stamped with the tag epoch they were built in and are
 * rebuilt once it changes.
 */
public final class OreTargets {

    // weak keys so unused configurations can be collected
    private static final Map<OreConfiguration, OreTargets> CACHE =
            new MapMaker().weakKeys().makeMap();
    /**
     * The fixed seed is never meant to matter: compute only passes it to predicates that ignore
     * the random.
     */
    private static final RandomSource NO_RANDOM =
            RandomSource.create(0L);
    private static final int UNKNOWN = -1;

    private final OreConfiguration.TargetBlockState[] targets;
    // state -> bitmask, filled lazily. Read lock-free; writers hold the monitor and
    // publish an immutable snapshot through the volatile.
    private volatile Table table = new Table(16);

    /** Masks of states that have an index, looked up by state id. */
    private final StateIndex.Table byId = new StateIndex.Table(UNKNOWN);
    // tag epoch at creation; stale entries rebuild on next lookup
    private final int epoch;

    private OreTargets(OreConfiguration config) {
        this.targets = config.targetStates.<OreConfiguration.TargetBlockState>toArray(
                new OreConfiguration.TargetBlockState[0]);
        this.epoch = TagEpoch.current();
    }

    /**
     * The cached targets for {@code config}, or {@code null} when the config is not
     * cacheable (see {@link #lookup}).
     */
    public static OreTargets of(OreConfiguration config) {
        // per-thread cache of recent configs, 8 slots indexed by identity hash;
        // NONE marks a cached null.
        Object[] recent = RECENT.get();
        // Uses the low three bits of the identity hash, times two, to give the config slot; the
        // value sits at slot + 1.
        int slot = (System.identityHashCode(config) & 7) * 2;
        if (recent[slot] == config) {
            Object v = recent[slot + 1];
            if (v == NONE) return null;
            OreTargets t = (OreTargets) v;
            // A stale epoch falls through to lookup, which rebuilds the entry and overwrites this
            // slot.
            if (t.epoch == TagEpoch.current()) return t;
        }
        OreTargets t = lookup(config);
        recent[slot] = config;
        recent[slot + 1] = t == null ? NONE : t;
        return t;
    }

    private static OreTargets lookup(OreConfiguration config) {
        OreTargets t = CACHE.get(config);
        if (t != null && t.epoch == TagEpoch.current()) {
            return t;
        }
        // at most 30 targets so every target has its own mask bit
        if (config.targetStates.size() > 30) {
            return null;
        }
        // No targets means no mask to cache, so null sends the caller elsewhere.
        if (config.targetStates.size() == 0) {
            return null;
        }
        // cache only exact built-in rule test classes that never read the random;
        // subclasses and any other rule test are not cached.
        for (OreConfiguration.TargetBlockState target : config.targetStates) {
            Class<?> cls = target.target.getClass();
            // Exact class equality, not instanceof, so an overriding subclass that might read the
            // random is rejected.
            if (cls != TagMatchTest.class
                    && cls != BlockMatchTest.class
                    && cls != BlockStateMatchTest.class
                    && cls != AlwaysTrueTest.class) {
                return null;
            }
        }
        t = new OreTargets(config);
        // Replaces a stale entry for the same config.
        CACHE.put(config, t);
        return t;
    }

    private static final ThreadLocal<Object[]> RECENT =
            ThreadLocal.withInitial(() -> new Object[16]); // 8 slots x {config, target-or-NONE}
    private static final Object NONE = new Object();

    /** Bitmask of targets whose predicate accepts {@code state}; bit {@code i} = target {@code i}. */
    public int mask(BlockState state) {
        int id = StateIndex.id(state);
        if (id >= 0) {
            int v = byId.get(id);
            if (v != UNKNOWN) return v;
            v = compute(state);
            // Races are harmless because compute is deterministic for a given state and every
            // writer stores the same value.
            byId.put(id, v);
            return v;
        }
        // states without an index go through the bounded identity table
        int m = table.get(state);
        if (m != UNKNOWN) return m;
        m = compute(state);
        synchronized (this) {
            Table t = table;
            // Re-check under the lock so a concurrent insert is not duplicated. Past MAX_STATES,
            // masks are still returned but no longer cached.
            if (t.get(state) == UNKNOWN && t.size < MAX_STATES) table = t.with(state, m);
        }
        return m;
    }

    private int compute(BlockState state) {
        int m = 0;
        for (int i = 0; i < targets.length; i++) {
            // valid only because lookup() admitted just predicates that never read the RandomSource
            if (targets[i].target.test(state, NO_RANDOM)) m |= 1 << i;
        }
        return m;
    }

    public OreConfiguration.TargetBlockState target(int index) {
        return targets[index];
    }

    // Upper bound on the identity-keyed probe table's entries.
    private static final int MAX_STATES = 4096;

    // Immutable identity-keyed probe table: with() builds a new table that the owner swaps in
    // under its monitor, so the lock-free reader never observes a partially-updated slot/key pair.
    private static final class Table {
        final BlockState[] keys; // null = empty slot
        final int[] masks;
        final int size;

        Table(int capacity) {
            this.keys = new BlockState[capacity];
            this.masks = new int[capacity];
            this.size = 0;
        }

        private Table(BlockState[] keys, int[] masks, int size) {
            this.keys = keys;
            this.masks = masks;
            this.size = size;
        }

        static int slot(BlockState state, int capacity) {
            int h = System.identityHashCode(state);
            // Folds the high bits into the low ones before masking. Capacity must be a power of
            // two, which holds because it starts at 16 and only doubles.
            return (h ^ (h >>> 16)) & (capacity - 1);
        }

        int get(BlockState state) {
            int n = keys.length;
            // Always ends because with() keeps load at or below 0.5, so an empty slot always
            // exists.
            for (int i = slot(state, n); ; i = (i + 1) & (n - 1)) {
                BlockState k = keys[i];
                if (k == state) return masks[i];
                if (k == null) return UNKNOWN;
            }
        }

        /** A new table containing this one's entries plus {@code state -> mask} (still load <= 0.5). */
        Table with(BlockState state, int mask) {
            // Doubles before the load would pass half. Capacity 16 holding 8 entries grows to 32
            // on the 9th insert.
            int n = size + 1 > keys.length / 2 ? keys.length * 2 : keys.length;
            BlockState[] k = new BlockState[n];
            int[] m = new int[n];
            for (int i = 0; i < keys.length; i++) if (keys[i] != null) put(k, m, keys[i], masks[i]);
            put(k, m, state, mask);
            return new Table(k, m, size + 1);
        }

        private static void put(BlockState[] k, int[] m, BlockState state, int mask) {
            int n = k.length;
            int i = slot(state, n);
            while (k[i] != null && k[i] != state) i = (i + 1) & (n - 1);
            k[i] = state;
            m[i] = mask;
        }
    }
}
