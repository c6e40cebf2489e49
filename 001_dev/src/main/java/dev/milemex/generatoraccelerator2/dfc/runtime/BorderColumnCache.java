/*
 * Holds double[] column snapshots in a fixed-size, power-of-two table where each key maps to
 * exactly one slot, so a newer put simply replaces whatever sat there. Each snapshot carries its
 * own key in its last two elements, which lets get() reject a slot filled by a different key. The
 * table is created lazily on the first put and sized from a memory budget. It is dropped again
 * when IdleTrims reports idleness or memory pressure, and the next put rebuilds it.
 */
package dev.milemex.generatoraccelerator2.dfc.runtime;

import dev.milemex.generatoraccelerator2.memory.IdleTrims;
import dev.milemex.generatoraccelerator2.memory.MemoryPressure;

import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.atomic.LongAdder;

public final class BorderColumnCache implements IdleTrims.Trimmable {
    /**
     * A 16 MiB cap on the estimated table footprint, used by create() to limit the slot count.
     */
    static final long BUDGET = 16 << 20;

    private static final int MIN_SLOTS = 256;

    public static final int KEY = 2;

    private final int maxSlots;

    private volatile AtomicReferenceArray<double[]> table;

    public final LongAdder hits = new LongAdder(), misses = new LongAdder();

    private volatile long lastPut;

    public BorderColumnCache(int maxSlots) {
        // Rounds down to a power of two, with a floor of 256. For example, 1000 becomes 512.
        this.maxSlots = Integer.highestOneBit(Math.max(MIN_SLOTS, maxSlots));
        IdleTrims.register(this);
    }

    /**
     * True when x or z is a multiple of 16, such as x = -16 or z = 32.
     */
    public static boolean border(int x, int z) {
        return (x & 15) == 0 || (z & 15) == 0;
    }

    public static long key(int cellX, int cellZ, int cellNoiseMinY, int cellCountY) {
        // cellX and cellZ are each cut to 24 bits and fill bits 0 to 47. The low byte of
        // cellNoiseMinY is XORed in at bit 48 and the low byte of cellCountY at bit 56.
        long k = (cellX & 0xFFFFFFL) | ((cellZ & 0xFFFFFFL) << 24);

        k ^= ((cellNoiseMinY & 0xFFL) << 48) ^ ((cellCountY & 0xFFL) << 56);
        return k;
    }

    public double[] get(long key) {
        AtomicReferenceArray<double[]> t = this.table;
        if (t != null) {
            double[] v = t.getAcquire(slot(key, t.length()));
            if (v != null && keyOf(v) == key) {
                hits.increment();
                return v;
            }
        }
        misses.increment();
        return null;
    }

    public void put(long key, double[] snapshot) {
        // Under pressure the snapshot is neither stamped nor stored.
        if (MemoryPressure.high()) {
            return;
        }
        // the last two slots of a snapshot carry the key halves
        int n = snapshot.length;
        // This writes into the caller's array, so its last two elements must be spare. A double
        // holds any int exactly, so keyOf() recovers the same halves.
        snapshot[n - 2] = (int) (key >>> 32);
        snapshot[n - 1] = (int) key;

        AtomicReferenceArray<double[]> t = this.table;
        if (t == null) {
            t = create(snapshot);
        }
        this.lastPut = System.nanoTime();
        t.setRelease(slot(key, t.length()), snapshot);
    }

    private static long keyOf(double[] v) {
        int n = v.length;
        return ((long) (int) v[n - 2] << 32) | ((int) v[n - 1] & 0xFFFFFFFFL);
    }

    /**
     * Synchronized with a second null check, so threads racing on their first put all end up with
     * one shared table.
     */
    private synchronized AtomicReferenceArray<double[]> create(double[] sample) {
        AtomicReferenceArray<double[]> t = this.table;
        if (t == null) {
            // The estimate is 16 bytes of header plus 8 bytes per double. A length of 100 gives
            // 816 bytes, and 16777216 / 816 = 20560 slots. If maxSlots allows it, that rounds down
            // to 16384.
            long bytes = 16L + 8L * sample.length;
            long slots = Math.max((long) MIN_SLOTS, Math.min(this.maxSlots, BUDGET / bytes));
            t = new AtomicReferenceArray<>(Integer.highestOneBit((int) slots));
            this.table = t;
        }
        return t;
    }

    @Override
    public void trimIdle(long nowNanos, boolean pressure) {

        // Setting the field to null only detaches the table. Threads that already read it keep
        // using their own reference.
        if (this.table != null && (pressure || nowNanos - this.lastPut > IdleTrims.IDLE_NANOS)) {
            this.table = null;
        }
    }

    private static int slot(long key, int length) {
        // Multiplies by an odd constant and takes bits from 40 upward. The mask relies on the
        // length being a power of two.
        long h = key * -7046029254386353131L;
        return (int) (h >>> 40) & (length - 1);
    }

    public int entries() {
        AtomicReferenceArray<double[]> t = this.table;
        if (t == null) {
            return 0;
        }
        int n = 0;
        for (int i = 0; i < t.length(); i++) {
            if (t.get(i) != null) {
                n++;
            }
        }
        return n;
    }
}
