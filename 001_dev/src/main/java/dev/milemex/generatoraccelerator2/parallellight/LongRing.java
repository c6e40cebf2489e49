/*
 * Queues longs first in, first out in an array whose length stays a power of two, so indexes wrap
 * by masking with length minus one.
 */
package dev.milemex.generatoraccelerator2.parallellight;

import java.util.NoSuchElementException;

/** A long FIFO backed by a ring buffer. */
final class LongRing {

    private long[] values = new long[1024];
    private int head;
    private int size;

    boolean isEmpty() {
        return this.size == 0;
    }

    int size() {
        return this.size;
    }

    void enqueue(final long value) {
        if (this.size == this.values.length) {
            grow();
        }

        // With 1024 slots, head 1020 and size 6, the value goes to 1026 & 1023 = 2.
        this.values[(this.head + this.size) & (this.values.length - 1)] = value;
        ++this.size;
    }

    void clear() {
        this.head = 0;
        this.size = 0;
    }

    /** Drops a grown backing array once the ring is empty. */
    void trim(final int maxCapacity) {
        // Shrinks only an empty ring, so nothing queued is lost; the new array is 1024 long,
        // keeping the mask valid.
        if (this.size == 0 && this.values.length > maxCapacity) {
            this.values = new long[1024];
            this.head = 0;
        }
    }

    long dequeueLong() {
        if (this.size == 0) {
            throw new NoSuchElementException();
        }

        final long value = this.values[this.head];
        this.head = (this.head + 1) & (this.values.length - 1);
        --this.size;
        return value;
    }

    private void grow() {
        final long[] grown = new long[this.values.length * 2];
        // Copies the wrapped contents in two runs, head to array end then from index 0, leaving
        // the oldest value at 0.
        final int first = Math.min(this.size, this.values.length - this.head);

        System.arraycopy(this.values, this.head, grown, 0, first);
        System.arraycopy(this.values, 0, grown, first, this.size - first);

        this.values = grown;
        this.head = 0;
    }
}
