package dev.milemex.generatoraccelerator2.features.placement;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.features.region.RegionReads;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.placement.PlacementContext;

import org.slf4j.Logger;

/**
 * Positions for a count-on-every-layer placement: the same ground {@code y}s vanilla's
 * search finds, with a per-thread column cache so that a later layer continues a
 * column's downward scan instead of walking it again from the heightmap.
 */
public final class EveryLayer {
    private EveryLayer() {}

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    // blocks outside the chunk's height range read as void air
    private static final BlockState VOID_AIR = Blocks.VOID_AIR.defaultBlockState();

    /** invocations served here */
    public static final LongAdder CALLS = new LongAdder();

    /** verify every Nth layer search against vanilla's own scan; 0 = off */
    private static final int VERIFY_EVERY = Integer.getInteger("generatoraccelerator2.verify.layers", 0);
    private static final AtomicLong VERIFY_COUNTER = new AtomicLong();
    public static final LongAdder VERIFIED = new LongAdder();
    public static final LongAdder DIFFERING = new LongAdder();
    private static final Logger LOGGER = Ga2Log.get("Verify");

    /** column searches that continued a cached column instead of re-walking it */
    public static final LongAdder CONTINUED = new LongAdder();

    /**
     * One cache per thread; it is reset with clear() at the start of each call, so nothing from an
     * earlier call is reused.
     */
    private static final ThreadLocal<Columns> COLUMNS = ThreadLocal.withInitial(Columns::new);

    /**
     * Per-column state for this thread's column cache. The top-down scan from the
     * heightmap is resumable: {@code next} is where the scan stopped, {@code above} the
     * state of the block above it, {@code grounds} the ground ys already found, from the
     * top down. {@code started} marks the columns used in the current call; a column
     * whose heightmap value changed restarts.
     */
    static final class Columns {
        // one bit per column of the 256, in four words
        private final long[] started = new long[4];
        private final int[] top = new int[256];
        private final int[] next = new int[256];
        private final BlockState[] above = new BlockState[256];
        private final int[][] grounds = new int[256][];
        private final int[] found = new int[256];

        private void clear() {
            started[0] = 0;
            started[1] = 0;
            started[2] = 0;
            started[3] = 0;
        }

        private boolean kept(int col, int top) {
            // A column is reused only when started in this call and its heightmap top is
            // unchanged, or the cached scan could be stale.
            return (started[col >> 6] & (1L << col)) != 0 && this.top[col] == top;
        }

        private void start(int col, int top, BlockState above) {
            started[col >> 6] |= 1L << col;
            this.top[col] = top;
            this.next[col] = top;
            this.above[col] = above;
            this.found[col] = 0;
        }

        private void add(int col, int y) {
            int[] g = grounds[col];
            int n = found[col];
            if (g == null) g = grounds[col] = new int[4];
            else if (n == g.length) g = grounds[col] = Arrays.copyOf(g, n * 2);
            g[n] = y;
            found[col] = n + 1;
        }
    }

