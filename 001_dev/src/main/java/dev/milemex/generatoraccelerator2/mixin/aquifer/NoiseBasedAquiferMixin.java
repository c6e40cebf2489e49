/*
 * Answers the noise-based aquifer's substance queries from a prepared grid of cell centres, and
 * lets the vanilla body run whenever ga2$compute returns FALLBACK. The constructor tail picks a
 * mode and allocates the per-cell arrays, then may lower the mode after checking the cell caches
 * or the surface memo; the first query may lower it again after the frosted-caves scan. Each query
 * locates the 12 neighbour centres of its cell, classifies the cell when the mode allows, and
 * answers from that class, from a 4x4x4 block box, or from the inlined four-nearest search.
 * aquiferLocationCache and aquiferCache are shared with the vanilla code, and a shortcut answer's
 * schedule flag stays pending until it is read.
 */
package dev.milemex.generatoraccelerator2.mixin.aquifer;

import dev.milemex.generatoraccelerator2.aquifer.AquiferFastPath;
import dev.milemex.generatoraccelerator2.aquifer.CellAir;
import dev.milemex.generatoraccelerator2.aquifer.Ga2Aquifer;
import dev.milemex.generatoraccelerator2.aquifer.LiquidRegions;
import dev.milemex.generatoraccelerator2.compat.yungscavebiomes.FrostedCaves;
import dev.milemex.generatoraccelerator2.mixin.dfc.NoiseChunkAccessor;
import dev.milemex.generatoraccelerator2.mixin.surface.XoroshiroFactoryAccessor;

import it.unimi.dsi.fastutil.longs.Long2IntMap;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ColumnPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;

import org.apache.commons.lang3.mutable.MutableDouble;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Fast path for the noise-based aquifer. Grid cells are classified from their
 * 12 neighbour statuses where possible (uniform, or air above the highest
 * level), other positions run an inlined nearest-cell search, and the schedule
 * flag of shortcut answers is resolved only when read. Whenever a position is
 * outside the prepared grid, the vanilla code runs.
 */
@Mixin(value = Aquifer.NoiseBasedAquifer.class, priority = 5000)
public abstract class NoiseBasedAquiferMixin implements Ga2Aquifer {

    /**
     * Threshold a pairwise similarity must reach before a status difference sets the schedule
     * flag; ga2$search and ga2$resolvePending both compare against it, so they decide the flag the
     * same way.
     */
    @Shadow @Final private static double FLOWING_UPDATE_SIMULARITY;
    @Shadow @Final private PositionalRandomFactory positionalRandomFactory;
    /**
     * Packed block position of each grid cell's centre, with Long.MAX_VALUE meaning not computed
     * yet. Its length is the cell count the constructor tail divides by the horizontal grid size,
     * and centres written here by ga2$locate are the ones the vanilla fallback reads.
     */
    @Shadow @Final protected long[] aquiferLocationCache;
    /**
     * Status per grid cell, null until computed. ga2$classifyIfComplete, ga2$classifyBox and
     * ga2$classifyAhead only peek at it, while ga2$status and ga2$classify go through
     * getAquiferStatus.
     */
    @Shadow @Final private Aquifer.FluidStatus[] aquiferCache;
    @Shadow @Final private Aquifer.FluidPicker globalFluidPicker;
    /**
     * Written directly by the fast paths; while ga2$pending is set, the value here is stale and
     * must be settled by ga2$resolvePending before anyone reads it.
     */
    @Shadow protected boolean shouldScheduleFluidUpdate;
    /**
     * Grid origin and horizontal sizes in cell units; the vertical size is not shadowed and is
     * derived into ga2$gridSizeY.
     */
    @Shadow @Final protected int minGridX;
    @Shadow @Final protected int minGridY;
    @Shadow @Final protected int minGridZ;
    @Shadow @Final protected int gridSizeX;
    @Shadow @Final protected int gridSizeZ;
    /**
     * Source of the surface-level memo for mode COLUMNS, and passed to the frosted-caves compat.
     */
    @Shadow @Final private NoiseChunk noiseChunk;

    // ---------- Liquid regions: per-position fluid table ----------
    // Resolved once per aquifer; the table is refreshed only when a lookup
    // lands in a new chunk.
    @Unique private boolean ga2$lqResolved;
    /**
     * Result of LiquidRegions.regionsOf; null means this aquifer has no regions, so ga2$lqTable
     * returns null for every chunk.
     */
    @Unique private Object ga2$lqRegions;
    @Unique private LiquidRegions.Table ga2$lqTable;
    /**
     * Chunk of the cached table; the MIN_VALUE start value forces a table build on the first
     * lookup.
     */
    @Unique private int ga2$lqChunkX = Integer.MIN_VALUE;
    @Unique private int ga2$lqChunkZ = Integer.MIN_VALUE;

    /**
     * Returns the liquid table for a chunk, building it only when the chunk differs from the
     * previous lookup, so consecutive queries in one chunk reuse one table.
     */
    @Unique
    private LiquidRegions.Table ga2$lqTable(final int chunkX, final int chunkZ) {
        // regionsOf runs at most once per aquifer; the flag, not a null check, records that,
        // because null is a valid answer.
        if (!ga2$lqResolved) {
            ga2$lqRegions = LiquidRegions.regionsOf((Aquifer) (Object) this);
            ga2$lqResolved = true;
        }
        if (ga2$lqRegions == null) return null;
        if (chunkX != ga2$lqChunkX || chunkZ != ga2$lqChunkZ) {
            ga2$lqTable = LiquidRegions.table(ga2$lqRegions, chunkX, chunkZ);
            ga2$lqChunkX = chunkX;
            ga2$lqChunkZ = chunkZ;
        }
        return ga2$lqTable;
    }

    /**
     * Post-processes a fast-path answer through the chunk's liquid table; x >> 4 and z >> 4 floor
     * toward negative infinity, so x = -1 falls in chunk -1.
     */
    @Unique
    private BlockState ga2$liquids(final int x, final int y, final int z, final BlockState computed) {
        // A null answer means solid and stays solid without a table lookup.
        if (computed == null) return null;
        final LiquidRegions.Table table = ga2$lqTable(x >> 4, z >> 4);
        return table == null ? computed : LiquidRegions.apply(table, x, y, z, computed);
    }

    /**
     * Shadow stubs: Mixin binds them to the target's own methods, so these bodies are never
     * executed.
     */
    @Shadow
    protected static double similarity(int first, int second) {
        throw new AssertionError();
    }

    @Shadow
    private Aquifer.FluidStatus getAquiferStatus(int index) {
        throw new AssertionError();
    }

    @Shadow
    private double calculatePressure(DensityFunction.FunctionContext context, MutableDouble barrier, Aquifer.FluidStatus status1, Aquifer.FluidStatus status2) {
        throw new AssertionError();
    }

    /**
     * One of AquiferFastPath's OFF, SEARCH, CLASSIFY or COLUMNS. After the constructor tail it
     * only changes by ga2$frostedDecide lowering it to SEARCH.
     */
    @Unique
    private int ga2$mode;

