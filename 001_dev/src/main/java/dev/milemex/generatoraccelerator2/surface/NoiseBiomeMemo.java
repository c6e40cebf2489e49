package dev.milemex.generatoraccelerator2.surface;

import dev.milemex.generatoraccelerator2.mixin.surface.BiomeManagerAccessor;

import java.util.Arrays;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.Holder;
import net.minecraft.util.LinearCongruentialGenerator;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * A per-thread memo of {@link BiomeManager#getBiome} results for the GA2 surface builder's
 * column loop.
 *
 * <p>The zoomed corner pick is computed as vanilla does; the {@code getNoiseBiome} answer for
 * each picked quart point is cached in an open-addressing table, so neighbouring columns that
 * pick the same point ask the source only once. The memo only intercepts a plain
 * {@link BiomeManager} while {@link SurfaceHooks#zoomAllowed()} holds, and declines sources
 * that are a {@link LevelReader} or {@link ChunkAccess} or that change within one build.
 */
public final class NoiseBiomeMemo implements AutoCloseable {
    /**
     * One reusable memo per thread keeps its grown arrays between builds; OPEN marks only the
     * build currently in progress.
     */
    private static final ThreadLocal<NoiseBiomeMemo> INSTANCE = ThreadLocal.withInitial(NoiseBiomeMemo::new);
    private static final ThreadLocal<NoiseBiomeMemo> OPEN = new ThreadLocal<>();

    // The source the cached answers came from; a different source aborts to the live path.
    private BiomeManager.NoiseBiomeSource source;
    // The open-addressing table (capacity = mask+1, power of two).
    private int mask = 255;
    private int size;
    private int[] qx = new int[256];
    private int[] qy = new int[256];
    private int[] qz = new int[256];
    @SuppressWarnings("unchecked")
    private Holder<Biome>[] biomes = (Holder<Biome>[]) new Holder[256];
    // Local tallies, drained into NoiseBiomeStats on close.
    private long lookups;

    private long asked;

    private NoiseBiomeMemo() {
    }

    /** Open the memo for one {@code buildSurface} (balanced by {@link #close}). */
    public static NoiseBiomeMemo open() {
        NoiseBiomeMemo memo = INSTANCE.get();
        // Reset on open as well as close, so a memo left unclosed after an exception does not
        // carry answers from a different source into the next build.
        memo.source = null;
        Arrays.fill(memo.biomes, 0, memo.biomes.length, null);
        memo.size = 0;
        OPEN.set(memo);
        return memo;
    }

    /** The memo of the {@code buildSurface} this thread is inside, or null. */
    public static NoiseBiomeMemo current() {
        return OPEN.get();
    }

    @Override
    public void close() {
        OPEN.set(null);
        this.source = null;
        // Only the biomes need clearing; stale coordinates are ignored because a null biome marks
        // an empty slot.
        Arrays.fill(biomes, 0, biomes.length, null);
        this.size = 0;
        NoiseBiomeStats.LOOKUPS.add(lookups);
        NoiseBiomeStats.ASKED.add(asked);
        lookups = 0;
        asked = 0;
    }

    /**
     * The memoized {@code getBiome(blockX, blockY, blockZ)}, or {@code null} when the memo
     * must not intercept this call: the caller then runs the live lookup.
     */
    public Holder<Biome> biome(BiomeManager manager, int blockX, int blockY, int blockZ) {
        // Subclasses may change getBiome, so only the exact BiomeManager class is memoized.
        if (manager.getClass() != BiomeManager.class || !SurfaceHooks.zoomAllowed()) {
            return null;
        }
        BiomeManagerAccessor acc = (BiomeManagerAccessor) manager;
        BiomeManager.NoiseBiomeSource src = acc.ga2$noiseBiomeSource();
        // The first source seen is bound for the whole build; any other source, or one backed by a
        // level or chunk, goes to the live path.
        if (src != this.source) {
            if (this.source != null
                    || src instanceof LevelReader
                    || src instanceof ChunkAccess) {
                return null;
            }
            this.source = src;
        }
        long seed = acc.ga2$biomeZoomSeed();
        // The vanilla zoomed point, as in BiomeManager.getBiome.
        int x = blockX - 2;
        int y = blockY - 2;
        int z = blockZ - 2;
        // Arithmetic shift and the mask floor negative coordinates; -1 gives mx -1 and fx 0.75.
        int mx = x >> 2;
        int my = y >> 2;
        int mz = z >> 2;
        double fx = (x & 3) / 4.0D;
        double fy = (y & 3) / 4.0D;
        double fz = (z & 3) / 4.0D;
        // The nearest-corner pick (strict <, first minimum wins).
        int bestCorner = 0;
        double bestDist = Double.POSITIVE_INFINITY;
        // Bit 4 of i picks x, bit 2 picks y and bit 1 picks z, so the eight values cover every
        // corner of the cell.
        for (int i = 0; i < 8; i++) {
            boolean lowX = (i & 4) == 0;
            boolean lowY = (i & 2) == 0;
            boolean lowZ = (i & 1) == 0;
            int cx = lowX ? mx : mx + 1;
            int cy = lowY ? my : my + 1;
            int cz = lowZ ? mz : mz + 1;
            double dx = lowX ? fx : fx - 1.0D;
            double dy = lowY ? fy : fy - 1.0D;
            double dz = lowZ ? fz : fz - 1.0D;
            // The LCG fiddle chain of BiomeManager's fiddled distance.
            long r = LinearCongruentialGenerator.next(seed, cx);
            r = LinearCongruentialGenerator.next(r, cy);
            r = LinearCongruentialGenerator.next(r, cz);
            r = LinearCongruentialGenerator.next(r, cx);
            r = LinearCongruentialGenerator.next(r, cy);
            r = LinearCongruentialGenerator.next(r, cz);
            double ddx = dx + fiddle(r);
            r = LinearCongruentialGenerator.next(r, seed);
            double ddy = dy + fiddle(r);
            r = LinearCongruentialGenerator.next(r, seed);
            double ddz = dz + fiddle(r);
            double dist = Mth.square(ddz) + Mth.square(ddy) + Mth.square(ddx);
            // Strict comparison keeps the lowest-index corner on ties, as vanilla does; changing
            // it to >= would pick different biomes.
            if (bestDist > dist) {
                bestCorner = i;
                bestDist = dist;
            }
        }
        this.lookups++;
        int x2 = (bestCorner & 4) == 0 ? mx : mx + 1;
        int y2 = (bestCorner & 2) == 0 ? my : my + 1;
        int z2 = (bestCorner & 1) == 0 ? mz : mz + 1;
        return point(x2, y2, z2);
    }

    private Holder<Biome> point(int x, int y, int z) {
        int i = hash(x, y, z) & mask;
        while (true) {
            Holder<Biome> held = biomes[i];
            if (held == null) {
                Holder<Biome> value = source.getNoiseBiome(x, y, z);
                this.asked++;
                // Null answers are never stored, because null marks an empty slot.
                if (value == null) {
                    // Nothing to cache; let the caller take the live path.
                    return null;
                }
                // Keeps the load factor at or below one half: with 256 slots, inserting the 129th
                // entry doubles the table to 512.
                if ((size + 1) * 2 > mask + 1) {
                    grow();
                    // Re-probe in the grown table: the old slot index is meaningless after the rehash.
                    i = hash(x, y, z) & mask;
                    while (biomes[i] != null) {
                        i = (i + 1) & mask;
                    }
                }
                qx[i] = x;
                qy[i] = y;
                qz[i] = z;
                biomes[i] = value;
                size++;
                return value;
            }
            if (qx[i] == x && qy[i] == y && qz[i] == z) {
                return held;
            }
            i = (i + 1) & mask;
        }
    }

    private void grow() {
        int[] oldX = qx;
        int[] oldY = qy;
        int[] oldZ = qz;
        Holder<Biome>[] oldBiomes = biomes;
        int cap = (mask + 1) * 2;
        this.mask = cap - 1;
        this.qx = new int[cap];
        this.qy = new int[cap];
        this.qz = new int[cap];
        @SuppressWarnings("unchecked")
        Holder<Biome>[] fresh = (Holder<Biome>[]) new Holder[cap];
        this.biomes = fresh;
        for (int slot = 0; slot < oldBiomes.length; slot++) {
            if (oldBiomes[slot] != null) {
                int i = hash(oldX[slot], oldY[slot], oldZ[slot]) & mask;
                while (this.biomes[i] != null) {
                    i = (i + 1) & mask;
                }
                this.qx[i] = oldX[slot];
                this.qy[i] = oldY[slot];
                this.qz[i] = oldZ[slot];
                this.biomes[i] = oldBiomes[slot];
            }
        }
    }

    private static int hash(int x, int y, int z) {
        // Multiplies each coordinate by an odd constant and folds the high bits into the low ones,
        // because the index uses only the low bits under the mask.
        int h = x * 0x9E3779B1 ^ z * 0x85EBCA77 ^ y * 0xC2B2AE3D;
        return h ^ (h >>> 15);
    }

    /** The fiddled jitter of one LCG state, as in BiomeManager.getFiddle. */
    private static double fiddle(long seed) {
        // Takes bits 24 to 33 of the state; the floorMod keeps the value in 0..1023 even for
        // negative states, giving a jitter in [-0.45, 0.45).
        double fract = Math.floorMod(seed >> 24, 1024) / 1024.0;
        return (fract - 0.5) * 0.9;
    }

    /** Process totals of the memo's lookups. */
    public static final class NoiseBiomeStats {
        private NoiseBiomeStats() {
        }

        /** Biome lookups served through the memo. */
        public static final LongAdder LOOKUPS = new LongAdder();

        /** Points actually asked of a source. */
        public static final LongAdder ASKED = new LongAdder();
    }
}
