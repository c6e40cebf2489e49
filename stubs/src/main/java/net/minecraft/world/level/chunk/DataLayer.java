// Stand-in for Minecraft's DataLayer: only the members this project calls.
package net.minecraft.world.level.chunk;

import java.util.Arrays;

import javax.annotation.Nullable;

/** The 4-bit light levels of a 16x16x16 section, two per byte; no array means every level is the default. */
public class DataLayer {
    public static final int SIZE = 2048;
    @Nullable protected byte[] data;
    private int defaultValue;

    public DataLayer() { this(0); }

    public DataLayer(int defaultValue) { this.defaultValue = defaultValue; }

    public DataLayer(byte[] data) {
        this.data = data;
        if (data.length != SIZE) throw new IllegalArgumentException("DataLayer should be 2048 bytes not: " + data.length);
    }

    private static int getIndex(int x, int y, int z) { return y << 8 | z << 4 | x; }

    public int get(int x, int y, int z) { return get(getIndex(x, y, z)); }

    private int get(int index) {
        if (data == null) return defaultValue;
        return data[index >> 1] >> 4 * (index & 1) & 15;
    }

    public void set(int x, int y, int z, int level) { set(getIndex(x, y, z), level); }

    private void set(int index, int level) {
        byte[] bytes = getData();
        int i = index >> 1, shift = 4 * (index & 1);
        bytes[i] = (byte) (bytes[i] & ~(15 << shift) | (level & 15) << shift);
    }

    /** The backing bytes, made (filled with the default) when there were none. */
    public byte[] getData() {
        if (data == null) {
            data = new byte[SIZE];
            if (defaultValue != 0) Arrays.fill(data, (byte) (defaultValue | defaultValue << 4));
        }
        return data;
    }

    public DataLayer copy() { return data == null ? new DataLayer(defaultValue) : new DataLayer(data.clone()); }

    /** True when no array is held, so every level is the same. */
    public boolean isDefinitelyHomogenous() { return data == null; }
}