    // ---------- Yung's Cave Biomes compat: frosted caves ----------
    // Pre-scanned once per aquifer; the known result per cell is handed to the
    // compat when computeFluid returns.
    @Unique private byte[] ga2$frosted;
    /**
     * Per cell, the packed block position the frosted bit was computed for; a bit is used only for
     * a computeFluid call at exactly that position.
     */
    @Unique private long[] ga2$frostedAt;
    /**
     * Set on the first ga2$compute or ga2$cellAir call, before any cell is prepared, so a mode
     * drop to SEARCH happens before any classification.
     */
    @Unique private boolean ga2$frostedDecided;

    /**
     * Vertical cell count, cells / (gridSizeX * gridSizeZ); the constructor tail switches to OFF
     * when that division is not exact.
     */
    @Unique private int ga2$gridSizeY;
    /**
     * Index deltas from a key to its 12 neighbour cells; ga2$cell and the neighbour loops depend
     * on this fixed order.
     */
    @Unique private int[] ga2$offsets;
    /**
     * Centre x, y, z of each cell at index * 3; valid only where ga2$located is set.
     */
    @Unique private int[] ga2$centres;
    @Unique private boolean[] ga2$located;
    /**
     * Class of each cell; the array starts as all zeros, which is GA2_NEW.
     */
    @Unique private byte[] ga2$kind;
    /**
     * Shared status of a GA2_UNIFORM cell, kept only for that class.
     */
    @Unique private Aquifer.FluidStatus[] ga2$uniform;

    /**
     * Runs after the vanilla constructor, when the grid fields and aquiferLocationCache exist. It
     * may lower the requested mode to SEARCH and commits the mode only at the end.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void ga2$init(
        final NoiseChunk noiseChunk,
        final ChunkPos chunkPos,
        final NoiseRouter noiseRouter,
        final PositionalRandomFactory positionalRandomFactory,
        final int minY,
        final int height,
        final Aquifer.FluidPicker fluidPicker,
        final CallbackInfo ci
    ) {
        int mode = AquiferFastPath.modeFor(this, positionalRandomFactory);
        final int cells = aquiferLocationCache.length;
        final int flat = gridSizeX * gridSizeZ;
        // OFF is chosen for an empty horizontal grid or a cell count that is not a whole number of
        // layers, since every index computation assumes a full box of cells.
        if (mode == AquiferFastPath.OFF || flat <= 0 || cells % flat != 0) {
            ga2$mode = AquiferFastPath.OFF;
            return;
        }
        ga2$gridSizeY = cells / flat;
        // Exact class match: a subclass of the xoroshiro factory keeps the generic
        // positionalRandomFactory.at path in ga2$locate.
        if (positionalRandomFactory.getClass() == XoroshiroRandomSource.XoroshiroPositionalRandomFactory.class) {
            final XoroshiroFactoryAccessor factory =
                (XoroshiroFactoryAccessor) positionalRandomFactory;
            ga2$seedLo = factory.ga2$seedLo();
            ga2$seedHi = factory.ga2$seedHi();
            ga2$xoroshiro = true;
        }

        // Index offsets of the 2 x 3 x 2 (x, y, z) neighbour cells of a key.
        final int[] offsets = new int[12];
        for (int i = 0; i < 12; i++) {
            // Neighbour i sits at x + i / 6, y + (i >> 1) % 3 and z + (i & 1) relative to the key.
            // For example, i = 7 gives (1, 0, 1), so its delta is 1 + gridSizeX, and i = 3 gives
            // (0, 1, 1), so flat + gridSizeX.
            offsets[i] = (i / 6) + ((i >> 1) % 3) * flat + (i & 1) * gridSizeX;
        }
        ga2$offsets = offsets;
        ga2$centres = new int[cells * 3];
        ga2$located = new boolean[cells];
        ga2$kind = new byte[cells];
        ga2$uniform = new Aquifer.FluidStatus[cells];
        ga2$airFrom = new int[cells];

        // The cell caches must give the same value at centres sharing a column;
        // otherwise the aquifer drops to mode 1.
        final DensityFunction[] cellCaches = mode == AquiferFastPath.SEARCH
            ? null
            : AquiferFastPath.cellCachesFor(positionalRandomFactory);
        // The agreement check also locates every cell as a side effect, so later ga2$prepare calls
        // find the centres already known.
        if (cellCaches != null) {
            AquiferFastPath.CELLS_CHECKED.increment();
            if (!ga2$cellsAgree(cellCaches)) {
                AquiferFastPath.CELLS_CONFLICT.increment();
                mode = AquiferFastPath.SEARCH;
            }
        }
        // Mode 3 classifies cells once the surface levels they sample are in the
        // noise chunk's memo; without that memo the aquifer drops to mode 1.
        if (mode == AquiferFastPath.COLUMNS) {
            // ga2$classifyAhead looks up surface columns in this memo, so mode COLUMNS cannot run
            // without it.
            if (this.noiseChunk instanceof NoiseChunkAccessor accessor) {
                ga2$levels = accessor.ga2$surfaceLevelMemo();
                // Written only on cells left located by ga2$classifyAhead.
                ga2$waitingFor = new long[cells];
            } else {
                mode = AquiferFastPath.SEARCH;
            }
        }
        ga2$mode = mode;
    }

    @Unique
    private void ga2$frostedDecide() {
        // Decided once per aquifer, on first use.
        ga2$frostedDecided = true;
        // The scan only runs in modes that classify cells, because its bits stand in for results
        // those classifications would skip.
        if (!FrostedCaves.active() || ga2$mode == AquiferFastPath.OFF || ga2$mode == AquiferFastPath.SEARCH) return;
        final long[] at = new long[aquiferLocationCache.length];
        final byte[] bits = FrostedCaves.cells(noiseChunk, positionalRandomFactory,
            minGridX, minGridY, minGridZ, gridSizeX, ga2$gridSizeY, gridSizeZ, at);
        // A null result drops to SEARCH; NO_STEP leaves ga2$frosted null, so ga2$frostedCaves
        // passes -1 for every call.
        if (bits == null) {
            ga2$mode = AquiferFastPath.SEARCH;
        } else if (bits != FrostedCaves.NO_STEP) {
            ga2$frosted = bits;
            ga2$frostedAt = at;
        }
    }

    /**
     * Lets the frosted-caves compat replace the computed status; a cell whose
     * pre-scanned position matches passes its known result, others pass -1.
     */
    @Inject(method = "computeFluid", at = @At("RETURN"), cancellable = true)
    private void ga2$frostedCaves(
        final int x, final int y, final int z,
        final CallbackInfoReturnable<Aquifer.FluidStatus> cir
    ) {
        // The compat is consulted for every returned status, whether or not a pre-scanned bit
        // exists.
        if (!FrostedCaves.active()) return;
        int flag = -1;
        final byte[] bits = ga2$frosted;
        if (bits != null) {
            // Plain floor division locates the cell containing the position itself, unlike the
            // shifted cell of ga2$compute; for example, x = -1 gives floorDiv(-1, 16) = -1 before
            // the origin is subtracted.
            final int gx = Math.floorDiv(x, 16) - minGridX;
            final int gy = Math.floorDiv(y, 12) - minGridY;
            final int gz = Math.floorDiv(z, 16) - minGridZ;
            final int i = (gy * gridSizeZ + gz) * gridSizeX + gx;
            // The x and z range checks stop a wrapped index; the index range check covers y. The
            // position match then keeps a bit for use only at the block it was scanned for.
            if (gx >= 0 && gx < gridSizeX && gz >= 0 && gz < gridSizeZ
                && i >= 0 && i < bits.length && ga2$frostedAt[i] == BlockPos.asLong(x, y, z)) {
                flag = bits[i];
            }
        }
        final Aquifer.FluidStatus status = cir.getReturnValue();
        final Aquifer.FluidStatus out = FrostedCaves.apply(noiseChunk, x, y, z, status, flag);
        // The return value is replaced only when the compat hands back a different object.
        if (out != status) cir.setReturnValue(out);
    }

