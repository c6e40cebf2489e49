package dev.milemex.generatoraccelerator2.surface.compile;

import dev.milemex.generatoraccelerator2.chunkio.ChunkBlocks;
import dev.milemex.generatoraccelerator2.mixin.surface.SurfaceSystemAccessor;
import dev.milemex.generatoraccelerator2.surface.BiomeZoom;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Evaluation state for a compiled surface program: the per-column and per-y context plus memoised
 * noise, biome and condition reads. Cached predicates key on the fields they read — per-XZ values on
 * the column stamp, everything else on the block stamp.
 */
public final class SurfaceEval {

    public final SurfaceProgram program;

    private final SurfaceSystemAccessor system;
    private final NormalNoise[] noises;
    private final PositionalDraws[] gradFactories;
    public final int[] gradLo, gradHi;
    public final int[] anchorY;
    private final Predicate<net.minecraft.core.Holder<Biome>>[] biomeTests;
    private final Heightmap worldSurface;
    private final BiomeZoom zoom;
    private final NormalNoise surfaceNoise;
    private final PositionalDraws noiseRandom;
    /** The slot that IS {@code surfaceNoise} — reuses the per-XZ evaluation done in
     * {@link #updateXZ} instead of evaluating it twice. */
    private final int surfaceNoiseSlot;
    final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

    public SurfaceRules.SurfaceRule[] opaqueRules;
    public SurfaceRules.Condition[] opaqueConds;

    // ---- per-(x,z) state ----
    public int blockX, blockZ;
    public int surfaceDepth;
    public int minSurface;
    private boolean secondaryDone;
    private double secondary;
    private final double[] noiseValue;
    private final boolean[] noiseDone;
    private int steep; // 0 unset, 1 no, 2 yes

    // ---- per-y state ----
    public int blockY;
    public int stoneDepthAbove, waterHeight;
    private Holder<Biome> biome;

    // ---- lazy stone-depth-below, computed over the hoisted column ----
    private ChunkBlocks columnBlocks;
    private int columnLx, columnLz, columnMinY;
    /** Bottom of the last scanned run; the scan is redone only when {@code blockY} drops to or below
     * it (or the column changes). */
    private int runBottom = Integer.MAX_VALUE;
    /** Set when the caller supplied {@code stoneDepthBelow} directly; answer with that value. */
    private boolean eagerBelow;
    private int eagerBelowValue;

    // ---- biome match caches: one test per (match, distinct biome) ----
    private final IdentityHashMap<Holder<Biome>, byte[]> biomeMatches = new IdentityHashMap<>();
    private Holder<Biome> matchHolder;
    private byte[] matches;

    // ---- stamps ----
    final byte[] cache;
    final int[] cacheStamp;
    int blockStamp, columnStamp;

    // The randomState from which this eval's noises/factories derive.
    private final RandomState randomState;

    public SurfaceEval(SurfaceProgram program, SurfaceSystem system, RandomState randomState,
                       WorldGenerationContext ctx, Heightmap worldSurface, BiomeZoom zoom) {
        this.program = program;
        this.system = (SurfaceSystemAccessor) system;
        this.randomState = randomState;
        noises = new NormalNoise[program.noiseKeys.size()];
        surfaceNoise = this.system.ga2$surfaceNoise();
        noiseRandom = new PositionalDraws(this.system.ga2$noiseRandom());
        int sn = -1;
        for (int i = 0; i < noises.length; i++) {
            noises[i] = randomState.getOrCreateNoise(program.noiseKeys.get(i));
            if (noises[i] == surfaceNoise) {
                sn = i;
            }
        }
        this.surfaceNoiseSlot = sn;
        int g = program.gradients.size();
        gradFactories = new PositionalDraws[g];
        gradLo = new int[g];
        gradHi = new int[g];
        for (int i = 0; i < g; i++) {
            SurfaceRules.VerticalGradientConditionSource src = program.gradients.get(i);
            gradLo[i] = src.trueAtAndBelow().resolveY(ctx);
            gradHi[i] = src.falseAtAndAbove().resolveY(ctx);
            gradFactories[i] = new PositionalDraws(randomState.getOrCreateRandomFactory(src.randomName()));
        }
        anchorY = new int[program.anchors.size()];
        for (int i = 0; i < anchorY.length; i++) {
            anchorY[i] = program.anchors.get(i).resolveY(ctx);
        }
        biomeTests = program.biomeTests.toArray(new Predicate[0]);
        this.worldSurface = worldSurface;
        this.zoom = zoom;
        noiseValue = new double[noises.length];
        noiseDone = new boolean[noises.length];
        cache = new byte[program.condCount];
        cacheStamp = new int[program.condCount];
        blockStamp = 1;
        columnStamp = 1;
    }

