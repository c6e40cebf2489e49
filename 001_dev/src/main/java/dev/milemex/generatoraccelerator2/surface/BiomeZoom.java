package dev.milemex.generatoraccelerator2.surface;

import dev.milemex.generatoraccelerator2.mixin.surface.BiomeManagerAccessor;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.LinearCongruentialGenerator;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;

/**
 * Vanilla-equivalent zoomed biome lookup over a small cached grid of quart cells.
 *
 * <p>A block position is shifted by 2 and split into a quart cell plus a fractional
 * offset; the result is the biome of whichever of the 8 surrounding quart corners
 * has the smallest jittered distance to that offset. Corner biomes and jitter
 * values inside the grid are memoised per configuration; points outside the grid
 * fall back to the uncached computation.
 *
 * <p>Instances are per thread and must not be shared between threads. When the
 * cached zoom is not allowed or the manager is not a plain {@link BiomeManager},
 * all lookups go straight to the manager.
 */
public final class BiomeZoom {

    private static final ThreadLocal<BiomeZoom> CACHE = ThreadLocal.withInitial(BiomeZoom::new);
    private static final ThreadLocal<WeakReference<BiomeZoom>> REGION_CACHE =
            ThreadLocal.withInitial(() -> new WeakReference<>(null));
    private static final int NXZ = 3 << 1;      // quart cells per grid side in x and z
    private static final int LAYER = NXZ * NXZ; // one y layer: 36 grid points

    // The manager's noise biome source used for corner lookups.
    private BiomeManager.NoiseBiomeSource source;
    // The manager, only when lookups must go through it directly.
    private BiomeManager direct;
    // Owner tag for shared region zooms. Null for chunk-local instances.
    private Object owner;
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    private long seed;
    private int qx0;
    private int qz0;
    private int qy0; // absolute quart coords of the grid origin
    private int ny;  // y layers in the grid
    private int stamp;

    // Parallel per-point cache arrays, sized to LAYER*ny.
    // fiddles holds 3 doubles per point: x,y,z jitter.
    private double[] fiddles = new double[0];
    private Holder<Biome>[] biomes = new Holder[0];
    private int[] pointStamp = new int[0];
    private int[] fiddleStamp = new int[0];

    // Most recent block column, so repeated lookups in the same (x,z) skip
    // recomputing the quart coords and fractional offsets.
    private int colX = Integer.MIN_VALUE;
    private int colZ = Integer.MIN_VALUE;
    // Quart coords, fractional offsets and grid base index of that column.
    private int colL;
    private int colJ1;
    private double colD0;
    private double colD2;
    private boolean colOk;
    private int colBase;
    // Per-y uniform shortcut: if all 8 corners of the last computed cell had the
    // identical Holder, every point inside that i1 cell returns it. Invalidate it
    // on column entry (different column may have a different biome set).
    private int lastI1 = Integer.MIN_VALUE;
    private Holder<Biome> lastUniform;

    private BiomeZoom() {
    }

    /**
     * The calling thread's reusable zoom, re-pointed at {@code manager}. Owned by
     * the calling thread - only use it on that thread.
     */
    public static BiomeZoom forChunk(BiomeManager manager, int minX, int minZ, int minY,
                                     int maxY) {
        return configure(CACHE.get(), manager, minX, minZ, minY, maxY);
    }

    /**
     * The calling thread's weakly held zoom for a shared region pass, re-pointed
     * at {@code manager} and tagged with {@code owner}.
     */
    public static BiomeZoom forRegion(BiomeManager manager, int minX, int minZ,
            int minY, int maxY, Object owner) {
        WeakReference<BiomeZoom> ref = REGION_CACHE.get();
        BiomeZoom zoom = ref.get();
        if (zoom == null) {
            zoom = new BiomeZoom();
            // Weakly held, so an idle region zoom with its large arrays can be reclaimed. Its
            // absence is handled by building a new one.
            REGION_CACHE.set(new WeakReference<>(zoom));
        }
        // configure clears owner, so the tag has to be set after it.
        zoom = configure(zoom, manager, minX, minZ, minY, maxY);
        zoom.owner = owner;
        return zoom;
    }

    /** Owner tag for shared region zooms. */
    public Object owner() {
        return owner;
    }

