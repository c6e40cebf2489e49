// Stand-in for Minecraft's BitStorage: only the members this project calls.
package net.minecraft.util;

/** A fixed number of small unsigned values, each of the same bit width. */
public interface BitStorage {
    int getAndSet(int index, int value);

    void set(int index, int value);

    int get(int index);

    long[] getRaw();

    int getSize();

    int getBits();

    /** Writes every value, in index order, into out. */
    void unpack(int[] out);

    /** Passes every value, in index order. */
    void getAll(java.util.function.IntConsumer consumer);

    BitStorage copy();
}
