package dev.milemex.generatoraccelerator2.dfc.runtime;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Recycled {@code double[][]} grid slices, keyed by the exact shape (rows, height). Slices are handed out with stale values. Bounded per
 * shape; a slice given to a full stack is dropped.
 */
public final class SlicePool {

    private SlicePool() {}

    private static final int MAX = 256;

    /** One shape's stack: a fixed array guarded by the stack's own lock. */
    private static final class Stack {
        final double[][][] items = new double[MAX][][];
        int size;
    }

    /** Shape → stack. */
    private static final ConcurrentHashMap<Integer, Stack> BY_SHAPE = new ConcurrentHashMap<>();

    private static Stack stack(int rows, int height) {
        // Packs the shape into one int key, rows in the high 16 bits and height in the low 16. For
        // example, 5 rows by 384 gives 0x50180. Both values must fit in 16 bits or two shapes
        // could share a key.
        Integer key = (rows << 16) | height;
        // A plain get first keeps the common hit path off computeIfAbsent.
        Stack s = BY_SHAPE.get(key);
        if (s == null) {
            // computeIfAbsent makes racing threads agree on one stack per shape.
            s = BY_SHAPE.computeIfAbsent(key, k -> new Stack());
        }
        return s;
    }

    /** A pooled grid of exactly {@code rows × height}, or {@code null} when the shape's stack is empty. */
    @Nullable
    public static double[][] take(int rows, int height) {
        // Negative sizes are not rejected here and would sign-extend into the key.
        if (rows > 0xFFFF || height > 0xFFFF) {
            return null; // the shape key packs rows<<16|height; larger shapes can never pool
        }
        Stack s = stack(rows, height);
        synchronized (s) {
            if (s.size == 0) {
                return null;
            }
            // LIFO order hands back the most recently returned slice.
            double[][] slice = s.items[--s.size];
            s.items[s.size] = null; // don't keep the checked-out arrays rooted by the stack
            return slice;
        }
    }

    /** Return a slice for reuse. */
    public static void give(double[][] slice) {
        int rows = slice.length;
        // An empty slice has no row to read the height from, so it is not pooled. The height is
        // taken from row 0 only.
        if (rows == 0 || rows > 0xFFFF || slice[0].length > 0xFFFF) {
            return;
        }
        Stack s = stack(rows, slice[0].length);
        synchronized (s) {
            // Once the stack holds MAX slices, further returns are dropped and left to the garbage
            // collector.
            if (s.size < MAX) {
                s.items[s.size++] = slice;
            }
        }
    }
}