    private static BiomeZoom configure(BiomeZoom in, BiomeManager manager, int minX,
            int minZ, int minY, int maxY) {
        // Only an exact BiomeManager is cached; a subclass may override getBiome, so it is served
        // through the manager itself.
        boolean bindable = SurfaceHooks.zoomAllowed()
                && manager.getClass() == BiomeManager.class;
        in.direct = bindable ? null : manager;
        in.source = ((BiomeManagerAccessor) (Object) manager).ga2$noiseBiomeSource();

        in.seed = ((BiomeManagerAccessor) (Object) manager).ga2$biomeZoomSeed();
        // The arithmetic shift floors for negative values, which keeps the grid origin in line
        // with the per-block quart math. Example: minX = 0 gives (0 - 2) >> 2 = -1.
        in.qx0 = (minX - 2) >> 2;
        in.qz0 = (minZ - 2) >> 2;
        in.qy0 = (minY - 2) >> 2;
        // Layers run from qy0 up to the quart of maxY, plus one, so the top corner i1 + 1 is in
        // the grid. Example: minY = 0 and maxY = 15 give qy0 = -1 and a top quart of 3, so ny = 3
        // - (-1) + 1 = 5.
        in.ny = (((maxY + 1 - 2) >> 2) + 1) - in.qy0 + 1;
        int needed = LAYER * in.ny;
        // The arrays only grow. A smaller configuration reuses the larger arrays, and stale slots
        // there are caught by the stamp check.
        if (in.pointStamp.length < needed) {
            // Grow the flat per-point arrays; the stamp reset below invalidates
            // every entry in the new arrays.
            in.fiddles = new double[needed * 3];
            in.biomes = new Holder[needed];
            in.pointStamp = new int[needed];
            in.fiddleStamp = new int[needed];
            // Fresh arrays are all zero, so resetting stamp to 0 lets the increment below make it
            // 1, which no slot holds yet.
            in.stamp = 0;
        }
        // Stamps mark which cache entries belong to the current configuration, so bumping the
        // stamp invalidates every entry without clearing the arrays. Only when the counter wraps
        // to 0 are both stamp arrays zeroed, since old entries could otherwise match a reused
        // stamp value; restarting at 1 keeps a zeroed slot from ever counting as valid.
        if (++in.stamp == 0) {
            java.util.Arrays.fill(in.pointStamp, 0);
            java.util.Arrays.fill(in.fiddleStamp, 0);
            in.stamp = 1;
        }
        // The column memo and the uniform shortcut hold offsets into the old grid, so they must
        // not survive a reconfigure.
        in.colX = Integer.MIN_VALUE; // invalidate per-column memo across reconfigures
        in.lastI1 = Integer.MIN_VALUE;
        in.lastUniform = null;
        in.owner = null;
        return in;
    }

    /**
     * True when this zoom is not in direct mode and all 8 corners around
     * {@code (x, y, z)} lie inside the cached grid.
     */
    public boolean covers(int x, int y, int z) {
        if (direct != null) {
            return false;
        }
        int qx = (x - 2) >> 2;
        int qz = (z - 2) >> 2;
        int qy = (y - 2) >> 2;
        int ix = qx - qx0;
        int iz = qz - qz0;
        int iy = qy - qy0;
        return ix >= 0 && ix + 1 < NXZ && iz >= 0 && iz + 1 < NXZ && iy >= 0 && iy + 1 < ny;
    }

    /**
     * Unbind so a pooled thread-local cannot pin the captured manager/source
     * after its work is done.
     */
    public void release() {
        this.source = null;
        this.direct = null;
        this.owner = null;
        this.lastUniform = null;
        // Null the per-point holder array so biome references don't linger
        // in the slot between uses.
        java.util.Arrays.fill(this.biomes, null);
    }

    /** Drop the biome caches the calling thread owns. */
    public static void releaseThread() {
        WeakReference<BiomeZoom> ref = REGION_CACHE.get();
        BiomeZoom region = ref.get();
        // A region zoom is released when it still has an owner or a source. A chunk zoom is
        // released only when it is still bound.
        if (region != null && (region.owner != null || region.source != null)) {
            region.release();
        }
        BiomeZoom chunk = CACHE.get();
        if (chunk.source != null) {
            chunk.release();
        }
    }

    private void column(int x, int z) {
        if (x == colX && z == colZ) {
            return;
        }
        int qx1 = x - 2;
        int qz1 = z - 2;
        colX = x;
        colZ = z;
        colL = qx1 >> 2;
        colJ1 = qz1 >> 2;
        // (qx1 & 3) gives the non-negative remainder even for negative coordinates. Example: x = 1
        // gives qx1 = -1, quart -1 and offset 3/4 = 0.75.
        colD0 = (qx1 & 3) / 4.0;
        colD2 = (qz1 & 3) / 4.0;
        int ix = colL - qx0;
        int iz = colJ1 - qz0;
        colOk = ix >= 0 && ix + 1 < NXZ && iz >= 0 && iz + 1 < NXZ;
        colBase = (iz * NXZ) + ix;
        // New column may use a different biome set - invalidate per-y uniform state.
        lastI1 = Integer.MIN_VALUE;
    }

