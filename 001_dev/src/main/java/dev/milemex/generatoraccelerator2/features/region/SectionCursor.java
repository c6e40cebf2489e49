package dev.milemex.generatoraccelerator2.features.region;

import dev.milemex.generatoraccelerator2.chunkio.StateReads;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * A cursor over a region for the placement kernels: it keeps the
 * last-used chunk and section, so sequential walks and column probes
 * reach a block without a per-block chunk lookup. For a plain
 * {@code ProtoChunk} inside [minY, maxY) the section is read directly;
 * any other chunk type is asked through {@code getBlockState}. Outside
 * that span a {@code ProtoChunk} answers {@code VOID_AIR}.
 *
 * <p>One cursor per kind lives per thread ({@link #mine}) and is
 * re-pointed at a region each time it is handed out.
 */
public final class SectionCursor {
    private Ga2Region region;
    private int minY, maxY, minSection;
    private final BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();

    private ChunkAccess chunk;
    /**
     * Integer.MIN_VALUE marks "no chunk cached", so the first call to chunk() always misses;
     * invalidate() restores it.
     */
    private int chunkX = Integer.MIN_VALUE, chunkZ = Integer.MIN_VALUE;
    private LevelChunkSection section;
    /**
     * -1 is never a valid section index, so the next section() call always fetches.
     */
    private int sectionIndex = -1;

    // Small cache of recently used chunks, one slot per (cx & 1, cz & 1),
    // so a feature crossing chunk borders does not re-fetch a chunk on
    // every switch.
    private final ChunkAccess[] near = new ChunkAccess[4];
    /**
     * Long.MIN_VALUE marks an empty slot; any real packed chunk key can be compared against it
     * directly.
     */
    private final long[] nearKey = {Long.MIN_VALUE, Long.MIN_VALUE,
        Long.MIN_VALUE, Long.MIN_VALUE};

    /** A fresh, self-contained cursor. */
    public SectionCursor(Ga2Region region) {
        this.region = region;
        minY = region.ga2$minY();
        maxY = region.ga2$maxY();
        // Arithmetic shift floors toward negative infinity, e.g. minY -64 gives section -4, so
        // section index 0 is the world-bottom section.
        minSection = minY >> 4;
    }

    public SectionCursor() {}

    // ---- reusable per-thread cursors: one per kind of placement ------

    public static final int DISK = 0, SPRING = 1, SNOW = 2, SEAGRASS = 3,
        KELP = 4, MULTIFACE = 5, TREE = 6, GEODE = 7, MONSTER_ROOM = 8,
        REPLACE_BLOBS = 9;

    /**
     * Weak: the thread does not keep these cursors alive on its own.
     * A collected cursor is rebuilt on the thread's next use.
     */
    private static final ThreadLocal<WeakReference<SectionCursor>[]> MINE =
        ThreadLocal.withInitial(() -> new WeakReference[10]);

    /** The thread's reusable cursor for {@code kind}, bound to {@code region}. */
    @SuppressWarnings("unchecked")
    public static SectionCursor mine(int kind, Ga2Region region) {
        // Each thread owns its own array, so a cursor is never shared across threads; kind must be
        // in 0..9 or the index throws.
        WeakReference<SectionCursor>[] mine = MINE.get();
        WeakReference<SectionCursor> ref = mine[kind];
        SectionCursor cursor = ref == null ? null : ref.get();
        if (cursor == null) {
            cursor = new SectionCursor();
            mine[kind] = new WeakReference<>(cursor);
        }
        // reset drops warm chunks from the previous region, so a reused cursor never answers from
        // a stale chunk.
        return cursor.reset(region);
    }

    /**
     * Drop every cursor's region, chunk and near-chunk references on
     * this thread.
     */
    public static void releaseMine() {
        for (WeakReference<SectionCursor> ref : MINE.get()) {
            SectionCursor cursor = ref == null ? null : ref.get();
            // Cursors whose region is already null were cleared before and are skipped.
            if (cursor != null && cursor.region != null) cursor.clear();
        }
    }

    /** Re-point at a fresh region with no warm chunks or sections. */
    public SectionCursor reset(Ga2Region region) {
        this.region = region;
        minY = region.ga2$minY();
        maxY = region.ga2$maxY();
        minSection = minY >> 4;
        // Clearing only chunk would not be enough: near[] could still hand back a chunk of the old
        // region under the same key.
        chunk = null;
        Arrays.fill(near, null);
        Arrays.fill(nearKey, Long.MIN_VALUE);
        invalidate();
        return this;
    }

    /** Drop every reference so nothing outlives the chunk. */
    public void clear() {
        region = null;
        chunk = null;
        section = null;
        Arrays.fill(near, null);
        Arrays.fill(nearKey, Long.MIN_VALUE);
        invalidate();
    }

    public Ga2Region region() {
        return region;
    }

    public int minY() {
        return minY;
    }

    public int maxY() {
        return maxY;
    }

    /**
     * The chunk at chunk coords ({@code cx},{@code cz}), re-fetched only
     * when it changed since the last call and is not in the near-chunk
     * cache.
     */
    public ChunkAccess chunk(int cx, int cz) {
        // The fast path relies on chunkX/chunkZ being reset by invalidate() whenever chunk may be
        // stale.
        if (cx == chunkX && cz == chunkZ) return chunk;
        // Slot from the low bit of each coordinate, so the four chunks around a corner occupy
        // distinct slots, e.g. (5,-2) goes to slot 1.
        int k = (cx & 1) | ((cz & 1) << 1);
        long key = ChunkPos.pack(cx, cz);
        // The key is compared as well as the slot, since chunks two apart share a slot.
        ChunkAccess c = nearKey[k] == key ? near[k] : null;
        if (c == null) {
            c = region.ga2$chunk(cx, cz);
            near[k] = c;
            nearKey[k] = key;
        }
        chunk = c;
        chunkX = cx;
        chunkZ = cz;
        // Section cache belongs to the previous chunk, so it must be dropped on every chunk
        // switch.
        section = null;
        sectionIndex = -1;
        return chunk;
    }

    /** The section containing {@code y}, same chunk already cached. */
    public LevelChunkSection section(int x, int y, int z) {
        ChunkAccess c = chunk(x >> 4, z >> 4);
        // Y is not range-checked here; callers keep y inside [minY, maxY) or getSection gets an
        // out-of-range index.
        int idx = (y >> 4) - minSection; // getSection indexes from the world bottom
        if (idx != sectionIndex) {
            section = c.getSection(idx);
            sectionIndex = idx;
        }
        return section;
    }

    public BlockState read(int x, int y, int z) {
        if (y < minY || y >= maxY) {
            // outside the region's span: a ProtoChunk answers void air,
            // any other chunk is asked directly
            ChunkAccess c = chunk(x >> 4, z >> 4);
            // Exact class test, not instanceof: a ProtoChunk subclass goes through its own
            // getBlockState.
            return c.getClass() == ProtoChunk.class
                ? Blocks.VOID_AIR.defaultBlockState()
                : c.getBlockState(scratch.set(x, y, z));
        }
        ChunkAccess c = chunk(x >> 4, z >> 4);
        if (c.getClass() != ProtoChunk.class) {
            return c.getBlockState(scratch.set(x, y, z));
        }
        LevelChunkSection s = section(x, y, z);
        // All-air sections are answered without touching the palette.
        return s.hasOnlyAir() ? Blocks.AIR.defaultBlockState()
            : StateReads.get(s, x & 15, y & 15, z & 15);
    }

    public BlockState read(BlockPos pos) {
        return read(pos.getX(), pos.getY(), pos.getZ());
    }

    public FluidState readFluid(int x, int y, int z) {
        ChunkAccess c = chunk(x >> 4, z >> 4);
        // Unlike read(), non-ProtoChunk chunks are asked before the span check, so they see
        // out-of-span y too.
        if (c.getClass() != ProtoChunk.class) {
            return c.getFluidState(scratch.set(x, y, z));
        }
        if (y < minY || y >= maxY) return Fluids.EMPTY.defaultFluidState();
        LevelChunkSection s = section(x, y, z);
        return s.hasOnlyAir() ? Fluids.EMPTY.defaultFluidState()
            : s.getFluidState(x & 15, y & 15, z & 15);
    }

    public FluidState readFluid(BlockPos pos) {
        return readFluid(pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * The chunk's {@link Heightmap.Types} value at the column, plus one.
     */
    public int height(Heightmap.Types type, int x, int z) {
        // Adding one turns the stored heightmap value into the first position above it.
        return chunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1;
    }

    /** Force a re-lookup of chunk and section on the next read. */
    public void invalidate() {
        chunkX = chunkZ = Integer.MIN_VALUE;
        section = null;
        sectionIndex = -1;
    }
}
