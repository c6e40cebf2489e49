package dev.milemex.generatoraccelerator2.features.region;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.chunkio.StateReads;

import java.util.Arrays;
import java.util.concurrent.atomic.LongAdder;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.slf4j.Logger;

/**
 * The region's shared block read cache: each chunk's section array is looked up once on first contact, and reads in plain proto
 * chunks of the region's height are then served straight from those sections ("outside the height reads void air"); any other
 * chunk is read through the chunk itself.
 */
public final class RegionReads {
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState VOID_AIR = Blocks.VOID_AIR.defaultBlockState();
    private static final FluidState NO_FLUID = Fluids.EMPTY.defaultFluidState();

    public static final LongAdder REGIONS = new LongAdder();

    /**
     * Debug verification ({@code -Dgeneratoraccelerator2.verify.regionReads=N}): every {@code N}-th cached read is also done as a plain
     * chunk read and compared, counting into {@link #VERIFIED}/{@link #DIFFERING}; 0 disables it.
     */
    public static final LongAdder VERIFIED = new LongAdder();
    public static final LongAdder DIFFERING = new LongAdder();
    private static final int VERIFY_EVERY = Integer.getInteger("generatoraccelerator2.verify.regionReads", 0);

    private static final Logger LOGGER = Ga2Log.get("Verify");

    private final Ga2Region region;
    private final int centerX, centerZ, radius, size;
    private final int minY, maxY, minSection;
    private final ChunkAccess[] chunks;
    private final LevelChunkSection[][] sections;
    /** {@code 0} unresolved, {@code 1} plain proto chunk of the region's height, {@code 2} anything else. */
    private final byte[] kinds;
    private int verifyCount;
    /** Exclusive ocean-floor ceiling per cache slot; lazily allocated. */
    private int[] oceanFloorMax;

    public static final int UNKNOWN = Integer.MIN_VALUE;

    public RegionReads(Ga2Region region, int centerX, int centerZ, int radius) {
        this.region = region;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.radius = radius;
        this.size = 2 * radius + 1;
        minY = region.ga2$minY();
        maxY = region.ga2$maxY();
        // Arithmetic shift floors for negative heights, e.g. minY -64 gives section -4.
        minSection = minY >> 4;
        chunks = new ChunkAccess[size * size];
        sections = new LevelChunkSection[size * size][];
        kinds = new byte[size * size];
        REGIONS.increment();
    }

    private int slot(int cx, int cz) {
        int dx = cx - centerX + radius;
        int dz = cz - centerZ + radius;
        if (dx < 0 || dz < 0 || dx >= size || dz >= size) {
            return -1;
        }
        return dx + dz * size;
    }

    /**
     * Kind 1 requires exactly ProtoChunk, not a subclass, and matching height so section indices
     * line up with minSection; getMaxY is inclusive, hence the +1.
     */
    private void resolve(int s, int cx, int cz) {
        ChunkAccess c = region.ga2$chunk(cx, cz);
        chunks[s] = c;
        sections[s] = c.getSections();
        // Kinds are resolved once per slot and never revisited, so a chunk swapped in later
        // through ga2$chunk is not seen here.
        kinds[s] = (byte) (c.getClass() == ProtoChunk.class
                && c.getMinY() == minY && c.getMaxY() + 1 == maxY ? 1 : 2);
    }

    private static void verified(boolean same, BlockPos pos, String what) {
        VERIFIED.increment();
        if (!same) {
            DIFFERING.increment();
            LOGGER.error("region {} read mismatch at {}", what, pos);
        }
    }

    public int minY() {
        return minY;
    }

    public int maxY() {
        return maxY;
    }

    /** Stored marker: this chunk has no usable primed ocean-floor heightmap. */
    private static final int NONE = Integer.MIN_VALUE + 1;

