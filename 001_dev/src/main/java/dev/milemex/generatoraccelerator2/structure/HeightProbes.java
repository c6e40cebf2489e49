/*
 * Caches column heights per generator and random state so that repeated height queries can skip
 * recomputation. remember writes a height into a fixed-size table whose slot comes from hashing x,
 * z and the heightmap type. lookup reads that same slot and returns the height only when the
 * coordinates and type match, otherwise Integer.MIN_VALUE. Tables sit in weak-keyed maps nested by
 * generator and random state, and only remember creates them. A table is replaced when the level's
 * minY or height differs from the values it was built with.
 */
package dev.milemex.generatoraccelerator2.structure;

import com.google.common.collect.MapMaker;

import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.dfc.runtime.Ga2RandomState;
import dev.milemex.generatoraccelerator2.dfc.runtime.ProgramSet;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.atomic.LongAdder;

import javax.annotation.Nullable;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Remembers column heights answered by a NoiseBasedChunkGenerator in a small
 * per-random-state table and answers repeated lookups from it. Only used for the
 * plain NoiseBasedChunkGenerator class, and a table is only created when the random
 * state's programs compiled without fallbacks.
 */
public final class HeightProbes {
    private HeightProbes() {}

    /**
     * Any value other than "false", including an unset property, turns probing on; the field is
     * public and non-final, so it can be switched while running.
     */
    public static boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.heightProbes"));

    /**
     * Counts every lookup call, including those that find no table.
     */
    public static final LongAdder ASKED = new LongAdder();
    /**
     * Counts lookups answered from a table, so REMEMBERED divided by ASKED gives the hit rate.
     */
    public static final LongAdder REMEMBERED = new LongAdder();

    private static final int SLOTS = 8192; // a power of two, so slot() can mask

    /**
     * Holding x, z and the heightmap ordinal lets a lookup tell its own column apart from another
     * key that hashed to the same slot.
     */
    private record Entry(int x, int z, int type, int height) {}

    private static final class Table {
        final int minY;
        final int height;
        /**
         * Each slot holds one immutable Entry set atomically, so a reader sees a whole entry; a
         * later remember for a colliding key overwrites the slot.
         */
        final AtomicReferenceArray<Entry> entries = new AtomicReferenceArray<>(SLOTS);

        Table(int minY, int height) {
            this.minY = minY;
            this.height = height;
        }
    }

    private static final ConcurrentMap<NoiseBasedChunkGenerator, ConcurrentMap<RandomState, Table>> TABLES =
            new MapMaker().weakKeys().concurrencyLevel(8).makeMap();

    private static final HookTargets.Hook HOOK = HookTargets.hook("structures.heightProbe");

    private static @Nullable Table table(NoiseBasedChunkGenerator generator, RandomState random, LevelHeightAccessor level, boolean create) {
        // The exact class comparison excludes every subclass of NoiseBasedChunkGenerator.
        if (!ENABLED || generator.getClass() != NoiseBasedChunkGenerator.class || !HOOK.allowed()) return null;
        ConcurrentMap<RandomState, Table> byState = TABLES.get(generator);
        if (byState == null) {
            if (!create) return null;
            byState = TABLES.computeIfAbsent(generator, g -> new MapMaker().weakKeys().concurrencyLevel(8).makeMap());
        }

        Table t = byState.get(random);
        // A table built for another minY or height counts as absent: with create it is replaced
        // and its entries are lost, and without create the call misses.
        if (t == null || t.minY != level.getMinY() || t.height != level.getHeight()) {
            if (!create || !compiledWhole(random)) return null;
            t = new Table(level.getMinY(), level.getHeight());
            byState.put(random, t);
        }
        return t;
    }

    // True when the random state has compiled programs and none of them fell back.
    private static boolean compiledWhole(RandomState random) {
        // The cast requires each RandomState passed in to implement Ga2RandomState.
        ProgramSet set = ((Ga2RandomState) random).ga2$programs();
        return set != null && !set.report().hasFallbacks();
    }

    private static int slot(int x, int z, int type) {
        int h = x * 0x9E3779B1 ^ z * 0x85EBCA77 ^ type * 0xC2B2AE3D;
        // Folding the high bits down lets them affect the slot, and with SLOTS at 8192 the mask
        // keeps the low 13 bits, giving 0 to 8191.
        return (h ^ (h >>> 15)) & (SLOTS - 1);
    }

    /** The remembered height, or Integer.MIN_VALUE when this generator doesn't answer. */
    public static int lookup(NoiseBasedChunkGenerator generator, int x, int z, Heightmap.Types type,
                             LevelHeightAccessor level, RandomState random) {
        ASKED.increment();
        Table t = table(generator, random, level, false);
        if (t == null) return Integer.MIN_VALUE;
        Entry e = t.entries.get(slot(x, z, type.ordinal()));
        // Checking all three keys turns a slot collision into a miss instead of a wrong height.
        if (e != null && e.x == x && e.z == z && e.type == type.ordinal()) {
            REMEMBERED.increment();
            return e.height;
        }
        return Integer.MIN_VALUE;
    }

    public static void remember(NoiseBasedChunkGenerator generator, int x, int z, Heightmap.Types type,
                                LevelHeightAccessor level, RandomState random, int height) {
        Table t = table(generator, random, level, true);
        if (t != null) t.entries.set(slot(x, z, type.ordinal()), new Entry(x, z, type.ordinal(), height));
    }
}
