// Stand-in for Minecraft's ZeroBitStorage: only the members this project calls.
package net.minecraft.util;

import java.util.Arrays;

/** A storage of zero-bit values: every value is 0. */
public class ZeroBitStorage implements BitStorage {
    public static final long[] RAW = new long[0];
    private final int size;

    public ZeroBitStorage(int size) { this.size = size; }

    /**
     * Minecraft's ZeroBitStorage rejects a nonzero value or out-of-range index here; this stub
     * ignores both arguments.
     */
    @Override
    public int getAndSet(int index, int value) { return 0; }

    @Override
    public void set(int index, int value) {
        if (value != 0) throw new IllegalArgumentException("ZeroBitStorage holds only 0, got " + value);
    }

    @Override
    public int get(int index) { return 0; }

    @Override
    public long[] getRaw() { return RAW; }

    @Override
    public int getSize() { return size; }

    @Override
    public int getBits() { return 0; }

    @Override
    public void unpack(int[] out) { Arrays.fill(out, 0, size, 0); }

    @Override
    public void getAll(java.util.function.IntConsumer consumer) {
        for (int i = 0; i < size; i++) consumer.accept(0);
    }

    @Override
    public BitStorage copy() { return this; }
}