    public Holder<Biome> biome(int x, int y, int z) {
        if (direct != null) {
            // pos is reused for each call, which is why an instance must stay on one thread.
            return direct.getBiome(pos.set(x, y, z));
        }
        column(x, z);
        // Same quart layer as the last uniform cell: reuse its biome.
        int qy1 = y - 2;
        int i1 = qy1 >> 2;
        // This only holds within one column, which is why column() resets lastI1. In another
        // column the same i1 may sit between different corners.
        if (i1 == lastI1 && lastUniform != null) {
            return lastUniform;
        }
        int iy = i1 - qy0;
        // The grid holds quarts qx0 through qx0 + 5 on each side, and both corner planes must fit,
        // so the index limit is NXZ - 1 (or ny - 1 for y).
        if (!(colOk && iy >= 0 && iy + 1 < ny)) {
            return biomeUncached(x, y, z); // corners outside the cached grid
        }
        // Look up the 8 corner biomes.
        int layer0Lo = (iy * LAYER) + colBase;
        int layer1Lo = layer0Lo + LAYER;
        int colL0 = colL;
        int colJ0 = colJ1 + 1;
        Holder<Biome> c000 = point(layer0Lo, colL0, i1, colJ1);
        Holder<Biome> c010 = point(layer0Lo + NXZ, colL0, i1, colJ0);
        Holder<Biome> c100 = point(layer0Lo + 1, colL0 + 1, i1, colJ1);
        Holder<Biome> c110 = point(layer0Lo + 1 + NXZ, colL0 + 1, i1, colJ0);
        Holder<Biome> c001 = point(layer1Lo, colL0, i1 + 1, colJ1);
        Holder<Biome> c011 = point(layer1Lo + NXZ, colL0, i1 + 1, colJ0);
        Holder<Biome> c101 = point(layer1Lo + 1, colL0 + 1, i1 + 1, colJ1);
        Holder<Biome> c111 = point(layer1Lo + 1 + NXZ, colL0 + 1, i1 + 1, colJ0);
        // This is set before the uniform test, so a non-uniform cell stores lastUniform = null and
        // the next lookup recomputes.
        lastI1 = i1;
        // Per-y uniform shortcut: if all 8 corners share one Holder,
        // all closest-corner picks return it.
        if (c000 == c010 && c000 == c100 && c000 == c110
                && c000 == c001 && c000 == c011 && c000 == c101 && c000 == c111) {
            lastUniform = c000;
            return c000;
        }
        lastUniform = null;
        double d1 = (qy1 & 3) / 4.0;
        double d0 = colD0;
        double d2 = colD2;
        int bi = 0;
        double bd = Double.POSITIVE_INFINITY;
        // The bits of i map to corners: bit 4 is x, bit 2 is y and bit 1 is z. Each bit is clear
        // for the low corner. The order of visits and the strict comparison keep the first minimum
        // on ties, which must match biomeUncached.
        for (int i = 0; i < 8; i++) {
            boolean xLow = (i & 4) == 0;
            boolean yLow = (i & 2) == 0;
            boolean zLow = (i & 1) == 0;
            double dx = xLow ? d0 : d0 - 1.0;
            double dy = yLow ? d1 : d1 - 1.0;
            double dz = zLow ? d2 : d2 - 1.0;
            int off = ((yLow ? layer0Lo : layer1Lo) + (xLow ? 0 : 1) + (zLow ? 0 : NXZ));
            // Jitter is computed lazily, only for cells that are not uniform, which is why it has
            // its own stamp separate from pointStamp.
            if (fiddleStamp[off] != stamp) {
                fiddlesAt(off, xLow ? colL0 : colL0 + 1, yLow ? i1 : i1 + 1,
                        zLow ? colJ1 : colJ0);
            }
            int p = (off * 3);
            // The z, y, x order of summation is kept the same in both paths, so that
            // floating-point rounding matches between the cached and uncached paths.
            double dist = (dz + fiddles[p + 2]) * (dz + fiddles[p + 2])
                    + (dy + fiddles[p + 1]) * (dy + fiddles[p + 1])
                    + (dx + fiddles[p]) * (dx + fiddles[p]);
            if (bd > dist) {
                bi = i;
                bd = dist;
            }
        }
        // The corner index is rebuilt from the bits of bi with the same layout used by the loop.
        // This does not call point() again, because all 8 corners were loaded above.
        return biomes[((bi & 2) == 0 ? layer0Lo : layer1Lo) + ((bi & 4) == 0 ? 0 : 1)
                + ((bi & 1) == 0 ? 0 : NXZ)];
    }

