package dev.milemex.generatoraccelerator2.state;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Arrays;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Cached {@code Block.getId}, stored as {@code id + 1} in {@link StateFlags.Holder} (0 = not cached).
 */
public final class StateIndex {
    private StateIndex() {}

    public static int id(BlockState state) {
        StateFlags.Holder h = (StateFlags.Holder) state;
        int v = h.ga2$registryId();
        if (v != 0) return v - 1;
        int id = Block.getId(state);
        // A negative id is not cached, so the lookup repeats on every call, but the raw id is
        // still returned.
        h.ga2$setRegistryId(id < 0 ? 0 : id + 1);
        return id;
    }

    /**
     * Int table by {@link #id} with lock-free lookup. New pages are published with release
     * semantics after they are filled, so lookups never see a half-built page. Writes are synchronized.
     */
    public static final class Table {
        private static final VarHandle PAGE =
                MethodHandles.arrayElementVarHandle(int[][].class);

        private final int missing;
        private volatile int[][] pages = new int[0][];

        public Table(int missing) {
            this.missing = missing;
        }

        public int get(int id) {
            int[][] p = pages;
            // 256 entries per page: id 1000 is page 3, slot 232.
            int page = id >>> 8;
            if (page < p.length) {
                int[] q = (int[]) PAGE.getAcquire(p, page);
                if (q != null) return q[id & 0xFF];
            }
            return missing;
        }

        public synchronized void put(int id, int value) {
            int page = id >>> 8;
            int[][] p = pages;
            if (page >= p.length) {
                // Grows at least to the needed page and at least doubles, so a run of ids in order
                // causes few copies.
                p = Arrays.copyOf(p, Math.max(page + 1, p.length * 2));
                // The new outer array is published before any new page goes into it; readers see
                // null and answer missing.
                pages = p;
            }
            int[] q = p[page];
            if (q == null) {
                q = new int[256];
                Arrays.fill(q, missing);
                q[id & 0xFF] = value;
                PAGE.setRelease(p, page, q); // page is fully ready - it can go into the lock-free side
            } else {
                // A write to an existing page is a plain store with no release, so a concurrent
                // get may still see the old value.
                q[id & 0xFF] = value;
            }
        }
    }
}
