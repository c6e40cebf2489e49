package dev.milemex.generatoraccelerator2.features.region;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkDependencies;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Within-region chunk cache: a {@code size}x{@code size} window around the region's center, each slot holding the chunk together
 * with the status its dependency distance grants it.
 */
public final class RegionChunks {
    private final int centerX, centerZ, radius, size;
    private ChunkAccess[] chunks;
    private ChunkStatus[] served;
    /** Final-pass heightmaps per cache slot; lazily allocated. */
    private Heightmap[][] finalHeightmaps;

    private final ChunkDependencies dependencies;

    public RegionChunks(ChunkPos center, ChunkDependencies directDependencies) {
        centerX = center.x();
        centerZ = center.z();
        // Dependency list entry d is the status granted at distance d, so a list of 3 gives radius
        // 2 and a 5x5 window; an empty list still yields a 1x1 window.
        radius = Math.max(0, directDependencies.size() - 1);
        size = 2 * radius + 1;
        dependencies = directDependencies;
    }

    /** The cache slot for a chunk, or -1 outside the window. */
    public int slot(int cx, int cz) {
        // Shift by radius so the window's corner maps to 0; with radius 2, chunk center-2 maps to
        // dx 0.
        int dx = cx - centerX + radius;
        int dz = cz - centerZ + radius;
        if (dx < 0 || dz < 0 || dx >= size || dz >= size) {
            return -1;
        }
        // Row-major index, x fastest, always in 0..size*size-1.
        return dx + dz * size;
    }

    /**
     * The cached chunk {@code cx, cz} if it was cached at {@code requested} or a later status, else null.
     */
    public ChunkAccess get(int cx, int cz, ChunkStatus requested) {
        var s = slot(cx, cz);
        if (s < 0 || served == null) {
            return null;
        }
        var st = served[s];
        // A slot serves any request at or before the status it was filled at, so a chunk cached
        // for a later status also answers earlier ones.
        return st != null && requested.isOrBefore(st) ? chunks[s] : null;
    }

    /**
     * Caches a chunk into its slot at the status its distance from the center allows, only ever upgrading: a later, weaker fill
     * does not replace an earlier, stronger one.
     */
    public void put(int cx, int cz, ChunkAccess chunk) {
        var s = slot(cx, cz);
        if (s < 0 || chunk == null) {
            return;
        }
        // Chebyshev distance picks the dependency ring, matching how the window is square.
        int distance = Math.max(Math.abs(cx - centerX), Math.abs(cz - centerZ));
        if (distance >= dependencies.size()) {
            return;
        }
        // Arrays are allocated on first put so unused caches cost nothing; get checks served for
        // null before touching chunks.
        if (served == null) {
            chunks = new ChunkAccess[size * size];
            served = new ChunkStatus[size * size];
        }
        var st = dependencies.get(distance);
        // Only a strictly later status replaces the slot, so refills from farther rings never
        // downgrade it.
        if (served[s] == null || served[s].isBefore(st)) {
            chunks[s] = chunk;
            served[s] = st;
        }
    }

    /** The cached final-pass ({@link ChunkStatus#FINAL_HEIGHTMAPS}) heightmaps for {@code slot}, or null. */
    public Heightmap[] finalHeightmaps(int slot) {
        // Callers must pass a valid slot from slot(); -1 would throw.
        return finalHeightmaps == null ? null : finalHeightmaps[slot];
    }

    public void setFinalHeightmaps(int slot, Heightmap[] maps) {
        if (finalHeightmaps == null) {
            finalHeightmaps = new Heightmap[size * size][];
        }
        finalHeightmaps[slot] = maps;
    }

    /** The cache window's radius in chunks. */
    public int radius() {
        return radius;
    }
}