    private Holder<Biome> point(int off, int qx, int qy, int qz) {
        if (pointStamp[off] != stamp) {
            biomes[off] = source.getNoiseBiome(qx, qy, qz);
            pointStamp[off] = stamp;
        }
        return biomes[off];
    }

    // Fill the 3 jitter doubles for one point from the seed hash chain.
    // Deterministic, so re-running on a stamp mismatch is harmless.
    private void fiddlesAt(int off, int px, int py, int pz) {
        // The chain mixes x, y and z twice in that order, then mixes in the seed before each later
        // jitter value. Any change in order changes every biome border.
        long ms = LinearCongruentialGenerator.next(seed, px);
        ms = LinearCongruentialGenerator.next(ms, py);
        ms = LinearCongruentialGenerator.next(ms, pz);
        ms = LinearCongruentialGenerator.next(ms, px);
        ms = LinearCongruentialGenerator.next(ms, py);
        ms = LinearCongruentialGenerator.next(ms, pz);
        int p = (off * 3);
        fiddles[p] = fiddle(ms);
        ms = LinearCongruentialGenerator.next(ms, seed);
        fiddles[p + 1] = fiddle(ms);
        ms = LinearCongruentialGenerator.next(ms, seed);
        fiddles[p + 2] = fiddle(ms);
        fiddleStamp[off] = stamp;
    }

    // Uncached zoom computation for points whose corners fall outside the grid.
    private Holder<Biome> biomeUncached(int x, int y, int z) {
        int qx = x - 2;
        int qy = y - 2;
        int qz = z - 2;
        int u0 = qx >> 2;
        int u1 = qy >> 2;
        int u2 = qz >> 2;
        double d0 = (qx & 3) / 4.0;
        double d1 = (qy & 3) / 4.0;
        double d2 = (qz & 3) / 4.0;
        int bi = 0;
        double bd = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 8; i++) {
            boolean xLow = (i & 4) == 0;
            boolean yLow = (i & 2) == 0;
            boolean zLow = (i & 1) == 0;
            int ux = xLow ? u0 : u0 + 1;
            int uy = yLow ? u1 : u1 + 1;
            int uz = zLow ? u2 : u2 + 1;
            double dx = xLow ? d0 : d0 - 1.0;
            double dy = yLow ? d1 : d1 - 1.0;
            double dz = zLow ? d2 : d2 - 1.0;
            long ms = LinearCongruentialGenerator.next(seed, ux);
            ms = LinearCongruentialGenerator.next(ms, uy);
            ms = LinearCongruentialGenerator.next(ms, uz);
            ms = LinearCongruentialGenerator.next(ms, ux);
            ms = LinearCongruentialGenerator.next(ms, uy);
            ms = LinearCongruentialGenerator.next(ms, uz);
            double ddx = fiddle(ms);
            ms = LinearCongruentialGenerator.next(ms, seed);
            double ddy = fiddle(ms);
            ms = LinearCongruentialGenerator.next(ms, seed);
            double ddz = fiddle(ms);
            double dist = (dz + ddz) * (dz + ddz) + (dy + ddy) * (dy + ddy)
                    + (dx + ddx) * (dx + ddx);
            if (bd > dist) {
                bi = i;
                bd = dist;
            }
        }
        int sx = (bi & 4) == 0 ? u0 : u0 + 1;
        int sy = (bi & 2) == 0 ? u1 : u1 + 1;
        int sz = (bi & 1) == 0 ? u2 : u2 + 1;
        // Only the winning corner's biome is fetched, so out-of-grid lookups cost one source call.
        return source.getNoiseBiome(sx, sy, sz);
    }

    // floorMod(next >> 24, 1024) / 1024 * 0.9 - 0.45.
    private static double fiddle(long ms) {
        // The result lies in [-0.45, 0.45). Example: 512 / 1024 = 0.5 gives 0.0, and 0 gives
        // -0.45.
        double v = Math.floorMod(ms >> 24, 1024) / 1024.0;
        return (v - 0.5) * 0.9;
    }
}