    /** Move to a new (x,z): resets the per-column memos, computes the surface depth and ticks both
     * the column and block stamps. */
    public void updateXZ(int x, int z) {
        this.blockX = x;
        this.blockZ = z;
        java.util.Arrays.fill(noiseDone, false);
        secondaryDone = false;
        steep = 0;
        double n = surfaceNoise.getValue(x, 0.0D, z);
        // When no program noise key resolves to the surface noise, the slot stays -1 and the value
        // is used only for the depth.
        if (surfaceNoiseSlot >= 0) {
            noiseValue[surfaceNoiseSlot] = n;
            noiseDone[surfaceNoiseSlot] = true;
        }
        // Truncation toward zero: for example n = -1.2 gives -3.3 + 3.0 + up to 0.25, which is
        // about -0.05 to -0.3, so the depth is 0 and hole() reports true.
        this.surfaceDepth = (int) (n * 2.75D + 3.0D + noiseRandom.nextDouble(x, 0, z) * 0.25D);
        // Stamps step by 2 from 1, so they stay odd and never equal the zero every cacheStamp slot
        // starts at; a fresh slot can never match.
        columnStamp += 2;
        blockStamp += 2;
    }

    /** Hoist the column used by the lazy {@link #stoneDepthBelow} scan. */
    public void column(ChunkBlocks blocks, int lx, int lz, int minY) {
        this.columnBlocks = blocks;
        this.columnLx = lx;
        this.columnLz = lz;
        this.columnMinY = minY;
        this.runBottom = Integer.MAX_VALUE;
    }

    /** Advance to a new block with a precomputed stone depth below; ticks the block stamp. */
    public void updateY(int stoneAbove, int stoneBelow, int water, int y) {
        this.stoneDepthAbove = stoneAbove;
        // The eager value wins over the lazy scan until the callback form of updateY clears this
        // flag.
        this.eagerBelow = true;
        this.eagerBelowValue = stoneBelow;
        this.waterHeight = water;
        this.blockY = y;
        this.biome = null;
        blockStamp += 2;
    }

    /** Callback form: {@code below} is computed lazily — only if a condition reads it. */
    public void updateY(int stoneAbove, int water, int y) {
        this.stoneDepthAbove = stoneAbove;
        this.eagerBelow = false;
        this.waterHeight = water;
        this.blockY = y;
        this.biome = null;
        blockStamp += 2;
    }

    /** Change only y, keeping the stone and water context; ticks the block stamp. */
    public void moveY(int y) {
        this.blockY = y;
        this.biome = null;
        blockStamp += 2;
    }

    /** Biome at the current position, memoised per y. */
    public net.minecraft.core.Holder<Biome> biome() {
        net.minecraft.core.Holder<Biome> b = biome;
        if (b == null) {
            b = zoom.biome(blockX, blockY, blockZ);
            biome = b;
        }
        return b;
    }

    /** Biome-match test for one predicate slot, memoised per (biome, slot). */
    public boolean biome(int slot) {
        net.minecraft.core.Holder<Biome> b = biome();
        // An identity compare is enough because biomeMatches is an IdentityHashMap keyed on the
        // same holders.
        if (b != matchHolder) {
            byte[] m = biomeMatches.get(b);
            if (m == null) {
                m = new byte[biomeTests.length];
                biomeMatches.put(b, m);
            }
            matches = m;
            matchHolder = b;
        }
        // Tri-state: 0 untested, 1 false, 2 true, so an untested slot is told apart from a cached
        // false.
        byte m = matches[slot];
        if (m == 0) {
            m = biomeTests[slot].test(b) ? (byte) 2 : (byte) 1;
            matches[slot] = m;
        }
        return m == 2;
    }

    /** Raw normal-noise value, memoised per column. */
    public double noiseValue(int slot) {
        if (!noiseDone[slot]) {
            noiseValue[slot] = noises[slot].getValue(blockX, 0.0D, blockZ);
            noiseDone[slot] = true;
        }
        return noiseValue[slot];
    }

    /** {@code noise} condition: in-range test on the per-column value. */
    public boolean noise(int slot, double min, double max) {
        double d = noiseValue(slot);
        return d >= min && d <= max;
    }