    /**
     * Cancels the vanilla body for any fast answer, including null for solid. On FALLBACK the body
     * runs and sets the schedule flag itself, after ga2$compute has settled any pending flag.
     */
    @Inject(method = "computeSubstance", at = @At("HEAD"), cancellable = true)
    private void ga2$computeSubstance(
        final DensityFunction.FunctionContext context,
        final double density,
        final CallbackInfoReturnable<BlockState> cir
    ) {
        if (ga2$mode != AquiferFastPath.OFF) {
            final int x = context.blockX();
            final int y = context.blockY();
            final int z = context.blockZ();
            final Object result = ga2$compute(context, density, x, y, z);
            if (result != AquiferFastPath.FALLBACK) {
                cir.setReturnValue(LiquidRegions.active()
                    ? ga2$liquids(x, y, z, (BlockState) result)
                    : (BlockState) result);
            }
        }
    }

    /** Resolves a deferred flag before vanilla's getter reads it. */
    @Inject(method = "shouldScheduleFluidUpdate", at = @At("HEAD"))
    private void ga2$resolveFlag(final CallbackInfoReturnable<Boolean> cir) {
        // Runs at the head of the vanilla getter so it returns the settled flag rather than one
        // left stale by a shortcut answer.
        if (ga2$pending) ga2$resolvePending();
    }

    /**
     * Direct entry point with the same routing as the injection. The fallback call re-enters that
     * injection, which meets the same out-of-grid position, gets FALLBACK again and lets the
     * vanilla body run.
     */
    @Override
    public BlockState ga2$substance(final DensityFunction.FunctionContext context, final double density) {
        if (ga2$mode != AquiferFastPath.OFF) {
            final int x = context.blockX();
            final int y = context.blockY();
            final int z = context.blockZ();
            final Object result = ga2$compute(context, density, x, y, z);
            if (result != AquiferFastPath.FALLBACK) {
                return LiquidRegions.active()
                    ? ga2$liquids(x, y, z, (BlockState) result)
                    : (BlockState) result;
            }
        }
        return ((Aquifer) (Object) this).computeSubstance(context, density);
    }

    @Override
    public boolean ga2$fast() {
        return ga2$mode != AquiferFastPath.OFF;
    }

    /**
     * In mode OFF the field is read through the vanilla getter; otherwise any pending flag is
     * settled first.
     */
    @Override
    public boolean ga2$scheduleFlag() {
        if (ga2$mode == AquiferFastPath.OFF) return ((Aquifer) (Object) this).shouldScheduleFluidUpdate();
        if (ga2$pending) ga2$resolvePending();
        return shouldScheduleFluidUpdate;
    }

    /**
     * Passes a null context; ga2$search builds a single-point context only when it reaches the
     * pressure checks.
     */
    @Override
    public BlockState ga2$substanceAt(final int x, final int y, final int z, final double density) {
        if (ga2$mode != AquiferFastPath.OFF) {
            final Object result = ga2$compute(null, density, x, y, z);
            if (result != AquiferFastPath.FALLBACK) {
                return LiquidRegions.active()
                    ? ga2$liquids(x, y, z, (BlockState) result)
                    : (BlockState) result;
            }
        }
        return ((Aquifer) (Object) this).computeSubstance(
            new DensityFunction.SinglePointContext(x, y, z), density);
    }

    /**
     * Returns a BlockState, null for solid, or the FALLBACK sentinel for a position outside the
     * prepared grid. It sets or defers the schedule flag for every non-fallback answer.
     */
    @Unique
    private Object ga2$compute(
        final DensityFunction.FunctionContext context,
        final double density,
        final int x,
        final int y,
        final int z
    ) {
        if (!ga2$frostedDecided) ga2$frostedDecide();
        // Positive density is solid before any fluid is looked at, matching the null answer for a
        // blocked position.
        if (density > 0.0) {
            if (AquiferFastPath.STATS) AquiferFastPath.SOLID.increment();
            // A solid position schedules nothing; drop any deferred flag.
            ga2$pending = false;
            shouldScheduleFluidUpdate = false;
            return null;
        }

        // Computed first because both the above-sampling answer and the lava test use it.
        final Aquifer.FluidStatus globalStatus = globalFluidPicker.computeFluid(x, y, z);
        if (y > skipSamplingAboveY) {
            if (AquiferFastPath.STATS) AquiferFastPath.ABOVE_SAMPLING.increment();
            ga2$pending = false;
            shouldScheduleFluidUpdate = false;
            return globalStatus.at(y);
        }
        // Lava from the global picker wins outright, so no neighbour cell is located for these
        // positions.
        if (globalStatus.at(y).is(Blocks.LAVA)) {
            if (AquiferFastPath.STATS) AquiferFastPath.LAVA.increment();
            ga2$pending = false;
            shouldScheduleFluidUpdate = false;
            return Blocks.LAVA.defaultBlockState();
        }

        // Shifted floor divisions pick the cell whose neighbours hold the four nearest centres.
        // For example, x = 20 gives floorDiv(15, 16) = 0 and x = 21 gives 1; y = -1 gives
        // floorDiv(0, 12) = 0 and y = -2 gives -1.
        final int cellX = Math.floorDiv(x - 5, 16);
        final int cellY = Math.floorDiv(y + 1, 12);
        final int cellZ = Math.floorDiv(z - 5, 16);
        final int ix = cellX - minGridX;
        // The neighbours span cellY - 1 to cellY + 1, so the key is built from the lowest layer.
        final int iy = cellY - 1 - minGridY;
        final int iz = cellZ - minGridZ;
        // Every one of the 12 neighbours must fall inside the grid: x and z need index and index +
        // 1, and y needs index to index + 2.
        if (ix < 0 || ix + 1 >= gridSizeX
            || iz < 0 || iz + 1 >= gridSizeZ
            || iy < 0 || iy + 2 >= ga2$gridSizeY
        ) {
            if (AquiferFastPath.STATS) AquiferFastPath.FALLBACKS.increment();
            // Settle a deferred flag before the vanilla code overwrites it.
            if (ga2$pending) ga2$resolvePending();
            return AquiferFastPath.FALLBACK;
        }

        // Index of neighbour 0, the lowest-corner cell; ga2$offsets reaches the other 11 from it.
        final int key = (iy * gridSizeZ + iz) * gridSizeX + ix;
        int kind = ga2$kind[key];
        if (kind == GA2_NEW) {
            kind = ga2$prepare(key, cellX, cellY, cellZ);
        } else if (kind == GA2_LOCATED && ga2$mode == AquiferFastPath.COLUMNS) {
            kind = ga2$retryAhead(key);
        }
        // All 12 neighbours share one level and fluid type, so whichever four are nearest, the
        // answer is that status at y.
        if (kind == GA2_UNIFORM) {
            if (AquiferFastPath.STATS) AquiferFastPath.UNIFORM.increment();
            // The flag is computed only if it is read.
            ga2$defer(x, y, z, key);
            return ga2$uniform[key].at(y);
        }
        // At or above ga2$airFrom every neighbour level lies at least GA2_AIR_MARGIN below y, so
        // the position is answered as air without a search.
        if (kind == GA2_MIXED && y >= ga2$airFrom[key]) {
            if (AquiferFastPath.STATS) AquiferFastPath.ABOVE_FLUIDS.increment();
            ga2$defer(x, y, z, key);
            return Blocks.AIR.defaultBlockState();
        }

        // Per-block 4x4x4 boxes answered from the cached neighbour statuses.
        if (kind == GA2_LOCATED && AquiferFastPath.AIR_BOXES) {
            final int box = ga2$box(key, cellX, cellY, cellZ, x, y, z);
            if (box != 0) {
                if (AquiferFastPath.STATS) AquiferFastPath.BOX_BLOCKS.increment();
                ga2$defer(x, y, z, key);
                // Result 1 reads the status saved with the box memo, not ga2$boxStatus, which a
                // later ga2$classifyBox call from ga2$cellAir can overwrite.
                return box == 1 ? ga2$boxCachedStatus.at(y) : Blocks.AIR.defaultBlockState();
            }
        }
        if (AquiferFastPath.STATS) AquiferFastPath.SEARCHED.increment();
        // The search sets the flag itself; any deferred one is superseded.
        ga2$pending = false;
        final BlockState result = ga2$search(context, density, x, y, z, key);
        // A located cell whose statuses are now all cached can be classified.
        if (kind == GA2_LOCATED) ga2$classifyIfComplete(key);
        return result;
    }

