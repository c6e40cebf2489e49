// Stand-in for Minecraft's ChunkPos: only the members this project calls.
package net.minecraft.world.level;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

public record ChunkPos(int x, int z) {
    /** The packed form of a position no chunk has. */
    public static final long INVALID_CHUNK_POS = pack(1875066, 1875066);

    public static ChunkPos containing(BlockPos pos) {
        return new ChunkPos(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
    }

    public static long pack(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }
    public static long asLong(int x, int z) { return pack(x, z); }
    public static int getX(long packed) { return (int) (packed & 0xFFFFFFFFL); }
    public static int getZ(long packed) { return (int) (packed >>> 32 & 0xFFFFFFFFL); }

    public ChunkPos(BlockPos pos) {
        this(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
    }

    public int getBlockX(int offset) { return SectionPos.sectionToBlockCoord(x, offset); }
    public int getBlockZ(int offset) { return SectionPos.sectionToBlockCoord(z, offset); }

    public long pack() { return pack(x, z); }
    public long toLong() { return pack(x, z); }

    public int getMinBlockX() { return SectionPos.sectionToBlockCoord(x); }
    public int getMinBlockZ() { return SectionPos.sectionToBlockCoord(z); }
    public int getMaxBlockX() { return SectionPos.sectionToBlockCoord(x, 15); }
    public int getMaxBlockZ() { return SectionPos.sectionToBlockCoord(z, 15); }
    public int getMiddleBlockX() { return SectionPos.sectionToBlockCoord(x, 8); }
    public int getMiddleBlockZ() { return SectionPos.sectionToBlockCoord(z, 8); }

    /** Position inside its 32x32 region file. */
    public int getRegionLocalX() { return x & 31; }
    public int getRegionLocalZ() { return z & 31; }

    public static ChunkPos minFromRegion(int regionX, int regionZ) { return new ChunkPos(regionX << 5, regionZ << 5); }
    public static ChunkPos maxFromRegion(int regionX, int regionZ) { return new ChunkPos((regionX << 5) + 31, (regionZ << 5) + 31); }

    /** Every position in the square from a to b, both included, x fastest. */
    public static Stream<ChunkPos> rangeClosed(ChunkPos a, ChunkPos b) {
        // This stub always goes in ascending order and builds every position up front. Minecraft
        // starts at a and steps lazily toward b, so the order differs when b lies below a.
        int x0 = Math.min(a.x, b.x), x1 = Math.max(a.x, b.x), z0 = Math.min(a.z, b.z), z1 = Math.max(a.z, b.z);
        Stream.Builder<ChunkPos> out = Stream.builder();
        for (int cz = z0; cz <= z1; cz++)
            for (int cx = x0; cx <= x1; cx++) out.add(new ChunkPos(cx, cz));
        return out.build();
    }

}