    public static List<BlockPos> positions(IntProvider count,
                                           PlacementContext ctx,
                                           RandomSource random,
                                           BlockPos origin,
                                           RegionReads reads) {
        CALLS.increment();
        List<BlockPos> out = new ArrayList<>();
        // the scan stops at min y + 1, reading one block below
        int lowest = ctx.getMinY() + 1;
        Columns columns = COLUMNS.get();
        columns.clear();

        int continued = 0;
        int layer = 0;

        while (true) {
            boolean found = false;
            // the count is sampled again on every iteration, as vanilla does
            for (int j = 0; j < count.sample(random); j++) {
                int dx = random.nextInt(16);
                int dz = random.nextInt(16);
                int x = dx + origin.getX();
                int z = dz + origin.getZ();
                int top = ctx.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);

                int y;
                ChunkAccess chunk = reads.sectionChunk(x >> 4, z >> 4);
                if (chunk != null) {
                    int col = dx | (dz << 4);
                    // Counted before ground() so that it reflects columns already started by an
                    // earlier pick in this call.
                    if (columns.kept(col, top)) continued++;
                    y = ground(columns, col, chunk, reads, x, top, z, layer, lowest);
                } else {
                    // no chunk to read sections from: search through the context
                    y = groundVanilla(ctx, x, top, z, layer, lowest);
                }
                if (VERIFY_EVERY > 0 && chunk != null
                        && VERIFY_COUNTER.incrementAndGet() % VERIFY_EVERY == 0) {
                    verify(ctx, chunk, x, top, z, layer, y);
                }
                // MAX_VALUE means the column has no ground for this layer; the loop ends on the
                // first layer that finds none.
                if (y != Integer.MAX_VALUE) {
                    out.add(new BlockPos(x, y, z));
                    found = true;
                }
            }
            // A layer with no ground in any picked column ends the search, as in vanilla.
            if (!found) break;
            layer++;
        }
        if (continued > 0) CONTINUED.add(continued);
        return out;
    }

    /** air, water and lava count as empty */
    private static boolean isEmpty(BlockState state) {
        return state.isAir() || state.is(Blocks.WATER) || state.is(Blocks.LAVA);
    }

    /**
     * One column's ground y for {@code layer}: a non-empty, non-bedrock block under an
     * empty one, counted from the heightmap down. Continues the column's cached scan
     * only as far as needed to find that layer, reading chunk sections directly.
     * Returns {@link Integer#MAX_VALUE} when the column has no such layer.
     */
    static int ground(Columns columns, int col, ChunkAccess chunk, RegionReads reads,
                      int x, int top, int z, int layer, int lowest) {
        int minY = reads.minY();
        int maxY = reads.maxY();
        // section index offset, hoisted out of the loop
        int minSection = minY >> 4;
        int lx = x & 0xF;
        int lz = z & 0xF;

        if (!columns.kept(col, top)) {
            BlockState first;
            // Outside [minY, maxY) no section exists, so the starting block reads as void air,
            // like the block reads elsewhere.
            if (top >= minY && top < maxY) {
                LevelChunkSection s = chunk.getSection((top >> 4) - minSection);
                first = s.hasOnlyAir() ? AIR : s.getBlockState(lx, top & 0xF, lz);
            } else {
                first = VOID_AIR;
            }
            columns.start(col, top, first);
        }

        int found = columns.found[col];
        // this layer's ground is already known
        if (layer < found) return columns.grounds[col][layer];

        BlockState above = columns.above[col];
        int j = columns.next[col];
        while (j >= lowest && found <= layer) {
            int y = j - 1;
            BlockState here;
            if (y >= minY && y < maxY) {
                LevelChunkSection s = chunk.getSection((y >> 4) - minSection);
                if (s.hasOnlyAir()) {
                    // an all-air section holds no ground: continue below it
                    above = AIR;
                    // Jumps to the section's bottom y, for example y = 37 gives j = 32 so the next
                    // y read is 31; above is air, so a solid block just below counts as ground.
                    j = Math.max(lowest, (y & ~15) + 1) - 1;
                    continue;
                }
                here = s.getBlockState(lx, y & 0xF, lz);
            } else {
                here = VOID_AIR;
            }
            if (!isEmpty(here) && isEmpty(above) && !here.is(Blocks.BEDROCK)) {
                // Stored as j, the empty block's y, one above the ground block, the same y vanilla
                // returns.
                columns.add(col, j);
                found++;
            }
            above = here;
            j--;
        }
        // Saving the scan position and the block above lets a later layer resume from here.
        columns.next[col] = j;
        columns.above[col] = above;
        return layer < found ? columns.grounds[col][layer] : Integer.MAX_VALUE;
    }

    /**
     * Re-runs the search block by block on the chunk and logs an error when it differs
     * from {@code y}; the search's answer is kept either way.
     */
    private static void verify(PlacementContext ctx, ChunkAccess chunk,
                               int x, int top, int z, int layer, int y) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, top, z);
        int found = 0;
        int expected = Integer.MAX_VALUE;
        BlockState above = chunk.getBlockState(pos);
        for (int j = top; j >= ctx.getMinY() + 1; j--) {
            pos.setY(j - 1);
            BlockState here = chunk.getBlockState(pos);
            if (!isEmpty(here) && isEmpty(above) && !here.is(Blocks.BEDROCK)) {
                if (found == layer) {
                    // The y above the ground block, so it matches the value ground() stores.
                    expected = pos.getY() + 1;
                    break;
                }
                found++;
            }
            above = here;
        }
        VERIFIED.increment();
        if (expected != y) {
            DIFFERING.increment();
            LOGGER.error("layer search mismatch at {}, {} from {} (layer {}): got {}, vanilla {}",
                    x, z, top, layer, y, expected);
        }
    }

    /** vanilla's search through the placement context, for columns without a chunk */
    static int groundVanilla(PlacementContext ctx, int x, int top, int z, int layer, int lowest) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, top, z);
        int found = 0;
        BlockState above = ctx.getBlockState(pos);

        // lowest is min y + 1 so the lowest block read is min y itself.
        for (int j = top; j >= lowest; j--) {
            pos.setY(j - 1);
            BlockState here = ctx.getBlockState(pos);
            if (!isEmpty(here) && isEmpty(above) && !here.is(Blocks.BEDROCK)) {
                if (found == layer) return pos.getY() + 1;
                found++;
            }
            above = here;
        }
        return Integer.MAX_VALUE;
    }
}