    /**
     * Classifies only when all 12 statuses are already cached, so this check never triggers a
     * status computation.
     */
    @Unique
    private void ga2$classifyIfComplete(final int key) {
        final int[] offsets = ga2$offsets;
        final Aquifer.FluidStatus[] cache = aquiferCache;
        for (int i = 0; i < 12; i++) {
            if (cache[key + offsets[i]] == null) return;
        }
        if (AquiferFastPath.STATS) AquiferFastPath.LATE_CLASSIFIED.increment();
        ga2$kind[key] = ga2$classify(key);
    }

    /**
     * Returns the picker only when the fast path is on, no liquid regions apply, and CellAir
     * accepts the picker; otherwise null.
     */
    @Override
    public Aquifer.FluidPicker ga2$skyPicker() {
        return ga2$mode != AquiferFastPath.OFF && !LiquidRegions.active() && CellAir.vanillaPicker(globalFluidPicker)
            ? globalFluidPicker
            : null;
    }

    /**
     * Reports whether the aquifer would give air throughout a box w wide in both x and z and h
     * tall. It returns false at the first doubt: lava, liquid-region altitude, a non-air picker
     * answer above sampling, a grid cell outside the prepared grid, or an undecided box.
     */
    @Override
    public boolean ga2$cellAir(final int x0, final int y0, final int z0, final int w, int h) {
        if (!ga2$frostedDecided) ga2$frostedDecide();
        if (ga2$mode == AquiferFastPath.OFF || !CellAir.noLava(globalFluidPicker, x0, y0, z0, w, h)) return false;
        if (LiquidRegions.active()) {
            final LiquidRegions.Table table = ga2$lqTable(x0 >> 4, z0 >> 4);
            // Positions at or below the table's altitude may be changed by ga2$liquids, so they
            // are not vouched for as air.
            if (table != null && y0 <= table.altitude()) return false;
        }
        final int top = y0 + h - 1;
        // The part above skipSamplingAboveY is answered by the global picker alone, as in
        // ga2$compute; only the rest needs the grid.
        if (top > skipSamplingAboveY) {
            final int from = Math.max(y0, skipSamplingAboveY + 1);
            if (!CellAir.allAir(globalFluidPicker, x0, from, z0, w, top - from + 1)) return false;
            if (y0 > skipSamplingAboveY) return true;
            // Only the part up to skipSamplingAboveY is left to check.
            h = skipSamplingAboveY - y0 + 1;
        }
        // The same shifted cells as ga2$compute, with >> 4 as floor division. For example, x0 = 20
        // and w = 4 spans x 20 to 23, giving gx0 = 15 >> 4 = 0 and gx1 = 18 >> 4 = 1, so two cells
        // are visited.
        final int gx0 = x0 - 5 >> 4;
        final int gx1 = x0 + w - 6 >> 4;
        final int gz0 = z0 - 5 >> 4;
        final int gz1 = z0 + w - 6 >> 4;
        final int gy0 = Math.floorDiv(y0 + 1, 12);
        final int gy1 = Math.floorDiv(y0 + h, 12);
        for (int gy = gy0; gy <= gy1; gy++) {
            final int iy = gy - 1 - minGridY;
            // A grid cell outside the prepared grid makes the whole answer false rather than
            // falling back.
            if (iy < 0 || iy + 2 >= ga2$gridSizeY) return false;
            for (int gx = gx0; gx <= gx1; gx++) {
                final int ix = gx - minGridX;
                if (ix < 0 || ix + 1 >= gridSizeX) return false;
                for (int gz = gz0; gz <= gz1; gz++) {
                    final int iz = gz - minGridZ;
                    if (iz < 0 || iz + 1 >= gridSizeZ) return false;
                    final int key = (iy * gridSizeZ + iz) * gridSizeX + ix;
                    int kind = ga2$kind[key];
                    if (kind == GA2_NEW) {
                        kind = ga2$prepare(key, gx, gy, gz);
                    } else if (kind == GA2_LOCATED && ga2$mode == AquiferFastPath.COLUMNS) {
                        kind = ga2$retryAhead(key);
                    }
                    // The part of the queried cell that falls into this grid cell.
                    final int sx0 = Math.max(x0, gx * 16 + 5);
                    final int sx1 = Math.min(x0 + w - 1, gx * 16 + 20);
                    final int sy0 = Math.max(y0, gy * 12 - 1);
                    final int sy1 = Math.min(y0 + h - 1, gy * 12 + 10);
                    final int sz0 = Math.max(z0, gz * 16 + 5);
                    final int sz1 = Math.min(z0 + w - 1, gz * 16 + 20);
                    if (kind == GA2_UNIFORM) {
                        // The overlap's lowest block must already be at or above the shared level;
                        // a level above sy0 may be fluid there.
                        if (((FluidStatusAccessor) (Object) ga2$uniform[key]).ga2$fluidLevel() > sy0) return false;
                    } else if (kind == GA2_MIXED) {
                        if (ga2$airFrom[key] > sy0) return false;
                    } else {
                        // Located cells, including all cells in mode SEARCH, need the box
                        // classification; its result 2 means air, and result 1 must still meet the
                        // level test below.
                        final int box = AquiferFastPath.AIR_BOXES ? ga2$classifyBox(key, sx0, sx1, sy0, sy1, sz0, sz1) : 0;
                        if (box == 0
                            || box == 1 && ((FluidStatusAccessor) (Object) ga2$boxStatus).ga2$fluidLevel() > sy0) {
                            return false;
                        }
                        if (AquiferFastPath.STATS) AquiferFastPath.BOX_AIR.increment();
                    }
                }
            }
        }
        return true;
    }

