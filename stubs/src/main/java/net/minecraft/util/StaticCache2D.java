// Stand-in for Minecraft's StaticCache2D: only the members this project calls.
package net.minecraft.util;

/** A square of values around a center, made once by the initializer for each position. */
public class StaticCache2D<T> {
    private final int minX;
    private final int minZ;
    private final int sizeX;
    private final int sizeZ;
    private final Object[] cache;

    public static <T> StaticCache2D<T> create(int centerX, int centerZ, int range, Initializer<T> initializer) {
        return new StaticCache2D<>(centerX - range, centerZ - range, 2 * range + 1, 2 * range + 1, initializer);
    }

    private StaticCache2D(int minX, int minZ, int sizeX, int sizeZ, Initializer<T> initializer) {
        this.minX = minX;
        this.minZ = minZ;
        this.sizeX = sizeX;
        this.sizeZ = sizeZ;
        this.cache = new Object[sizeX * sizeZ];
        for (int x = minX; x < minX + sizeX; x++)
            for (int z = minZ; z < minZ + sizeZ; z++)
                cache[getIndex(x, z)] = initializer.get(x, z);
    }

    public boolean contains(int x, int z) {
        int dx = x - minX, dz = z - minZ;
        return dx >= 0 && dx < sizeX && dz >= 0 && dz < sizeZ;
    }

    @SuppressWarnings("unchecked")
    public T get(int x, int z) {
        if (!contains(x, z)) throw new IllegalArgumentException("Requested out of range value (" + x + "," + z + ") from " + this);
        return (T) cache[getIndex(x, z)];
    }

    private int getIndex(int x, int z) { return (z - minZ) * sizeX + (x - minX); }

    @FunctionalInterface
    public interface Initializer<T> {
        T get(int x, int z);
    }
}
