// Stand-in for Minecraft's SimpleBitStorage: only the members this project calls.
package net.minecraft.util;

/**
 * Values packed into longs, floor(64 / bits) per long, the lowest index in the lowest bits;
 * no value spans two longs.
 */
public class SimpleBitStorage implements BitStorage {
    private final long[] data;
    private final int bits;
    private final long mask;
    private final int size;
    private final int valuesPerLong;

    public SimpleBitStorage(int bits, int size) { this(bits, size, (long[]) null); }

    public SimpleBitStorage(int bits, int size, long[] data) {
        if (bits < 1 || bits > 32) throw new IllegalArgumentException("bits " + bits);
        this.bits = bits;
        this.size = size;
        this.mask = (1L << bits) - 1L;
        this.valuesPerLong = 64 / bits;
        int words = (size + valuesPerLong - 1) / valuesPerLong;
        if (data == null) {
            this.data = new long[words];
        } else {
            if (data.length != words) throw new IllegalArgumentException("Invalid length given for storage, got: " + data.length + " but expected: " + words);
            this.data = data;
        }
    }

    public SimpleBitStorage(int bits, int size, int[] values) {
        this(bits, size);
        for (int i = 0; i < size; i++) set(i, values[i]);
    }

    private int word(int index) { return index / valuesPerLong; }
    private int shift(int index) { return (index % valuesPerLong) * bits; }

    @Override
    public int getAndSet(int index, int value) {
        int old = get(index);
        set(index, value);
        return old;
    }

    @Override
    public void set(int index, int value) {
        // Minecraft's SimpleBitStorage rejects an index outside [0, size) or a value above the
        // mask. This stub checks neither and keeps only the value's low bits, so with bits 3 a
        // value of 9 is stored as 1.
        int w = word(index), s = shift(index);
        data[w] = data[w] & ~(mask << s) | ((long) value & mask) << s;
    }

    @Override
    public int get(int index) { return (int) (data[word(index)] >>> shift(index) & mask); }

    @Override
    public long[] getRaw() { return data; }

    @Override
    public int getSize() { return size; }

    @Override
    public int getBits() { return bits; }

    @Override
    public void unpack(int[] out) {
        for (int i = 0; i < size; i++) out[i] = get(i);
    }

    @Override
    public void getAll(java.util.function.IntConsumer consumer) {
        for (int i = 0; i < size; i++) consumer.accept(get(i));
    }

    @Override
    public BitStorage copy() { return new SimpleBitStorage(bits, size, data.clone()); }
}