    /** Clearance above the highest neighbour level at which a mixed cell is air. */
    @Unique private static final int GA2_AIR_MARGIN = 5;

    /**
     * NEW cells have no centres yet; LOCATED cells have all 12 centres but no class; UNIFORM and
     * MIXED are the classes ga2$classify assigns.
     */
    @Unique
    private static final byte GA2_NEW = 0, GA2_LOCATED = 1, GA2_UNIFORM = 2, GA2_MIXED = 3;

    /**
     * Levels outside plus or minus this value mark a cell or box unbounded for the air shortcut,
     * which keeps maxLevel + GA2_AIR_MARGIN and the floor comparison in range.
     */
    @Unique private static final int GA2_LEVEL_LIMIT = 16777216;

    /**
     * For a MIXED cell, the lowest y answered as air; Integer.MAX_VALUE disables the shortcut for
     * that cell.
     */
    @Unique private int[] ga2$airFrom;

    /**
     * Classifies a cell from its 12 neighbour statuses: uniform when they all
     * agree, otherwise mixed, with air from the highest level plus the margin.
     */
    @Unique
    private byte ga2$classify(final int key) {
        final int[] offsets = ga2$offsets;
        Aquifer.FluidStatus first = null;
        int level = 0;
        BlockState type = null;
        boolean uniform = true;
        boolean bounded = true;
        int maxLevel = Integer.MIN_VALUE;
        for (int i = 0; i < 12; i++) {
            // getAquiferStatus computes any status not cached yet, so classification can cost up
            // to 12 status computations.
            final Aquifer.FluidStatus status = getAquiferStatus(key + offsets[i]);
            final FluidStatusAccessor fluid = (FluidStatusAccessor) (Object) status;
            final int fluidLevel = fluid.ga2$fluidLevel();
            final BlockState fluidType = fluid.ga2$fluidType();
            if (first == null) {
                first = status;
                level = fluidLevel;
                type = fluidType;
            } else if (fluidLevel != level || fluidType != type) {
                uniform = false;
            }
            maxLevel = Math.max(maxLevel, fluidLevel);
            // A level outside the limit disables the air shortcut for this cell.
            if (fluidLevel < -GA2_LEVEL_LIMIT || fluidLevel > GA2_LEVEL_LIMIT) bounded = false;
        }
        if (uniform) {
            ga2$uniform[key] = first;
            return GA2_UNIFORM;
        }
        // For example, neighbour levels of 40 and 62 give maxLevel 62, so positions from y = 67 up
        // are air.
        ga2$airFrom[key] = bounded ? maxLevel + GA2_AIR_MARGIN : Integer.MAX_VALUE;
        return GA2_MIXED;
    }

    // ---------- Cell agreement check (run once per aquifer) ----------

