package dev.milemex.generatoraccelerator2.light;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;

import java.util.NoSuchElementException;

/**
 * A long FIFO queue that drops its buffer once emptied, if the buffer grew past {@link #KEEP}.
 */
public final class LightQueue extends LongArrayFIFOQueue {

    /**
     * Buffers up to this length are kept when the queue empties.
     */
    static final int KEEP = 1 << 18;

    @Override
    public long dequeueLong() {
        // This mirrors the base class's empty check, since the wrap-around logic is rewritten
        // here.
        if (start == end) {
            throw new NoSuchElementException();
        }

        long t = array[start];

        if (++start == length) {
            start = 0;
        }

        // Only a buffer larger than 2^18 longs (2 MiB) is swapped for a 4-slot array. Smaller
        // buffers are kept for reuse.
        if (start == end && length > KEEP) {
            array = new long[4];
            length = 4;
            start = 0;
            end = 0;
        }

        return t;
    }
}
