/*
 * Batches heightmap updates for one fill on the current thread. begin resets the thread's
 * instance, and update sends each block write either straight to the heightmap or, when the
 * heightmap's raw data is all zero, into a 16×16 array of the highest opaque y per column. finish
 * then writes each recorded column once and lets go of the heightmaps. At most two distinct
 * heightmaps are tracked per fill, and any further ones fall back to per-block updates.
 */
package dev.milemex.generatoraccelerator2.dfc.runtime;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Collects heightmap writes into a flat top-block array per column instead of updating the
 * heightmap block by block, then writes each touched column once in {@link #finish()}. Only
 * heightmaps whose raw data is still all zero are collected; others keep per-block updates.
 */
public final class FillHeights {

    /**
     * One instance per thread, so fills on different threads never share arrays; begin, update and
     * finish must run on the same thread.
     */
    private static final ThreadLocal<FillHeights> CURRENT = ThreadLocal.withInitial(FillHeights::new);

    public static boolean ENABLED =
            !"false".equals(System.getProperty("generatoraccelerator2.fillHeights"));

    public static FillHeights begin() {
        FillHeights h = CURRENT.get();
        // top and fresh are not cleared here; slot() refills a slot's array when a heightmap is
        // next assigned to it.
        h.count = 0;
        h.maps[0] = null;
        h.maps[1] = null;
        return h;
    }

    public static FillHeights current() { return CURRENT.get(); }

    private final Heightmap[] maps = new Heightmap[2];
    private final boolean[] fresh = new boolean[2];
    private final int[][] top = {new int[256], new int[256]};
    private int count;

    /**
     * x and z index the 256-entry array directly, so they must be chunk-local values in 0..15.
     */
    public void update(Heightmap heightmap, int x, int y, int z, BlockState state, Ga2Heightmap accessor) {
        int slot = slot(heightmap, accessor);
        if (slot < 0 || !fresh[slot]) {
            heightmap.update(x, y, z, state);
            return;
        }
        int[] tops = top[slot];
        // For example x=3, z=2 gives idx 35, which finish decodes back as 35&15=3 and 35>>4=2.
        int idx = x + z * 16;
        // A column's top only ever rises: a lower y or a non-opaque state leaves the recorded
        // value unchanged.
        if (y > tops[idx] && accessor.ga2$isOpaque().test(state)) {
            tops[idx] = y;
        }
    }

    private int slot(Heightmap heightmap, Ga2Heightmap accessor) {
        for (int i = 0; i < count; i++) {
            if (maps[i] == heightmap) {
                return i;
            }
        }
        // Both slots are taken by other heightmaps, so a third distinct heightmap gets -1 and
        // per-block updates.
        if (count == maps.length) {
            return -1;
        }
        int i = count++;
        maps[i] = heightmap;
        fresh[i] = isUnset(heightmap);
        if (fresh[i]) {
            // MIN_VALUE marks a column with no opaque block yet: any y beats it, and finish skips
            // columns still holding it.
            Arrays.fill(top[i], Integer.MIN_VALUE);
        }
        return i;
    }

    private static boolean isUnset(Heightmap heightmap) {
        for (long word : heightmap.getRawData()) {
            if (word != 0L) {
                return false;
            }
        }
        return true;
    }

    public void finish() {
        for (int i = 0; i < count; i++) {
            if (fresh[i]) {
                // The cast needs the heightmap's runtime class to implement Ga2Heightmap.
                Ga2Heightmap accessor = (Ga2Heightmap) maps[i];
                int[] tops = top[i];
                for (int idx = 0; idx < 256; idx++) {
                    if (tops[idx] != Integer.MIN_VALUE) {
                        // Height is stored as one above the top opaque block, e.g. a top block at
                        // y=63 is written as 64.
                        accessor.ga2$setHeight(idx & 15, idx >> 4, tops[idx] + 1);
                    }
                }
            }
            maps[i] = null;
        }
        count = 0;
    }

    public interface Ga2Heightmap {
        Predicate<BlockState> ga2$isOpaque();

        void ga2$setHeight(int x, int z, int height);
    }
}