    @Unique
    private boolean ga2$cellsAgree(final DensityFunction[] caches) {
        // 10x10 column hashing: (x - 16cx) and (z - 16cz) are each in [0, 9].
        final int[] first = new int[100];
        // For each grid column, centres are bucketed by their in-cell x and z offsets. Each later
        // cell whose centre lands in a bucket already taken is compared with the bucket's first
        // cell by evaluating every cache function at both centres' y; any difference returns
        // false.
        final int[] centres = ga2$centres;
        for (int iz = 0; iz < gridSizeZ; iz++) {
            final int cellZ = minGridZ + iz;
            for (int ix = 0; ix < gridSizeX; ix++) {
                final int cellX = minGridX + ix;
                // Buckets are per column, because cells in different columns never share centre x
                // and z.
                Arrays.fill(first, -1);
                for (int iy = 0; iy < ga2$gridSizeY; iy++) {
                    final int index = (iy * gridSizeZ + iz) * gridSizeX + ix;
                    if (!ga2$located[index]) ga2$locate(index, cellX, minGridY + iy, cellZ);
                    final int b = index * 3;
                    // Offsets come from nextInt(10), so the bucket is a value in [0, 99]; for
                    // example, offsets 7 and 3 give bucket 73.
                    final int column = (centres[b] - cellX * 16) * 10 + (centres[b + 2] - cellZ * 16);
                    final int seen = first[column];
                    if (seen < 0) {
                        first[column] = index;
                        continue;
                    }
                    final int x = centres[b];
                    final int z = centres[b + 2];
                    final int y0 = centres[seen * 3 + 1];
                    final int y1 = centres[b + 1];
                    for (final DensityFunction f : caches) {
                        final double lowSide = f.compute(new DensityFunction.SinglePointContext(x, y0, z));
                        final double highSide = f.compute(new DensityFunction.SinglePointContext(x, y1, z));
                        // Raw bits demand exact equality, so -0.0 against 0.0 or differing NaN
                        // payloads count as disagreement.
                        if (Double.doubleToRawLongBits(lowSide) != Double.doubleToRawLongBits(highSide)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    @Unique
    private void ga2$locate(final int index, final int cellX, final int cellY, final int cellZ) {
        // Long.MAX_VALUE marks an empty slot; a centre already written by the vanilla code is
        // reused as is.
        long packed = aquiferLocationCache[index];
        if (packed == Long.MAX_VALUE) {
            // The three draws must stay in the x, y, z order and use bounds 10, 9 and 10, so the
            // centre matches the positionalRandomFactory path.
            if (ga2$xoroshiro) {
                // Inlined positionalRandomFactory.at(cellX, cellY, cellZ) followed
                // by nextInt(10), nextInt(9), nextInt(10).
                long lo = Mth.getSeed(cellX, cellY, cellZ) ^ ga2$seedLo;
                long hi = ga2$seedHi;
                // An all-zero xoroshiro state would only ever produce zeros, so it is replaced
                // before the first draw.
                if ((lo | hi) == 0L) {
                    // An all-zero state is replaced by fixed constants.
                    lo = -7046029254386353131L;
                    hi = 7640891576956012809L;
                }
                ga2$lo = lo;
                ga2$hi = hi;
                final int ox = ga2$nextInt(10);
                final int oy = ga2$nextInt(9);
                final int oz = ga2$nextInt(10);
                packed = BlockPos.asLong(cellX * 16 + ox, cellY * 12 + oy, cellZ * 16 + oz);
            } else {
                final RandomSource random = positionalRandomFactory.at(cellX, cellY, cellZ);
                packed = BlockPos.asLong(
                    cellX * 16 + random.nextInt(10),
                    cellY * 12 + random.nextInt(9),
                    cellZ * 16 + random.nextInt(10)
                );
            }
            // Written back so the vanilla fallback and later lookups see this centre.
            aquiferLocationCache[index] = packed;
        }
        final int b = index * 3;
        ga2$centres[b] = BlockPos.getX(packed);
        ga2$centres[b + 1] = BlockPos.getY(packed);
        ga2$centres[b + 2] = BlockPos.getZ(packed);
        ga2$located[index] = true;
    }

    // Seeds of the xoroshiro positional factory and the state of the inlined
    // generator.
    @Unique private boolean ga2$xoroshiro;
    @Unique private long ga2$seedLo;
    @Unique private long ga2$seedHi;
    @Unique private long ga2$lo;
    @Unique private long ga2$hi;

    /**
     * Maps a 32-bit draw r to the high half of r * bound and rejects draws whose low half falls
     * under 2^32 mod bound. For bound 10 that threshold is 6 and for bound 9 it is 4, so only a
     * few draws per 2^32 are redrawn.
     */
    @Unique
    private int ga2$nextInt(final int bound) {
        // Bounded draw with Lemire rejection.
        long m = ((long) ga2$nextInt() & 0xFFFFFFFFL) * bound;
        long lower = m & 0xFFFFFFFFL;
        // The threshold is computed only when the low half is below bound, because the threshold
        // is always smaller than bound.
        if (lower < bound) {
            final int threshold = Integer.remainderUnsigned(-bound, bound);
            while (lower < threshold) {
                m = ((long) ga2$nextInt() & 0xFFFFFFFFL) * bound;
                lower = m & 0xFFFFFFFFL;
            }
        }
        return (int) (m >> 32);
    }

    /**
     * Advances the inlined state one step and returns the low 32 bits of rotl(lo + hi, 17) + lo.
     */
    @Unique
    private int ga2$nextInt() {
        // One xoroshiro128++ step.
        final long lo = ga2$lo;
        final long hi = ga2$hi;
        final long result = Long.rotateLeft(lo + hi, 17) + lo;
        final long mixed = hi ^ lo;
        ga2$lo = Long.rotateLeft(lo, 49) ^ mixed ^ (mixed << 21);
        ga2$hi = Long.rotateLeft(mixed, 28);
        return (int) result;
    }

    /**
     * Chunk offsets around a centre whose surface columns a status samples; ga2$classifyAhead uses
     * them to check that those columns are memoised.
     */
    @Shadow
    @Final
    private static int[][] SURFACE_SAMPLING_OFFSETS_IN_CHUNKS;
    /**
     * Above this y, ga2$compute and ga2$cellAir answer from the global picker alone.
     */
    @Shadow @Final private int skipSamplingAboveY;

    /** Per cell: the surface column a look-ahead classification waits for. */
    @Unique private long[] ga2$waitingFor;

    /**
     * One-entry memo of ga2$box, keyed by cell key and 4x4x4 box coordinates; -1 means empty.
     */
    @Unique private int ga2$boxKey = -1;
    @Unique private int ga2$boxX, ga2$boxY, ga2$boxZ;
    @Unique private int ga2$boxEpoch;
    @Unique private int ga2$boxResult; // 1 uniform, 2 air
    /**
     * ga2$boxStatus is scratch written by each ga2$classifyBox call; ga2$boxCachedStatus is the
     * copy taken when the memo was stored.
     */
    @Unique private Aquifer.FluidStatus ga2$boxStatus, ga2$boxCachedStatus;

    /**
     * Classifies a block box from the neighbour cells that can be among the
     * four nearest of some block in it: 1 if they share one status, 2 if all
     * their levels lie at least the margin below the box floor, 0 otherwise or
     * when one of their statuses is not cached yet.
     */
    @Unique
    private int ga2$classifyBox(final int key, final int x0, final int x1, final int y0, final int y1, final int z0, final int z1) {
        int nearest[] = ga2$boxNear, farthest[] = ga2$boxFar;
        final int[] offsets = ga2$offsets;
        final int[] centres = ga2$centres;
        for (int i = 0; i < 12; i++) {
            final int b = (key + offsets[i]) * 3;
            final int ax = centres[b], ay = centres[b + 1], az = centres[b + 2];
            // Per-axis distance from the centre to the nearest block of the box, zero when the
            // centre lies inside on that axis.
            final int nx = ax < x0 ? x0 - ax : ax > x1 ? ax - x1 : 0;
            final int ny = ay < y0 ? y0 - ay : ay > y1 ? ay - y1 : 0;
            final int nz = az < z0 ? z0 - az : az > z1 ? az - z1 : 0;
            // Per-axis distance to the farther box edge, so farthest[i] bounds the squared
            // distance from centre i to any block of the box.
            final int fx = Math.max(Math.abs(ax - x0), Math.abs(ax - x1));
            final int fy = Math.max(Math.abs(ay - y0), Math.abs(ay - y1));
            final int fz = Math.max(Math.abs(az - z0), Math.abs(az - z1));
            nearest[i] = nx * nx + ny * ny + nz * nz;
            farthest[i] = fx * fx + fy * fy + fz * fz;
        }
        final Aquifer.FluidStatus[] peek = aquiferCache;
        boolean allAboveFloor = true;
        boolean uniform = true;
        int refLevel = 0;
        BlockState refType = null;
        for (int i = 0; i < 12; i++) {
            int closer = 0;
            // A centre j whose farthest distance is below i's nearest distance is closer than i
            // for every block. Four such centres rule i out of the four nearest anywhere in the
            // box; for example, nearest[i] = 50 against four farthest values under 50.
            for (int j = 0; j < 12; j++) {
                if (j != i && farthest[j] < nearest[i]) closer++;
            }
            if (closer >= 4) continue; // never among the four nearest in this box
            final Aquifer.FluidStatus status = peek[key + offsets[i]];
            // An uncached status would need computing, so the box stays undecided rather than
            // filling the cache.
            if (status == null) return 0;
            final FluidStatusAccessor fluid = (FluidStatusAccessor) (Object) status;
            final int level = fluid.ga2$fluidLevel();
            final BlockState type = fluid.ga2$fluidType();
            // For example, a box floor of y0 = 40 allows levels up to 35; a level of 36 already
            // fails the air test.
            if (level > y0 - GA2_AIR_MARGIN || level < -GA2_LEVEL_LIMIT) {
                allAboveFloor = false;
            }
            if (refType == null) {
                refLevel = level;
                refType = type;
                ga2$boxStatus = status;
            } else if (level != refLevel || type != refType) {
                uniform = false;
            }
            // Once both outcomes are ruled out, the remaining centres need not be checked.
            if (!allAboveFloor && !uniform) return 0;
        }
        // A uniform box reports 1 even when its level is also below the floor.
        return uniform ? 1 : 2;
    }

    @Unique
    private int ga2$box(final int key, final int gx, final int gy, final int gz, final int x, final int y, final int z) {
        // Arithmetic shifts give the 4x4x4 block box, so x = 21 to 23 share bx = 5.
        final int bx = x >> 2, by = y >> 2, bz = z >> 2;
        // Reuse the last result for the same box; an undecided one only while
        // no status was filled since.
        if (key == ga2$boxKey && bx == ga2$boxX && by == ga2$boxY && bz == ga2$boxZ
            && (ga2$boxResult != 0 || ga2$boxEpoch == ga2$epoch)) {
            return ga2$boxResult;
        }
        // The box is clipped to the blocks this grid cell serves; for example, bx = 5 spans x 20
        // to 23, and with gx = 1 the cell starts at 21, giving 21 to 23.
        final int result = ga2$classifyBox(key,
            Math.max(bx << 2, gx * 16 + 5), Math.min((bx << 2) + 3, gx * 16 + 20),
            Math.max(by << 2, gy * 12 - 1), Math.min((by << 2) + 3, gy * 12 + 10),
            Math.max(bz << 2, gz * 16 + 5), Math.min((bz << 2) + 3, gz * 16 + 20));
        ga2$boxKey = key;
        ga2$boxX = bx;
        ga2$boxY = by;
        ga2$boxZ = bz;
        ga2$boxEpoch = ga2$epoch;
        ga2$boxResult = result;
        ga2$boxCachedStatus = ga2$boxStatus;
        return result;
    }

    // ---------- Lazy flags ----------
    // Shortcut answers defer the schedule flag; it is computed only when read.

    @Unique private Long2IntMap ga2$levels;

    /** Bumped whenever a status cache slot is filled. */
    @Unique private int ga2$epoch;

    /**
     * One instance reused across searches; it is reset to NaN before each position's pressure
     * calls, which share it.
     */
    @Unique private final MutableDouble ga2$barrier = new MutableDouble(Double.NaN);

    /** settle (not just read): the epoch must advance for new cache contents. */
    @Unique
    private Aquifer.FluidStatus ga2$status(final int index) {
        if (aquiferCache[index] == null) ga2$epoch++;
        return getAquiferStatus(index);
    }

    /**
     * Set by shortcut answers; cleared by ga2$resolvePending, by solid, above-sampling and lava
     * answers, and before a search.
     */
    @Unique private boolean ga2$pending;
    @Unique private int ga2$pendingX, ga2$pendingY, ga2$pendingZ, ga2$pendingKey;

    @Unique
    private void ga2$defer(final int x, final int y, final int z, final int key) {
        ga2$pending = true;
        ga2$pendingX = x;
        ga2$pendingY = y;
        ga2$pendingZ = z;
        ga2$pendingKey = key;
    }

    /**
     * Locates any of the 12 neighbours still missing, then classifies by mode: CLASSIFY always,
     * COLUMNS only when the surface memo allows, and SEARCH never, leaving the cell GA2_LOCATED.
     */
    @Unique
    private int ga2$prepare(final int key, final int cellX, final int cellY, final int cellZ) {
        final int[] offsets = ga2$offsets;
        for (int i = 0; i < 12; i++) {
            final int index = key + offsets[i];
            // The cell coordinates follow the offset formula; for example, i = 7 locates (cellX +
            // 1, cellY - 1, cellZ + 1).
            if (!ga2$located[index]) ga2$locate(index, cellX + i / 6, cellY - 1 + (i >> 1) % 3, cellZ + (i & 1));
        }
        final byte kind = ga2$mode == AquiferFastPath.CLASSIFY ? ga2$classify(key)
            : ga2$mode == AquiferFastPath.COLUMNS ? ga2$classifyAhead(key) : GA2_LOCATED;
        ga2$kind[key] = kind;
        return kind;
    }

    /**
     * Classifies a cell only when every uncached neighbour status can be built
     * from memoised surface levels; otherwise records the missing column and
     * leaves the cell located.
     */
    @Unique
    private byte ga2$classifyAhead(final int key) {
        final int[] offsets = ga2$offsets;
        final Aquifer.FluidStatus[] cache = aquiferCache;
        final int[] centres = ga2$centres;
        final Long2IntMap levels = ga2$levels;
        for (int i = 0; i < 12; i++) {
            final int index = key + offsets[i];
            if (cache[index] != null) continue;
            // The surface columns sampled for this neighbour's status.
            final int x = centres[index * 3];
            final int z = centres[index * 3 + 2];
            // The column is rounded down to a multiple of 4 blocks after adding the chunk offset;
            // for example, x = 37 with offset 1 gives 53 and then 52.
            for (final int[] offset : SURFACE_SAMPLING_OFFSETS_IN_CHUNKS) {
                final long column = ColumnPos.asLong(
                    QuartPos.toBlock(QuartPos.fromBlock(x + SectionPos.sectionToBlockCoord(offset[0]))),
                    QuartPos.toBlock(QuartPos.fromBlock(z + SectionPos.sectionToBlockCoord(offset[1])))
                );
                if (!levels.containsKey(column)) {
                    // Retried once this column is memoised.
                    ga2$waitingFor[key] = column;
                    return GA2_LOCATED;
                }
            }
        }
        AquiferFastPath.AHEAD_CLASSIFIED.increment();
        return ga2$classify(key);
    }

    @Unique
    private int ga2$retryAhead(final int key) {
        // A missing recorded column leaves the cell located without rescanning. Once it is
        // present, the full rescan may stop at another missing column and record that one.
        if (!ga2$levels.containsKey(ga2$waitingFor[key])) return GA2_LOCATED;
        final byte kind = ga2$classifyAhead(key);
        ga2$kind[key] = kind;
        return kind;
    }

    @Unique private final int[] ga2$boxNear = new int[12], ga2$boxFar = new int[12];

    // Neighbour centres of the current key and the packed four nearest.
    @Unique private final int[] ga2$nx = new int[12], ga2$ny = new int[12], ga2$nz = new int[12];
    @Unique private final int[] ga2$packed = new int[12];
    @Unique private final int[] ga2$near = new int[4];
    /**
     * Key whose centres are loaded into ga2$nx, ga2$ny and ga2$nz; -1 forces a load on the first
     * call.
     */
    @Unique private int ga2$nearKey = -1;

    /**
     * Finds the four nearest neighbour centres. Each result packs the squared
     * distance above four low bits holding 15 - offset index, so ties keep
     * offset order.
     */
    @Unique
    private void ga2$nearest(final int key, final int x, final int y, final int z) {
        final int[] offsets = ga2$offsets, nx = ga2$nx, ny = ga2$ny, nz = ga2$nz;
        // Centres are gathered once per cell key.
        if (key != ga2$nearKey) {
            final int[] centres = ga2$centres;
            for (int i = 0; i < 12; i++) {
                final int b = (key + offsets[i]) * 3;
                nx[i] = centres[b];
                ny[i] = centres[b + 1];
                nz[i] = centres[b + 2];
            }
            ga2$nearKey = key;
        }
        final int[] packed = ga2$packed;
        for (int i = 0; i < 12; i++) {
            final int dx = nx[i] - x, dy = ny[i] - y, dz = nz[i] - z;
            // For example, squared distance 30 at offset index 2 packs to 30 << 4 | 13 = 493. A
            // lower index gets larger low bits, so among equal distances it sorts higher, and the
            // lowest index among ties sorts first.
            packed[i] = (dx * dx + dy * dy + dz * dz) << 4 | (15 - i);
        }
        int k1 = Integer.MAX_VALUE, k2 = Integer.MAX_VALUE, k3 = Integer.MAX_VALUE, k4 = Integer.MAX_VALUE;
        // Keeps the four smallest packed values in ascending order.
        for (int i = 0; i < 12; i++) {
            final int t = packed[i];
            // Each step keeps the smaller value and passes the larger one down, so k1 to k4 stay
            // sorted and the fifth-smallest or larger falls away.
            final int m = Math.max(k1, t); k1 = Math.min(k1, t);
            final int n = Math.max(k2, m); k2 = Math.min(k2, m);
            final int p = Math.max(k3, n); k3 = Math.min(k3, n);
            k4 = Math.min(k4, p);
        }
        ga2$near[0] = k1; ga2$near[1] = k2; ga2$near[2] = k3; ga2$near[3] = k4;
    }

    @Unique
    private int ga2$cell(final int key, final int packed) {
        // The low four bits hold 15 - offset index.
        return key + ga2$offsets[15 - (packed & 0xF)];
    }

    @Unique
    private BlockState ga2$search(final DensityFunction.FunctionContext context, final double density, final int x, final int y, final int z, final int key) {
        ga2$nearest(key, x, y, z);
        final int[] near = ga2$near;
        // Squared distances of the three nearest centres, with the offset bits shifted out.
        final int d1 = near[0] >> 4, d2 = near[1] >> 4, d3 = near[2] >> 4;

        final Aquifer.FluidStatus status1 = ga2$status(ga2$cell(key, near[0]));
        // Vanilla's similarity of the two nearest squared distances; at or below zero, the nearest
        // cell alone gives the answer.
        final double similarity12 = similarity(d1, d2);
        final BlockState state = status1.at(y);
        if (similarity12 <= 0.0) {
            // The flag needs both a similarity at or above the threshold and a differing second
            // status; the second status is fetched only if the first test passes.
            shouldScheduleFluidUpdate = similarity12 >= FLOWING_UPDATE_SIMULARITY
                && !status1.equals(ga2$status(ga2$cell(key, near[1])));
            return state;
        }
        // Water directly above global lava sets the flag and skips the pressure checks.
        if (state.is(Blocks.WATER) && globalFluidPicker.computeFluid(x, y - 1, z).at(y - 1).is(Blocks.LAVA)) {
            shouldScheduleFluidUpdate = true;
            return state;
        }

        final DensityFunction.FunctionContext contextToUse =
            context != null ? context : new DensityFunction.SinglePointContext(x, y, z);

        final MutableDouble barrier = ga2$barrier;
        barrier.setValue(Double.NaN);
        final Aquifer.FluidStatus status2 = ga2$status(ga2$cell(key, near[1]));
        // A positive density plus weighted pressure means solid, answered as null with the flag
        // cleared; the third and fourth pairs are only tried when this one stays non-positive.
        final double pressure12 = similarity12 * calculatePressure(contextToUse, barrier, status1, status2);
        if (density + pressure12 > 0.0) {
            shouldScheduleFluidUpdate = false;
            return null;
        }

        final Aquifer.FluidStatus status3 = ga2$status(ga2$cell(key, near[2]));
        final double similarity13 = similarity(d1, d3);
        if (similarity13 > 0.0 && density + similarity12 * similarity13 * calculatePressure(contextToUse, barrier, status1, status3) > 0.0) {
            shouldScheduleFluidUpdate = false;
            return null;
        }
        final double similarity23 = similarity(d2, d3);
        if (similarity23 > 0.0 && density + similarity12 * similarity23 * calculatePressure(contextToUse, barrier, status2, status3) > 0.0) {
            shouldScheduleFluidUpdate = false;
            return null;
        }

        // Two differing nearest statuses always set the flag. The other pairs count only when
        // their similarity reaches the threshold, and the fourth status is fetched only when all
        // of its earlier conditions hold.
        shouldScheduleFluidUpdate = !status1.equals(status2)
            || similarity23 >= FLOWING_UPDATE_SIMULARITY && !status2.equals(status3)
            || similarity13 >= FLOWING_UPDATE_SIMULARITY && !status1.equals(status3)
            || similarity13 >= FLOWING_UPDATE_SIMULARITY && similarity(d1, near[3] >> 4) >= FLOWING_UPDATE_SIMULARITY
                && !status1.equals(ga2$status(ga2$cell(key, near[3])));
        return state;
    }

    @Unique
    private void ga2$resolvePending() {
        if (AquiferFastPath.STATS) AquiferFastPath.LAZY_FLAGS.increment();
        final int x = ga2$pendingX, y = ga2$pendingY, z = ga2$pendingZ, key = ga2$pendingKey;
        ga2$nearest(key, x, y, z);
        final int[] near = ga2$near;
        final int d1 = near[0] >> 4, d2 = near[1] >> 4, d3 = near[2] >> 4;

        final Aquifer.FluidStatus status1 = ga2$status(ga2$cell(key, near[0]));
        // Fetched before the similarity test, unlike in ga2$search, so the second status is cached
        // even on the zero-similarity branch.
        final Aquifer.FluidStatus status2 = ga2$status(ga2$cell(key, near[1]));
        final double similarity12 = similarity(d1, d2);
        final boolean flag;
        if (similarity12 <= 0.0) {
            flag = similarity12 >= FLOWING_UPDATE_SIMULARITY && !status1.equals(status2);
        } else if (status1.at(y).is(Blocks.WATER)
            && globalFluidPicker.computeFluid(x, y - 1, z).at(y - 1).is(Blocks.LAVA)) {
            flag = true;
        } else {
            final Aquifer.FluidStatus status3 = ga2$status(ga2$cell(key, near[2]));
            final double similarity13 = similarity(d1, d3);
            final double similarity23 = similarity(d2, d3);
            flag = !status1.equals(status2)
                || similarity23 >= FLOWING_UPDATE_SIMULARITY && !status2.equals(status3)
                || similarity13 >= FLOWING_UPDATE_SIMULARITY && !status1.equals(status3)
                || similarity13 >= FLOWING_UPDATE_SIMULARITY && similarity(d1, near[3] >> 4) >= FLOWING_UPDATE_SIMULARITY
                    && !status1.equals(ga2$status(ga2$cell(key, near[3])));
        }
        shouldScheduleFluidUpdate = flag;
        ga2$pending = false;
    }
}
