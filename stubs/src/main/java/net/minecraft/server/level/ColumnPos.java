// Stand-in for Minecraft's ColumnPos: only the members this project calls.
package net.minecraft.server.level;

/** A block column (x, z), packed into a long like a chunk position. */
public record ColumnPos(int x, int z) {
    public static long asLong(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }

    public static int getX(long packed) { return (int) (packed & 0xFFFFFFFFL); }

    public static int getZ(long packed) { return (int) (packed >>> 32 & 0xFFFFFFFFL); }
}
