// Stand-in for Minecraft's CarvingMask: only the members this project calls.
package net.minecraft.world.level.chunk;

import java.util.BitSet;

/** The carved blocks of a chunk, one bit per block: x and z within the chunk, y from minY. */
public class CarvingMask {
    private final int minY;
    private final BitSet mask;

    public CarvingMask(int height, int minY) {
        this.minY = minY;
        this.mask = new BitSet(256 * height);
    }

    public CarvingMask(long[] data, int minY) {
        this.minY = minY;
        this.mask = BitSet.valueOf(data);
    }

    private int getIndex(int x, int y, int z) { return x & 15 | (z & 15) << 4 | (y - minY) << 8; }

    public void set(int x, int y, int z) { mask.set(getIndex(x, y, z)); }

    public boolean get(int x, int y, int z) { return mask.get(getIndex(x, y, z)); }

    public long[] toArray() { return mask.toLongArray(); }
}