    /** {@code vertical_gradient}: {@code Mth.map} → positional float. */
    public boolean gradient(int slot) {
        int y = blockY;
        int lo = gradLo[slot], hi = gradHi[slot];
        // Below or at the low anchor the gradient is always true and at or above the high anchor
        // always false; the random draw happens only in between.
        if (y <= lo) {
            return true;
        }
        if (y >= hi) {
            return false;
        }
        // Probability falls linearly from 1 at lo to 0 at hi; for example lo 0, hi 10, y 3 passes
        // when the draw is below 0.7.
        double d = Mth.map(y, lo, hi, 1.0D, 0.0D);
        return gradFactories[slot].nextFloat(blockX, y, blockZ) < d;
    }

    /** {@code y_above}, optionally shifted by the stone depth above. */
    public boolean yCheck(int anchor, int mult, boolean addStone) {
        return blockY + (addStone ? stoneDepthAbove : 0) >= anchorY[anchor] + surfaceDepth * mult;
    }

    public boolean water(int offset, int mult, boolean addStone) {
        // MIN_VALUE means there is no water, and the check then passes whatever the depth.
        return waterHeight == Integer.MIN_VALUE
                || blockY + (addStone ? stoneDepthAbove : 0) >= waterHeight + offset + surfaceDepth * mult;
    }

    /** {@code getSurfaceSecondary}, memoised per column. */
    public double secondary() {
        if (!secondaryDone) {
            secondary = system.ga2$getSurfaceSecondary(blockX, blockZ);
            secondaryDone = true;
        }
        return secondary;
    }

    /** Stone depth below the current block: the precomputed value if one was given, else a downward
     * scan of the hoisted column to the first air or fluid block, memoised per run. */
    public int stoneDepthBelow() {
        if (eagerBelow) {
            return eagerBelowValue;
        }
        // runBottom starts at Integer.MAX_VALUE, so the first read after column() always scans;
        // later reads reuse the run while blockY stays above its bottom.
        if (runBottom >= blockY) {
            // If no air or fluid is found down to one below columnMinY, bottom stays
            // WAY_BELOW_MIN_Y and the depth reaches past the whole column.
            int bottom = DimensionType.WAY_BELOW_MIN_Y, scanY = blockY - 1;
            for (; scanY >= columnMinY - 1; --scanY) {
                BlockState below = columnBlocks.get(columnLx, scanY, columnLz);
                if (below.isAir() || !below.getFluidState().isEmpty()) {
                    bottom = scanY + 1;
                    break;
                }
            }
            runBottom = bottom;
        }
        // Counts the current block, so a block sitting directly on air gives 1.
        return blockY - runBottom + 1;
    }

    public boolean stoneDepth(int offset, boolean addSurface, int secondaryRange, boolean ceiling) {
        int i = ceiling ? stoneDepthBelow() : stoneDepthAbove;
        int j = addSurface ? surfaceDepth : 0;
        // Secondary noise in [-1, 1] maps to [0, secondaryRange]; for example 0.0 with range 6
        // adds 3.
        int k = secondaryRange == 0 ? 0 : (int) Mth.map(secondary(), -1.0D, 1.0D, 0.0D, secondaryRange);
        // With ceiling set, depth is measured downward through the lazy scan instead of the stone
        // depth above.
        return i <= 1 + offset + j + k;
    }

    /** {@code steep}, memoised per column — four heightmap probes. */
    public boolean steep() {
        if (steep == 0) {
            // Heightmap probes use chunk-local coordinates; neighbours are clamped to 0..15, so
            // edge columns compare against themselves on that side.
            int x = blockX & 15;
            int z = blockZ & 15;
            int zNorth = Math.max(z - 1, 0);
            int zSouth = Math.min(z + 1, 15);
            // getFirstAvailable is one above the top block, hence the -1.
            int northY = worldSurface.getFirstAvailable(x, zNorth) - 1;
            int southY = worldSurface.getFirstAvailable(x, zSouth) - 1;
            boolean result;
            // Only a south side at least 4 higher than north, or west at least 4 higher than east,
            // counts; the reverse slopes do not.
            if (southY >= northY + 4) {
                result = true;
            } else {
                int xWest = Math.max(x - 1, 0);
                int xEast = Math.min(x + 1, 15);
                int westY = worldSurface.getFirstAvailable(xWest, z) - 1;
                int eastY = worldSurface.getFirstAvailable(xEast, z) - 1;
                result = westY >= eastY + 4;
            }
            // Cached as 1 or 2 so 0 can keep meaning unset for the current column.
            steep = result ? 2 : 1;
        }
        return steep == 2;
    }

    public boolean hole() {
        return surfaceDepth <= 0;
    }

    public boolean aboveSurface() {
        return blockY >= minSurface;
    }

