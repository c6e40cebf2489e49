/*
 * Builds a chunk's terrain blocks from a NoiseChunk, cell by cell. fill walks cells in X, then Z,
 * then Y from the top down; for each block it interpolates density, asks the aquifer, the vein
 * rule and an optional extra filler for a state, writes it to the section directly or through a
 * SectionWriter, and tracks heightmaps. fill casts the noise chunk to Rules, NoiseChunkAccessor
 * and Ga2NoiseChunk without checking, so it expects a chunk that applies accepted. When
 * classification is on, the chunk's ChunkBinding marks cells as all air or all solid during
 * selectCellYZ, and those cells are written whole instead of per block. Verification, set by a
 * system property, recomputes sampled blocks the regular way and logs mismatches.
 */
package dev.milemex.generatoraccelerator2.dfc.runtime;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.aquifer.CellAir;
import dev.milemex.generatoraccelerator2.aquifer.Ga2Aquifer;
import dev.milemex.generatoraccelerator2.chunkio.SectionWriter;
import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.dfc.DfcConfig;
import dev.milemex.generatoraccelerator2.mixin.dfc.CacheAllInCellAccessor;
import dev.milemex.generatoraccelerator2.mixin.dfc.NoiseChunkAccessor;
import dev.milemex.generatoraccelerator2.mixin.dfc.NoiseInterpolatorAccessor;

import java.lang.invoke.MethodHandle;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Predicate;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.OreVeinifier;
import net.minecraft.world.level.levelgen.material.MaterialRuleList;

/**
 * Replacement for {@code NoiseChunk.fillFrom} on noise chunks with a
 * final-density cache, able to handle classified whole cells at once.
 */
public final class FastFill {
    /**
     * Only static members; never instantiated.
     */
    private FastFill() {
    }

    /**
     * Compared by reference in fill: a block equal to this state is neither written nor counted
     * into any heightmap.
     */
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /** Diagnostics: fills handled here, and the whole-cell counts. */
    public static final LongAdder FILLS = new LongAdder();
    /**
     * Read once when the class loads; any property value other than exactly "false", including an
     * unset property, leaves the fill on.
     */
    public static boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.fastFill"));
    /** Whether cells are classified so whole air or solid cells can be written at once. */
    public static boolean CLASSIFY_CELLS = !"false".equals(System.getProperty("generatoraccelerator2.classifyCells"));
    /**
     * Cells of class 1, handled whole as air; like the other two cell counters, it gets one add
     * per fill from local counts.
     */
    public static final LongAdder CELLS_SKY = new LongAdder();
    /**
     * Solid cells written entirely as the default block with no per-block rule evaluation.
     */
    public static final LongAdder CELLS_SOLID = new LongAdder();
    /**
     * Solid cells where the vein rule still ran for every block.
     */
    public static final LongAdder CELLS_SOLID_VEINS = new LongAdder();

    /**
     * @return {@link #NO_VEINS} when the rules place no ore veins, the vein
     * filler otherwise, or {@code null} when the rule shape is not one this
     * fill supports.
     */
    private static Object veinRule(NoiseChunk noiseChunk) {
        // Both views are needed: Rules supplies the rule lists, and NoiseChunkAccessor supplies
        // cell geometry and interpolated states.
        if (!(noiseChunk instanceof Rules rules) || !(noiseChunk instanceof NoiseChunkAccessor)) {
            return null;
        }
        // Index 0 holds the base filler, which must be present; index 1 holds the vein filler or
        // null.
        Object[] materialRules = rules.ga2$materialRules();
        if (materialRules == null
                || materialRules[0] == null
                || !(rules.ga2$finalDensityCache() instanceof CacheAllInCellAccessor)) {
            return null;
        }
        // The chunk's block state rule must be a plain MaterialRuleList whose fillers can be
        // matched against the two entries.
        if (!(rules.ga2$blockStateRule() instanceof MaterialRuleList list)) {
            return null;
        }
        NoiseChunk.BlockStateFiller[] fillers = list.materialRuleList();
        // Matching is by reference and by exact length: with {a, null} the list must be exactly
        // [a]; with {a, b} it must be exactly [a, b].
        int expected = materialRules[1] == null ? 1 : 2;
        if (fillers.length != expected
                || fillers[0] != materialRules[0]
                || (expected == 2 && fillers[1] != materialRules[1])) {
            return null;
        }
        // NO_VEINS rather than null, so callers can tell a supported chunk without veins apart
        // from an unsupported chunk.
        if (materialRules[1] == null) {
            return NO_VEINS;
        }
        if (rules.ga2$placesNoVein(materialRules[1])) {
            return NO_VEINS;
        }
        return materialRules[1];
    }