    /**
     * Exclusive ceiling of the {@link Heightmap.Types#OCEAN_FLOOR_WG} values in chunk {@code cx, cz}, or {@link Integer#MIN_VALUE}
     * when unknown or outside the cache window. Only a primed map that the chunk's status doesn't still have to compute is trusted.
     */
    public int oceanFloorMax(int cx, int cz) {
        int s = slot(cx, cz);
        if (s < 0) {
            return Integer.MIN_VALUE;
        }
        if (kinds[s] == 0) {
            resolve(s, cx, cz);
        }
        if (oceanFloorMax == null) {
            oceanFloorMax = new int[size * size];
            // MIN_VALUE marks slots not yet computed.
            Arrays.fill(oceanFloorMax, Integer.MIN_VALUE);
        }
        int v = oceanFloorMax[s];
        if (v == Integer.MIN_VALUE) {
            var c = chunks[s];
            Heightmap.Types type = Heightmap.Types.OCEAN_FLOOR_WG;
            // Trust the map only when it is primed and the chunk's status will not recompute it
            // later, otherwise the values could still change.
            if (kinds[s] == 1 && c.hasPrimedHeightmap(type)
                    && !c.getPersistedStatus().heightmapsAfter().contains(type)) {
                int max = Integer.MIN_VALUE;
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        // Heights are exclusive tops, so +1 turns the highest value into an
                        // exclusive ceiling.
                        max = Math.max(max, c.getHeight(type, x, z) + 1);
                    }
                }
                v = max;
            } else {
                v = NONE;
            }
            oceanFloorMax[s] = v;
        }
        return v == NONE ? Integer.MIN_VALUE : v;
    }

    /**
     * The chunk containing {@code cx, cz} when its sections are served directly, else null.
     */
    public @Nullable ChunkAccess sectionChunk(int cx, int cz) {
        int s = slot(cx, cz);
        if (s < 0) {
            return null;
        }
        if (kinds[s] == 0) {
            resolve(s, cx, cz);
        }
        return kinds[s] == 1 ? chunks[s] : null;
    }

    /**
     * As {@link #read} but only for directly served sections: null when the chunk is outside the window or not served from its
     * sections.
     */
    public @Nullable BlockState readInSection(int x, int y, int z) {
        int s = slot(x >> 4, z >> 4);
        if (s < 0) {
            return null;
        }
        if (kinds[s] == 0) {
            resolve(s, x >> 4, z >> 4);
        }
        // Non-section chunks return null here rather than falling back to the chunk, unlike read.
        if (kinds[s] != 1) {
            return null;
        }
        // Outside the region's height reads void air, matching RegionWriter.setBlockState's return
        // there.
        if (y < minY || y >= maxY) {
            return VOID_AIR;
        }
        LevelChunkSection section = sections[s][(y >> 4) - minSection];
        // All-air sections skip the palette lookup.
        return section.hasOnlyAir() ? AIR : StateReads.get(section, x & 15, y & 15, z & 15);
    }

    /**
     * The block state at {@code pos}, or null outside the cache window.
     */
    public @Nullable BlockState read(BlockPos pos) {
        int x = pos.getX(), z = pos.getZ();
        int s = slot(x >> 4, z >> 4);
        if (s < 0) {
            return null;
        }
        int kind = kinds[s];
        if (kind == 0) {
            resolve(s, x >> 4, z >> 4);
            kind = kinds[s];
        }
        var c = chunks[s];
        if (kind != 1) {
            // Delegated reads are not counted toward verification.
            return c.getBlockState(pos); // not served from sections: read the chunk itself
        }
        int y = pos.getY();
        BlockState state;
        if (y < minY || y >= maxY) {
            state = VOID_AIR;
        } else {
            LevelChunkSection section = sections[s][(y >> 4) - minSection];
            state = section.hasOnlyAir() ? AIR : StateReads.get(section, x & 15, y & 15, z & 15);
        }
        // Every VERIFY_EVERY-th section read is rechecked through ga2$chunk; the counter is shared
        // with readFluid and is a plain int, so it is only reliable on a single thread.
        if (VERIFY_EVERY > 0 && ++verifyCount % VERIFY_EVERY == 0) {
            var vanilla = region.ga2$chunk(x >> 4, z >> 4);
            // Compared by identity; block states are shared instances, and the chunk itself must
            // also be the same object.
            verified(vanilla == c && vanilla.getBlockState(pos) == state, pos, "block");
        }
        return state;
    }

    /** {@link #read} for fluids. */
    public @Nullable FluidState readFluid(BlockPos pos) {
        int x = pos.getX(), z = pos.getZ();
        int s = slot(x >> 4, z >> 4);
        if (s < 0) {
            return null;
        }
        int kind = kinds[s];
        if (kind == 0) {
            resolve(s, x >> 4, z >> 4);
            kind = kinds[s];
        }
        var c = chunks[s];
        if (kind != 1) {
            return c.getFluidState(pos);
        }
        int y = pos.getY();
        FluidState state;
        if (y < minY || y >= maxY) {
            state = NO_FLUID;
        } else {
            LevelChunkSection section = sections[s][(y >> 4) - minSection];
            // An all-air section can hold no fluid, so the empty fluid state is returned without a
            // lookup.
            state = section.hasOnlyAir() ? NO_FLUID : section.getFluidState(x & 15, y & 15, z & 15);
        }
        if (VERIFY_EVERY > 0 && ++verifyCount % VERIFY_EVERY == 0) {
            var vanilla = region.ga2$chunk(x >> 4, z >> 4);
            verified(vanilla == c && vanilla.getFluidState(pos) == state, pos, "fluid");
        }
        return state;
    }
}
