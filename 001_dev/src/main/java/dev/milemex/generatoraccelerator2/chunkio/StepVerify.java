/*
 * Checks chunks made at one named pipeline step against a vanilla-generated copy and tallies the
 * results in atomic counters shared across threads. A caller asks sample whether to check a chunk,
 * then passes the vanilla chunk and the produced chunk to compare, optionally along with the chunk
 * as it was before the step. Mismatches are logged, the first few with a dump of one differing
 * column, and summary reports the totals.
 */
package dev.milemex.generatoraccelerator2.chunkio;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.features.verify.FeatureCompare;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.slf4j.Logger;

/**
 * Compares chunks generated at one pipeline step against a vanilla generation
 * and keeps a tally. Off unless
 * {@code -Dgeneratoraccelerator2.verify.<step>=N} samples every Nth proto chunk.
 */
public final class StepVerify {
    private static final Logger LOGGER = Ga2Log.get("Verify");
    private final String step;
    /**
     * This comes from the system property; 0, the default, or any negative value turns sampling
     * off.
     */
    private final int every;
    private final AtomicLong seen = new AtomicLong();
    public final AtomicLong checked = new AtomicLong();
    public final AtomicLong differing = new AtomicLong();

    public StepVerify(String step) {
        this.step = step;
        this.every = Integer.getInteger("generatoraccelerator2.verify." + step, 0);
    }

    public boolean enabled() {
        return every > 0;
    }

    public boolean sample(ChunkAccess chunk) {
        // Only chunks whose class is exactly ProtoChunk count, so subclasses neither pass nor
        // advance seen; with every = 4, the 4th, 8th and every later fourth such chunk is checked.
        return every > 0 && chunk.getClass() == ProtoChunk.class && seen.incrementAndGet() % every == 0;
    }

    public boolean compare(ProtoChunk expected, ChunkAccess actual) {
        return compare(null, expected, actual);
    }

    /**
     * Returns true when the chunks differ. actual must be a ProtoChunk because it is cast for
     * FeatureCompare, while before may be null and then shows as ? in the column dump.
     */
    public boolean compare(ProtoChunk before, ProtoChunk expected, ChunkAccess actual) {
        checked.incrementAndGet();
        List<String> diffs = FeatureCompare.compare(expected, (ProtoChunk) actual, 6);
        if (diffs.isEmpty()) {
            return false;
        }
        long n = differing.incrementAndGet();
        LOGGER.warn("{}: chunk {} mismatch vs vanilla: {}", step, actual.getPos(), diffs);
        // Only the first three mismatches, counted across all threads, get the costly column dump.
        if (n <= 3) {
            LOGGER.warn("{}: first mismatched column in chunk {}: {}", step, actual.getPos(), column(before, expected, actual));
        }
        return true;
    }

    /** World-surface heightmap values and the column stacks of the first
     * mismatched column. */
    private static String column(ProtoChunk before, ProtoChunk expected, ChunkAccess actual) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int minX = actual.getPos().getMinBlockX();
        int minZ = actual.getPos().getMinBlockZ();
        // The scan runs from the top y down and, within each y, x then z, so the block it reports
        // is the highest one that differs.
        for (int y = actual.getMaxY(); y >= actual.getMinY(); y--)
            for (int lx = 0; lx < 16; lx++)
                for (int lz = 0; lz < 16; lz++) {
                    pos.set(minX + lx, y, minZ + lz);
                    // Compares by identity, the same way the fast paths compare states.
                    if (expected.getBlockState(pos) == actual.getBlockState(pos)) {
                        continue;
                    }
                    Heightmap.Types ws = Heightmap.Types.WORLD_SURFACE_WG;
                    StringBuilder sb = new StringBuilder()
                            .append("x=").append(minX + lx).append(" z=").append(minZ + lz)
                            .append(" world surface before ").append(before == null ? "?" : before.getHeight(ws, lx, lz))
                            .append(", vanilla ").append(expected.getHeight(ws, lx, lz))
                            .append(", fast ").append(actual.getHeight(ws, lx, lz))
                            .append("; status ").append(before == null ? "?" : before.getPersistedStatus())
                            .append(" (y: before / vanilla / fast)");
                    // The stack runs from 6 above to 40 below the differing y, clamped to the
                    // chunk's height range.
                    for (int yy = Math.min(actual.getMaxY(), y + 6); yy >= Math.max(actual.getMinY(), y - 40); yy--) {
                        pos.setY(yy);
                        sb.append("\n  ").append(yy).append(": ")
                                .append(before == null ? "?" : name(before.getBlockState(pos)))
                                .append(" / ").append(name(expected.getBlockState(pos)))
                                .append(" / ").append(name(actual.getBlockState(pos)));
                    }
                    return sb.toString();
                }
        // This is reached when no block state differs between the two chunks.
        return "none";
    }

    private static String name(BlockState state) {
        // Only the registry path is returned, without its namespace.
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
    }

    public String summary() {
        return step + ": " + checked.get() + " chunks checked against vanilla, " + differing.get() + " differ";
    }
}