    /**
     * Sentinel compared only by identity.
     */
    private static final Object NO_VEINS = new Object();
    private static final HookTargets.Hook VEIN_HOOK = HookTargets.hook("noise.veinRule");
    /**
     * Written as a float literal, so the double holds 0.4F widened to double, not the double
     * nearest 0.4.
     */
    private static final double VEIN_THRESHOLD = 0.4F;

    /**
     * All four conditions must hold: the fast fill flag, lazy interpolation, the noise.fill hook
     * and a rule shape that veinRule accepts. fill runs the veinRule check again itself.
     */
    public static boolean applies(NoiseChunk noiseChunk) {
        return ENABLED
                && LazyInterpolation.ENABLED
                && HookTargets.allowed("noise.fill")
                && veinRule(noiseChunk) != null;
    }

    /**
     * Replacement for {@code NoiseChunk.fillFrom}: same density
     * interpolation, block placement, heightmap updates and
     * postprocessing marks.
     */
    public static ChunkAccess fill(
            ChunkAccess chunk,
            NoiseChunk noisechunk,
            BlockState defaultBlock,
            int minCellY,
            int cellCountY
    ) {
        // Local counters are added to the shared adders only after the loops, so the per-cell path
        // never touches them.
        FILLS.increment();
        int skyCells = 0;
        int solidCells = 0;
        int veinCells = 0;

        Rules rules = (Rules) noisechunk;
        // The returned object is either NO_VEINS or the vein filler itself.
        Object vein = veinRule(noisechunk);
        NoiseChunk.BlockStateFiller veinRule = vein == NO_VEINS ? null : (NoiseChunk.BlockStateFiller) vein;
        // The faster vein rule is swapped in only when the noise.veinRule hook is allowed.
        if (veinRule != null && VEIN_HOOK.allowed()) {
            veinRule = rules.ga2$fastVeinRule(veinRule);
        }
        // Densities of the currently selected cell, laid out top layer first, then x, then z; see
        // rowBase and cellBase below.
        double[] cellValues = ((CacheAllInCellAccessor) rules.ga2$finalDensityCache()).ga2$values();
        // FillSteps.plan returns SLOW, a MethodHandle for an extra per-block filler, or some other
        // value. Any value but SLOW enables the inline path, which reads densities from
        // cellValues.
        Object plan = FillSteps.plan(noisechunk);
        boolean inline = plan != FillSteps.SLOW;
        MethodHandle simpleFiller = plan instanceof MethodHandle fast ? fast : null;
        NoiseChunkAccessor access = (NoiseChunkAccessor) noisechunk;

        Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        // With untouched heightmaps, track the top opaque block per column
        // and set the heights once at the end instead of per block.
        boolean columns = FillHeights.ENABLED
                && unset(oceanFloor)
                && unset(worldSurface);
        // One slot per column, index x + z * 16, holding the highest opaque y seen.
        // Integer.MIN_VALUE means none yet, and such a column is left unset at the end.
        int[] oceanTop = columns ? new int[256] : null;
        int[] worldTop = columns ? new int[256] : null;
        if (columns) {
            Arrays.fill(oceanTop, Integer.MIN_VALUE);
            Arrays.fill(worldTop, Integer.MIN_VALUE);
        }

        // Each heightmap's own opacity test, used both for the per-column maxima and for the
        // default-block checks.
        Predicate<BlockState> oceanOpaque = ((FillHeights.Ga2Heightmap) oceanFloor).ga2$isOpaque();
        Predicate<BlockState> worldOpaque = ((FillHeights.Ga2Heightmap) worldSurface).ga2$isOpaque();

        ChunkPos chunkPos = chunk.getPos();
        // In debug void terrain, states are still computed and cells still counted, but no block
        // is written and no SectionWriter is opened.
        boolean voidTerrain = SharedConstants.debugVoidTerrain(chunkPos);
        int minX = chunkPos.getMinBlockX();
        int minZ = chunkPos.getMinBlockZ();
        Aquifer aquifer = noisechunk.aquifer();
        // The faster aquifer entry points are used only when the aquifer reports its fast mode.
        Ga2Aquifer fastAquifer = aquifer instanceof Ga2Aquifer fast && fast.ga2$fast() ? fast : null;
        // With this hook allowed, the Y and X updates go through ga2$stepY and ga2$stepX instead
        // of NoiseChunk.updateForY and updateForX.
        boolean steps = HookTargets.allowed("noise.fillSteps");

        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
        int cellWidth = ((NoiseChunkAccessor) noisechunk).ga2$cellWidth();
        int cellHeight = ((NoiseChunkAccessor) noisechunk).ga2$cellHeight();
        // For example, cell width 4 gives 4 cells along each axis; both axes divide by the same
        // width.
        int cellsX = 16 / cellWidth;
        int cellsZ = 16 / cellWidth;
        // The binding classifies cells and reports each class through selectCellYZ; null disables
        // whole-cell handling.
        ChunkBinding binding = ((Ga2NoiseChunk) noisechunk).ga2$binding();
        // Whole-cell handling also needs the inline path and a default block with no fluid; the
        // skipper is built from this chunk's aquifer.
        CellSkipper skipper = CLASSIFY_CELLS
                && DfcConfig.wholeCells()
                && inline
                && binding != null
                && defaultBlock.getFluidState().isEmpty()
                ? CellAir.of(aquifer)
                : null;
        // The vein toggle's corners are read only when cells are classified, veins exist, the hook
        // is allowed and the toggle is a NoiseInterpolator.
        NoiseInterpolatorAccessor toggle = skipper != null
                && veinRule != null
                && HookTargets.allowed("noise.veinRule")
                && rules.ga2$veinToggle() instanceof NoiseChunk.NoiseInterpolator interp
                ? (NoiseInterpolatorAccessor) interp
                : null;
        // Computed once because every block of a whole solid cell is the default block.
        boolean defaultOceanOpaque = oceanOpaque.test(defaultBlock);
        boolean defaultWorldOpaque = worldOpaque.test(defaultBlock);
        // Positions per cell: a skipped cell advances the interpolation
        // counter by this many.
        int blocksPerCell = cellWidth * cellWidth * cellHeight;
        // Classification has to finish before the loops start, since selectCellYZ reports each
        // cell's class from it. Sky planning runs only when verification is off.
        if (skipper != null) {
            binding.classifyCells(cellValues, skipper);
            if (VERIFY_EVERY == 0) {
                binding.planSky(minX, minZ, CellAir.skyPicker(aquifer));
            }
        }

        noisechunk.initializeForFirstCellX();
        // The SectionWriter is used only with per-column tracking and when blocks are written;
        // otherwise blocks go through LevelChunkSection.setBlockState and the heightmaps are
        // updated per block.
        SectionWriter writer = columns && !voidTerrain ? SectionWriter.begin(chunk) : null;
        // Palette id of the default block, looked up once and reused for every block of whole
        // solid cells.
        short defaultId = writer != null ? writer.id(defaultBlock) : 0;
        // The finally block ends classification and closes the writer even when the fill throws;
        // finish runs only when the loops complete normally.
        try {
            for (int cellX = 0; cellX < cellsX; cellX++) {
                noisechunk.advanceCellX(cellX);
                for (int cellZ = 0; cellZ < cellsZ; cellZ++) {
                    // cellY runs from the top down, so each Z column of cells starts at the top
                    // section; after that the section changes only when y crosses a section
                    // boundary.
                    int currentSectionIndex = chunk.getSectionsCount() - 1;
                    LevelChunkSection section = chunk.getSection(currentSectionIndex);
                    if (writer != null) {
                        writer.select(currentSectionIndex);
                    }

                    for (int cellY = cellCountY - 1; cellY >= 0; cellY--) {
                        // Cleared before selecting; a nonzero class afterwards
                        // marks a cell handled whole (1 = air).
                        ((Ga2NoiseChunk) noisechunk).ga2$setCellClass(0);
                        noisechunk.selectCellYZ(cellY, cellZ);
                        int cls = ((Ga2NoiseChunk) noisechunk).ga2$cellClass();
                        if (cls != 0) {
                        // Block y of the cell's bottom layer. For example, minCellY -8, cellY 3
                        // and cellHeight 8 give y0 = (-8 + 3) * 8 = -40.
                        int y0 = (minCellY + cellY) * cellHeight;
                        if (cls == 1) {
                            // An air cell writes nothing and touches no heightmap.
                            skyCells++;
                            ((Ga2NoiseChunk) noisechunk).ga2$advanceInterpolationCounter(blocksPerCell);
                            // The verification call reaches verifyCell only for every
                            // VERIFY_EVERY-th whole cell.
                            if (VERIFY_EVERY > 0) {
                                verifyCell(noisechunk, (Ga2NoiseChunk) noisechunk, rules, access, defaultBlock,
                                        AIR, minX + cellX * cellWidth, y0, minZ + cellZ * cellWidth,
                                        cellWidth, cellHeight);
                            }
                        } else if (veinRule == null
                                || (toggle != null && noVeins(toggle, y0, y0 + cellHeight - 1))) {
                            // Solid cell without veins: every block is the default block.
                            solidCells++;
                            ((Ga2NoiseChunk) noisechunk).ga2$advanceInterpolationCounter(blocksPerCell);
                            // In void terrain the cell is counted and the interpolation counter
                            // advanced, but nothing is written.
                            if (!voidTerrain) {
                            for (int yInCell = cellHeight - 1; yInCell >= 0; yInCell--) {
                                int y = y0 + yInCell;
                                // The low four bits give the in-section y, also for negative y: y
                                // = -40 gives 8, inside the section starting at -48.
                                int localY = y & 15;
                                int sectionIndex = chunk.getSectionIndex(y);
                                // The section and the writer's selected section must move
                                // together, or blocks would land in the previous section.
                                if (currentSectionIndex != sectionIndex) {
                                    currentSectionIndex = sectionIndex;
                                    section = chunk.getSection(sectionIndex);
                                    if (writer != null) {
                                        writer.select(sectionIndex);
                                    }
                                }
                                for (int dx = 0; dx < cellWidth; dx++) {
                                    int localX = (minX + cellX * cellWidth + dx) & 15;
                                    for (int dz = 0; dz < cellWidth; dz++) {
                                        int localZ = (minZ + cellZ * cellWidth + dz) & 15;
                                        if (writer != null) {
                                            // The packed section index is y << 8 | z << 4 | x. For
                                            // example, x 3, y 8, z 5 gives 2048 + 80 + 3 = 2131.
                                            writer.put((localY << 8) | (localZ << 4) | localX, defaultId);
                                        } else {
                                            section.setBlockState(localX, localY, localZ, defaultBlock, false);
                                        }
                                        // Without column tracking, each block updates both
                                        // heightmaps as it is placed.
                                        if (!columns) {
                                            oceanFloor.update(localX, y, localZ, defaultBlock);
                                            worldSurface.update(localX, y, localZ, defaultBlock);
                                        }
                                    }
                                }
                            }
                            if (columns) {
                                // Only the cell's top layer can raise a column's height.
                                int y1 = y0 + cellHeight - 1;
                                for (int dx = 0; dx < cellWidth; dx++) {
                                    for (int dz = 0; dz < cellWidth; dz++) {
                                        // + binds tighter than &, so this is the local x plus 16
                                        // times the local z, the same index the per-block paths
                                        // use.
                                        int index = (minX + cellX * cellWidth + dx & 15)
                                                + ((minZ + cellZ * cellWidth + dz & 15) * 16);
                                        // A column rises only if the default block counts as
                                        // opaque for that heightmap.
                                        if (defaultOceanOpaque && y1 > oceanTop[index]) {
                                            oceanTop[index] = y1;
                                        }
                                        if (defaultWorldOpaque && y1 > worldTop[index]) {
                                            worldTop[index] = y1;
                                        }
                                    }
                                }
                            }
                            }
                            // The whole-cell result, every block the default block, is checked
                            // against the regular computation.
                            if (VERIFY_EVERY > 0) {
                                verifyCell(noisechunk, (Ga2NoiseChunk) noisechunk, rules, access, defaultBlock,
                                        defaultBlock, minX + cellX * cellWidth, y0,
                                        minZ + cellZ * cellWidth, cellWidth, cellHeight);
                            }
                        } else {
                            // Solid cell that may hold veins: only the vein rule runs per block.
                            veinCells++;
                            // Under verification the current cell is filled as in the regular
                            // path, because the check below reads the regular interpolated state.
                            if (VERIFY_EVERY > 0) {
                                ((Ga2NoiseChunk) noisechunk).ga2$fillCurrentCell();
                            }
                            for (int yInCell = cellHeight - 1; yInCell >= 0; yInCell--) {
                                int y = y0 + yInCell;
                                int localY = y & 15;
                                int sectionIndex = chunk.getSectionIndex(y);
                                if (currentSectionIndex != sectionIndex) {
                                    currentSectionIndex = sectionIndex;
                                    section = chunk.getSection(sectionIndex);
                                    if (writer != null) {
                                        writer.select(sectionIndex);
                                    }
                                }
                                // The Y, X and Z updates nest in that order for every block; Z
                                // always uses ga2$stepZ.
                                if (steps) {
                                    // The fraction is the position within the cell: yInCell 6 of
                                    // cellHeight 8 gives 0.75.
                                    rules.ga2$stepY(y, (double) yInCell / cellHeight);
                                } else {
                                    noisechunk.updateForY(y, (double) yInCell / cellHeight);
                                }
                                for (int dx = 0; dx < cellWidth; dx++) {
                                    int x = minX + cellX * cellWidth + dx;
                                    int localX = x & 15;
                                    if (steps) {
                                        rules.ga2$stepX(x, (double) dx / cellWidth);
                                    } else {
                                        noisechunk.updateForX(x, (double) dx / cellWidth);
                                    }
                                    for (int dz = 0; dz < cellWidth; dz++) {
                                        int z = minZ + cellZ * cellWidth + dz;
                                        int localZ = z & 15;
                                        rules.ga2$stepZ(z, (double) dz / cellWidth);
                                        // Only the vein rule decides the block, since the cell is
                                        // known to be solid; a null result becomes the default
                                        // block below.
                                        BlockState blockstate = veinRule.calculate(noisechunk);
                                        // The extra filler from the plan post-processes the state
                                        // on every path that uses it.
                                        if (simpleFiller != null) {
                                            blockstate = FillSteps.run(simpleFiller, noisechunk, blockstate);
                                        }
                                        // Every VERIFY_EVERY-th evaluated block is compared with
                                        // the regular interpolated state.
                                        if (VERIFY_EVERY > 0 && VERIFY_SEEN.incrementAndGet() % VERIFY_EVERY == 0L) {
                                            verify(access.ga2$getInterpolatedState(), blockstate, x, y, z);
                                        }
                                        if (blockstate == null) {
                                            blockstate = defaultBlock;
                                        }
                                        // Air is never written, so those positions keep what the
                                        // section already held.
                                        if (blockstate != AIR && !voidTerrain) {
                                            if (writer != null) {
                                                writer.put((localY << 8) | (localZ << 4) | localX, writer.id(blockstate));
                                            } else {
                                                section.setBlockState(localX, localY, localZ, blockstate, false);
                                            }
                                            if (columns) {
                                                int index = localX + (localZ * 16);
                                                // The y comparison comes first, so the predicate is
                                                // called only for a block above the column's current
                                                // top.
                                                if (y > oceanTop[index] && oceanOpaque.test(blockstate)) {
                                                    oceanTop[index] = y;
                                                }
                                                if (y > worldTop[index] && worldOpaque.test(blockstate)) {
                                                    worldTop[index] = y;
                                                }
                                            } else {
                                                oceanFloor.update(localX, y, localZ, blockstate);
                                                worldSurface.update(localX, y, localZ, blockstate);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        } else
                        for (int yInCell = cellHeight - 1; yInCell >= 0; yInCell--) {
                            // Regular per-block path for unclassified cells, those left at class
                            // 0.
                            int y = (minCellY + cellY) * cellHeight + yInCell;
                            int localY = y & 15;
                            int sectionIndex = chunk.getSectionIndex(y);
                            if (currentSectionIndex != sectionIndex) {
                                currentSectionIndex = sectionIndex;
                                section = chunk.getSection(sectionIndex);
                                if (writer != null) {
                                    writer.select(sectionIndex);
                                }
                            }
                            // The fractions are the same for the Y, X and Z steps, as in the
                            // regular fill.
                            double yFraction = (double) yInCell / cellHeight;
                            if (steps) {
                                rules.ga2$stepY(y, yFraction);
                            } else {
                                noisechunk.updateForY(y, yFraction);
                            }
                            // The buffer stores the top layer first, so yInCell = cellHeight - 1
                            // maps to row 0.
                            int rowBase = (cellHeight - 1 - yInCell) * cellWidth;
                            for (int dx = 0; dx < cellWidth; dx++) {
                                int x = minX + cellX * cellWidth + dx;
                                int localX = x & 15;
                                double xFraction = (double) dx / cellWidth;
                                if (steps) {
                                    rules.ga2$stepX(x, xFraction);
                                } else {
                                    noisechunk.updateForX(x, xFraction);
                                }
                                // For example, with cellWidth 4, cellHeight 8, yInCell 5 and dx 2:
                                // rowBase is (8 - 1 - 5) * 4 = 8 and cellBase is (8 + 2) * 4 = 40,
                                // so dz 3 reads cellValues[43].
                                int cellBase = (rowBase + dx) * cellWidth;
                                for (int dz = 0; dz < cellWidth; dz++) {
                                    int z = minZ + cellZ * cellWidth + dz;
                                    int localZ = z & 15;
                                    double zFraction = (double) dz / cellWidth;
                                    rules.ga2$stepZ(z, zFraction);

                                    BlockState blockstate;
                                    if (inline) {
                                        // The aquifer reads the density straight from the cell buffer.
                                        blockstate = fastAquifer != null
                                                ? fastAquifer.ga2$substance(noisechunk, cellValues[cellBase + dz])
                                                : aquifer.computeSubstance(noisechunk, cellValues[cellBase + dz]);
                                        // A null substance from the aquifer is passed on to the
                                        // vein rule; if no vein rule exists, the default block is
                                        // used below.
                                        if (blockstate == null && veinRule != null) {
                                            blockstate = veinRule.calculate(noisechunk);
                                        }
                                        if (simpleFiller != null) {
                                            blockstate = FillSteps.run(simpleFiller, noisechunk, blockstate);
                                        }
                                        if (VERIFY_EVERY > 0 && VERIFY_SEEN.incrementAndGet() % VERIFY_EVERY == 0L) {
                                            verify(access.ga2$getInterpolatedState(), blockstate, x, y, z);
                                        }
                                    } else {
                                        // For the slow plan, the noise chunk's own interpolated
                                        // block-state rule decides every block.
                                        blockstate = access.ga2$getInterpolatedState();
                                    }
                                    if (blockstate == null) {
                                        blockstate = defaultBlock;
                                    }

                                    if (blockstate != AIR && !voidTerrain) {
                                        if (writer != null) {
                                            writer.put((localY << 8) | (localZ << 4) | localX, writer.id(blockstate));
                                        } else {
                                            section.setBlockState(localX, localY, localZ, blockstate, false);
                                        }
                                        if (columns) {
                                            int index = localX + (localZ * 16);
                                            if (y > oceanTop[index] && oceanOpaque.test(blockstate)) {
                                                oceanTop[index] = y;
                                            }
                                            if (y > worldTop[index] && worldOpaque.test(blockstate)) {
                                                worldTop[index] = y;
                                            }
                                        } else {
                                            oceanFloor.update(localX, y, localZ, blockstate);
                                            worldSurface.update(localX, y, localZ, blockstate);
                                        }
                                        // Fluid blocks are marked for postprocessing only when the
                                        // aquifer's scheduling flag is set. The fast aquifer tests
                                        // the fluid first, the regular one tests the flag first.
                                        if (fastAquifer != null
                                                ? !blockstate.getFluidState().isEmpty() && fastAquifer.ga2$scheduleFlag()
                                                : aquifer.shouldScheduleFluidUpdate() && !blockstate.getFluidState().isEmpty()) {
                                            // One mutable position is reused for every mark,
                                            // avoiding an allocation per fluid block.
                                            mutablePos.set(x, y, z);
                                            chunk.markPosForPostprocessing(mutablePos);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Called once after each X column of cells, pairing with advanceCellX at the top
                // of the loop.
                noisechunk.swapSlices();
            }
            // finish runs only after every cell has been written.
            if (writer != null) {
                writer.finish();
            }
        } finally {
            // Classification is ended here even on failure, so the binding does not stay in
            // classifying mode.
            if (skipper != null) {
                binding.stopClassifying();
            }
            if (writer != null) {
                writer.close();
            }
        }
        // Interpolation stops only after the writer has been finished or closed.
        noisechunk.stopInterpolation();
        // The per-column maxima become heights only now, once every block has been placed.
        if (columns) {
            setColumns(oceanFloor, oceanTop);
            setColumns(worldSurface, worldTop);
        }
        // The shared diagnostics get one add per counter for each fill.
        CELLS_SKY.add(skyCells);
        CELLS_SOLID.add(solidCells);
        CELLS_SOLID_VEINS.add(veinCells);
        return chunk;
    }

    /**
     * True when the cell lies outside every vein type's y range, or when
     * no corner of the vein toggle reaches the vein threshold.
     */
    private static boolean noVeins(NoiseInterpolatorAccessor toggle, int y0, int y1) {
        // The y ranges are checked first, which avoids reading any noise for cells outside every
        // vein type.
        boolean inRange = false;
        for (OreVeinifier.VeinType type : OreVeinifier.VeinType.values()) {
            // Inclusive overlap test: cell y0..y1 meets a type's minY..maxY when y1 >= minY and y0
            // <= maxY.
            if (y1 >= type.minY && y0 <= type.maxY) {
                inRange = true;
                break;
            }
        }
        if (!inRange) {
            return true;
        }
        // Trilinear interpolation never goes beyond the largest corner magnitude, so the maximum
        // absolute corner value bounds the whole cell. For example, corners of at most 0.35 in
        // magnitude give true.
        double m = Math.abs(toggle.ga2$noise000());
        m = Math.max(m, Math.abs(toggle.ga2$noise100()));
        m = Math.max(m, Math.abs(toggle.ga2$noise010()));
        m = Math.max(m, Math.abs(toggle.ga2$noise110()));
        m = Math.max(m, Math.abs(toggle.ga2$noise001()));
        m = Math.max(m, Math.abs(toggle.ga2$noise101()));
        m = Math.max(m, Math.abs(toggle.ga2$noise011()));
        m = Math.max(m, Math.abs(toggle.ga2$noise111()));
        return m < VEIN_THRESHOLD;
    }

    /**
     * Caps the detailed per-cell warnings, together with their debugLastCell text, at three across
     * all fills.
     */
    private static final AtomicInteger DIAG_CELLS = new AtomicInteger();

    /**
     * Recomputes a cell that was handled whole the regular way and compares
     * every block with the expected state.
     */
    private static void verifyCell(
            NoiseChunk noisechunk,
            Ga2NoiseChunk laNoise,
            Rules rules,
            NoiseChunkAccessor access,
            BlockState defaultBlock,
            BlockState expected,
            int x0,
            int y0,
            int z0,
            int cellWidth,
            int cellHeight
    ) {
        // Only every VERIFY_EVERY-th whole cell, counted across all fills, is rechecked. Callers
        // invoke this only when VERIFY_EVERY > 0, so the modulo never divides by zero.
        if (VERIFY_CELLS.incrementAndGet() % VERIFY_EVERY != 0L) {
            return;
        }
        // The binding's debug text is fetched only while fewer than three detailed warnings have
        // been logged.
        String diag = DIAG_CELLS.get() < 3 ? laNoise.ga2$binding().debugLastCell() : null;
        // Fills the cell the regular way so the interpolated states below come from full
        // evaluation.
        laNoise.ga2$fillCurrentCell();
        double[] values = ((CacheAllInCellAccessor) rules.ga2$finalDensityCache()).ga2$values();
        boolean logged = false;
        for (int yInCell = cellHeight - 1; yInCell >= 0; yInCell--) {
            int y = y0 + yInCell;
            // Uses updateForY and updateForX directly rather than the step hooks, so the check
            // follows the regular path.
            noisechunk.updateForY(y, (double) yInCell / cellHeight);
            for (int dx = 0; dx < cellWidth; dx++) {
                int x = x0 + dx;
                noisechunk.updateForX(x, (double) dx / cellWidth);
                for (int dz = 0; dz < cellWidth; dz++) {
                    int z = z0 + dz;
                    rules.ga2$stepZ(z, (double) dz / cellWidth);
                    BlockState vanilla = access.ga2$getInterpolatedState();
                    if (vanilla == null) {
                        vanilla = defaultBlock;
                    }
                    // At most one detailed warning per cell, and only for cells that fetched diag
                    // text.
                    if (vanilla != expected && diag != null && !logged && DIAG_CELLS.getAndIncrement() < 3) {
                        logged = true;
                        Ga2Log.get("Verify").warn(
                                "cell {},{},{} handled whole as {}, vanilla {}, density {}:{}",
                                x0, y0, z0, expected, vanilla,
                                values[((cellHeight - 1 - yInCell) * cellWidth + dx) * cellWidth + dz], diag);
                    }
                    // The recomputed state is passed as verify's expected value and the whole-cell
                    // state as its actual value.
                    verify(vanilla, expected, x, y, z);
                }
            }
        }
    }

    /**
     * The default of 0 turns off all verification and enables sky planning. A value N samples
     * every Nth evaluated block and every Nth whole cell.
     */
    private static final int VERIFY_EVERY = Integer.getInteger("generatoraccelerator2.verify.fill", 0);
    private static final AtomicLong VERIFY_SEEN = new AtomicLong();
    private static final AtomicLong VERIFY_CELLS = new AtomicLong();
    /**
     * VERIFIED counts every comparison, and DIFFERING counts only mismatches.
     */
    public static final AtomicLong VERIFIED = new AtomicLong();
    public static final AtomicLong DIFFERING = new AtomicLong();

    private static void verify(BlockState expected, BlockState actual, int x, int y, int z) {
        VERIFIED.incrementAndGet();
        // The first ten mismatches are logged, but DIFFERING keeps counting after that.
        if (expected != actual && DIFFERING.incrementAndGet() <= 10L) {
            Ga2Log.get("Verify").warn(
                    "fill mismatch at {},{},{}: expected {}, got {}",
                    x, y, z, expected, actual);
        }
    }

    private static boolean unset(Heightmap heightmap) {
        // A heightmap counts as untouched only when every packed word is zero; only then does fill
        // use column tracking.
        for (long word : heightmap.getRawData()) {
            if (word != 0L) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each stored height is one above the top opaque block. The index packs x into the low four
     * bits and z above them, so index 37 is x 5, z 2.
     */
    private static void setColumns(Heightmap heightmap, int[] top) {
        FillHeights.Ga2Heightmap access = (FillHeights.Ga2Heightmap) heightmap;
        for (int index = 0; index < 256; index++) {
            // Columns with no opaque block keep the heightmap's existing value.
            if (top[index] != Integer.MIN_VALUE) {
                access.ga2$setHeight(index & 15, index >> 4, top[index] + 1);
            }
        }
    }

    /** Duck view of the noise chunk's rules used by the fill. */
    public interface Rules {
        /**
         * Two entries, read by veinRule: the base filler, then the vein filler or null.
         */
        Object[] ga2$materialRules();

        /**
         * Must expose the per-cell values through CacheAllInCellAccessor for the fast fill to
         * apply.
         */
        DensityFunction ga2$finalDensityCache();

        /**
         * Compared with the material rules, entry by entry and by reference.
         */
        NoiseChunk.BlockStateFiller ga2$blockStateRule();

        /**
         * Per-block Z step, called after the Y and X updates for every block on each per-block
         * path.
         */
        void ga2$stepZ(int z, double innerZFactor);

        /**
         * Replaces updateForY when the noise.fillSteps hook is allowed.
         */
        void ga2$stepY(int y, double innerYFactor);

        /**
         * fill passes the world x here, not a local one.
         */
        void ga2$stepX(int localX, double innerXFactor);

        /** The vein toggle density; a noise interpolator when the cell skip can read its corners. */
        DensityFunction ga2$veinToggle();

        /** A faster replacement for the given vein filler, or the filler itself. */
        NoiseChunk.BlockStateFiller ga2$fastVeinRule(NoiseChunk.BlockStateFiller veinRule);

        /** Whether the given vein rule places no ore veins. */
        boolean ga2$placesNoVein(Object rule);
    }
}