    public boolean temperature() {
        // The MutableBlockPos is shared, so this is not for concurrent use.
        return biome().value().coldEnoughToSnow(pos.set(blockX, blockY, blockZ), ((SurfaceSystem) system).getSeaLevel());
    }

    public BlockState bands() {
        return system.ga2$getBand(blockX, blockY, blockZ);
    }

    // ---- memoised reads ----

    public boolean cachedBiome(int id, int slot) {
        // The id is not used; biome(slot) already caches per biome and slot.
        return biome(slot);
    }

    public boolean cachedTemperature(int id) {
        if (cacheStamp[id] == blockStamp) {
            return cache[id] != 0;
        }
        boolean v = temperature();
        cacheStamp[id] = blockStamp;
        cache[id] = (byte) (v ? 1 : 0);
        return v;
    }

    /** Per-column {@code slope} condition, memoised on the column stamp (x/z only). */
    public boolean cachedSlope(int id, int min, int max) {
        if (cacheStamp[id] == columnStamp) {
            return cache[id] != 0;
        }
        boolean v = slope(min, max);
        cacheStamp[id] = columnStamp;
        cache[id] = (byte) (v ? 1 : 0);
        return v;
    }

    /** The {@code slope} condition: spread of the four neighbouring heightmap probes. */
    public boolean slope(int min, int max) {
        int x = blockX & 15;
        int z = blockZ & 15;
        int north = worldSurface.getFirstAvailable(x, Math.max(z - 1, 0)) - 1;
        int south = worldSurface.getFirstAvailable(x, Math.min(z + 1, 15)) - 1;
        int west = worldSurface.getFirstAvailable(Math.max(x - 1, 0), z) - 1;
        int east = worldSurface.getFirstAvailable(Math.min(x + 1, 15), z) - 1;
        int spread = Math.max(Math.max(north, south), Math.max(east, west))
                - Math.min(Math.min(north, south), Math.min(east, west));
        return spread >= min && spread <= max;
    }

    public boolean cachedGradient(int id, int slot) {
        if (cacheStamp[id] == blockStamp) {
            return cache[id] != 0;
        }
        boolean v = gradient(slot);
        cacheStamp[id] = blockStamp;
        cache[id] = (byte) (v ? 1 : 0);
        return v;
    }

    /** External condition, memoised by scope: {@code COLUMN} on the column stamp, else the block
     * stamp. */
    public boolean cachedExtern(int id, int index) {
        SurfaceExtern.Cond c = program.externConds.get(index);
        // A COLUMN-scoped condition stays cached across y moves in the same column; any other
        // scope is recomputed after every y change.
        int stamp = c.scope() == Ir.Scope.COLUMN ? columnStamp : blockStamp;
        if (cacheStamp[id] == stamp) {
            return cache[id] != 0;
        }
        boolean v = c.test(this);
        cacheStamp[id] = stamp;
        cache[id] = (byte) (v ? 1 : 0);
        return v;
    }

    public boolean externCond(int index) {
        return program.externConds.get(index).test(this);
    }

    public BlockState externRule(int index) {
        return program.externRules.get(index).apply(this);
    }

    /** The host surface system. */
    public SurfaceSystem system() {
        return (SurfaceSystem) system;
    }

    /** The RandomState this eval's noises derive from. */
    public RandomState randomState() {
        return randomState;
    }

    // ---- per-column scratch values for external conditions and rules ----

    private double[] externColumn = new double[0];
    private int[] externColumnStamp = new int[0];

    /** A per-column scratch value, keyed on the column stamp; {@code NaN} until set for the current
     * column. */
    public double columnValue(int slot) {
        // A slot past the array or stamped for an earlier column reads as NaN, so a value set in
        // one column never leaks into the next.
        return slot < externColumn.length && externColumnStamp[slot] == columnStamp
                ? externColumn[slot] : Double.NaN;
    }

    public void setColumnValue(int slot, double value) {
        if (slot >= externColumn.length) {
            // Grows to slot + 4 to leave room for a few higher slots before copying again.
            externColumn = java.util.Arrays.copyOf(externColumn, slot + 4);
            externColumnStamp = java.util.Arrays.copyOf(externColumnStamp, slot + 4);
        }
        externColumn[slot] = value;
        externColumnStamp[slot] = columnStamp;
    }

    // ---- opaque interpreter leaves ----

    public boolean opaqueCond(int index) {
        // Opaque conditions take no position; they read whatever context the host rule state
        // holds.
        return opaqueConds[index].test();
    }

    public BlockState opaqueRule(int index) {
        return opaqueRules[index].tryApply(blockX, blockY, blockZ);
    }
}
