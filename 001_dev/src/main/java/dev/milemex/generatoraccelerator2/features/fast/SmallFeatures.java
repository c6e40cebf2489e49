/*
 * Places several small world-generation features: disks, replace-blobs, springs, top-layer snow
 * and ice, seagrass, kelp, single blocks and multiface growth. Each public entry unpacks a
 * FeaturePlaceContext and works against a Ga2Region. Reads and heightmap lookups go through a
 * SectionCursor from SectionCursor.mine, and most writes go through RegionWriter.setBlock.
 * Survival checks, biome lookups, tick scheduling and some helper placements still go through the
 * WorldGenLevel. Package-private overloads of spring, simpleBlock and multiface take the unpacked
 * arguments directly. Shared state is a weak-keyed concurrent cache of compiled disk predicates
 * and a per-thread scratch object for multiface direction buffers.
 */
package dev.milemex.generatoraccelerator2.features.fast;

import com.google.common.collect.MapMaker;

import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.features.FeatureStats;
import dev.milemex.generatoraccelerator2.features.predicate.PredicatePrograms;
import dev.milemex.generatoraccelerator2.features.region.Ga2Region;
import dev.milemex.generatoraccelerator2.features.region.RegionWriter;
import dev.milemex.generatoraccelerator2.features.region.SectionCursor;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.KelpBlock;
import net.minecraft.world.level.block.MossyCarpetBlock;
import net.minecraft.world.level.block.SnowyBlock;
import net.minecraft.world.level.block.TallSeagrassBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;
import net.minecraft.world.level.levelgen.feature.DiskFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.KelpFeature;
import net.minecraft.world.level.levelgen.feature.MultifaceGrowthFeature;
import net.minecraft.world.level.levelgen.feature.ReplaceBlobsFeature;
import net.minecraft.world.level.levelgen.feature.SeagrassFeature;
import net.minecraft.world.level.levelgen.feature.SimpleBlockFeature;
import net.minecraft.world.level.levelgen.feature.SnowAndFreezeFeature;
import net.minecraft.world.level.levelgen.feature.SpringFeature;
import net.minecraft.world.level.levelgen.feature.configurations.DiskConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.MultifaceGrowthConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.ProbabilityFeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.ReplaceSphereConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.SimpleBlockConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.SpringConfiguration;

/**
 * Small-feature fast paths. Each method follows a vanilla feature's placement algorithm but reads
 * through a {@link SectionCursor} and writes through the {@link RegionWriter}.
 */
public final class SmallFeatures {

    /**
     * Static members only, so the class cannot be instantiated.
     */
    private SmallFeatures() {}

    // --- disk --------------------------------------------------------------

    public static boolean disk(FeaturePlaceContext<?> ctx, Ga2Region region) {
        // For every column inside a circle of sampled radius around the origin, scans a vertical
        // span top-down. Each cell that passes the target predicate and gets a non-null provider
        // state is rewritten. Returns true if any column received a block.
        DiskConfiguration config = (DiskConfiguration) ctx.config();
        BlockPos origin = ctx.origin();
        WorldGenLevel level = ctx.level();
        RandomSource random = ctx.random();
        SectionCursor reader = SectionCursor.mine(0, region);

        boolean placed = false;
        int oy = origin.getY();
        // The scan runs from maxY down to minY + 1, both ends inclusive. For example oy 64 and
        // halfHeight 2 give maxY 66 and minY 61, so five cells from 66 down to 62 are tested.
        int maxY = oy + config.halfHeight();
        int minY = oy - config.halfHeight() - 1;
        // The radius is sampled once per call. A column is kept when x*x + z*z <= radius*radius,
        // so with radius 2 the offset (2,1) gives 5 > 4 and is skipped, while (2,0) is kept.
        int radius = config.radius().sample(random);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Compiled predicate program for the target, cached per predicate instance.
        Object target = TARGETS.computeIfAbsent(config.target(), PredicatePrograms::programFor);
        for (int z = -radius; z <= radius; z++) {
            for (int x = -radius; x <= radius; x++) {
                if (x * x + z * z > radius * radius) {
                    continue;
                }
                cursor.set(origin.getX() + x, oy, origin.getZ() + z);
                // The post-processing mark only fires on the first placed state of each contiguous
                // run in the column (scanned top-down).
                boolean any = false;
                boolean runStarted = false;
                for (int dy = maxY; dy > minY; dy--) {
                    cursor.setY(dy);
                    if (PredicatePrograms.test(target, config.target(), level, cursor)) {
                        BlockState state = config.stateProvider().getOptionalState(level, random, cursor);
                        // A cell that matches the predicate but gets a null state from the
                        // provider neither starts nor ends a run. For the pattern place, place,
                        // miss, place, only the first and fourth cells are marked.
                        if (state != null) {
                            RegionWriter.setBlock(region, cursor, state, Block.UPDATE_CLIENTS);
                            if (!runStarted) {
                                Fast.markAboveForPostProcessing(reader, cursor);
                            }
                            any = true;
                            runStarted = true;
                        }
                    } else {
                        runStarted = false;
                    }
                }
                // Accumulates across columns, so a single placing column makes the whole call
                // succeed.
                placed |= any;
            }
        }
        FeatureStats.fast(DiskFeature.class);
        return placed;
    }

    // --- replace_blobs -----------------------------------------------------

    public static boolean replaceBlobs(FeaturePlaceContext<?> ctx, Ga2Region region) {
        // Walks down the origin column to the first block of the target type. From there it
        // replaces target blocks inside a diamond whose extent is capped separately on each axis
        // by three sampled radii. At most one blob is replaced per call.
        ReplaceSphereConfiguration config = (ReplaceSphereConfiguration) ctx.config();
        WorldGenLevel level = ctx.level();
        RandomSource random = ctx.random();
        Block target = config.targetState.getBlock();
        SectionCursor reader = SectionCursor.mine(9, region);

        BlockPos origin = ctx.origin();
        int ox = origin.getX();
        int oz = origin.getZ();
        // The start height is clamped into the build range. The loop stops while oy is still above
        // minBuild, so with a minimum Y of -64 the lowest height tested is -62.
        int minBuild = level.getMinY() + 1;
        int oy = Mth.clamp(origin.getY(), minBuild, level.getMaxY());
        for (; oy > minBuild; oy--) {
            if (reader.read(ox, oy, oz).is(target)) {
                // The three radii are drawn in X, Y, Z order from the feature's random source.
                // Reordering them changes the blob produced for the same seed.
                int radiusX = config.radius().sample(random);
                int radiusY = config.radius().sample(random);
                int radiusZ = config.radius().sample(random);
                int maxRadius = Math.max(radiusX, Math.max(radiusY, radiusZ));
                BlockState replace = config.replaceState;
                BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
                boolean replaced = false;
                // Walk the cells in shells of growing Manhattan distance from the found origin.
                for (int zone = 0; zone <= maxRadius; zone++) {
                    int boundedX = Math.min(radiusX, zone);
                    for (int x = -boundedX; x <= boundedX; x++) {
                        int boundedY = Math.min(radiusY, zone - Math.abs(x));
                        for (int y = -boundedY; y <= boundedY; y++) {
                            // z is chosen so that |x| + |y| + |z| equals zone, and each cell is
                            // written at +z and, when z is nonzero, at -z. Zone 1 therefore visits
                            // exactly the six face neighbours, and zone 0 visits only the found
                            // origin. Because boundedY never exceeds zone - |x|, z is never
                            // negative.
                            int z = zone - Math.abs(x) - Math.abs(y);
                            if (z <= radiusZ) {
                                replaced |= replaceBlob(reader, region, cursor, ox + x, oy + y, oz + z, target, replace);
                                if (z != 0) {
                                    replaced |= replaceBlob(reader, region, cursor, ox + x, oy + y, oz - z, target, replace);
                                }
                            }
                        }
                    }
                }
                // Returns right after the first matching height, so lower target blocks in the
                // column are ignored.
                FeatureStats.fast(ReplaceBlobsFeature.class);
                return replaced;
            }
        }
        // No target block was found anywhere in the scanned column.
        FeatureStats.fast(ReplaceBlobsFeature.class);
        return false;
    }

    /**
     * Overwrites a cell only when it currently holds the target block. Unlike the other writes in
     * this class it uses UPDATE_ALL.
     */
    private static boolean replaceBlob(SectionCursor reader, Ga2Region region, BlockPos.MutableBlockPos cursor,
            int x, int y, int z, Block target, BlockState replace) {
        if (!reader.read(x, y, z).is(target)) {
            return false;
        }
        cursor.set(x, y, z);
        RegionWriter.setBlock(region, cursor, replace, Block.UPDATE_ALL);
        return true;
    }

    // --- spring_feature ----------------------------------------------------

    // Predicate programs for disk targets; weak identity keys, so equal but distinct predicates never
    // share an entry.
    private static final ConcurrentMap<BlockPredicate, Object> TARGETS = new MapMaker().weakKeys().makeMap();

    /**
     * Unpacks the context and delegates to the overload below.
     */
    public static boolean spring(FeaturePlaceContext<?> ctx, Ga2Region region) {
        return spring((SpringConfiguration) ctx.config(), ctx.level(), ctx.origin(), region);
    }

    /**
     * Checks run in a fixed order and the first failure returns false. The block above must be
     * valid, the block below must be valid when requiresBlockBelow is set, and the cell itself
     * must be air or valid. Then the neighbour counts must match the configuration exactly.
     */
    static boolean spring(SpringConfiguration config, WorldGenLevel level, BlockPos pos, Ga2Region region) {
        SectionCursor reader = SectionCursor.mine(1, region);
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        // Recorded before any check, so rejected positions are counted as well.
        FeatureStats.fast(SpringFeature.class);
        if (!reader.read(x, y + 1, z).is(config.validBlocks)) {
            return false;
        }
        if (config.requiresBlockBelow && !reader.read(x, y - 1, z).is(config.validBlocks)) {
            return false;
        }
        BlockState state = reader.read(x, y, z);
        if (!state.isAir() && !state.is(config.validBlocks)) {
            return false;
        }
        // Rocks counts valid blocks among the four horizontal neighbours and the block below, so
        // it ranges from 0 to 5.
        int rocks = 0;
        if (reader.read(x - 1, y, z).is(config.validBlocks)) {
            rocks++;
        }
        if (reader.read(x + 1, y, z).is(config.validBlocks)) {
            rocks++;
        }
        if (reader.read(x, y, z - 1).is(config.validBlocks)) {
            rocks++;
        }
        if (reader.read(x, y, z + 1).is(config.validBlocks)) {
            rocks++;
        }
        if (reader.read(x, y - 1, z).is(config.validBlocks)) {
            rocks++;
        }
        // Holes counts air among the same five neighbours. With rockCount 4 and holeCount 1, three
        // stone sides, one air side and stone below give rocks 4 and holes 1, so the spring is
        // placed.
        int holes = 0;
        if (reader.read(x - 1, y, z).isAir()) {
            holes++;
        }
        if (reader.read(x + 1, y, z).isAir()) {
            holes++;
        }
        if (reader.read(x, y, z - 1).isAir()) {
            holes++;
        }
        if (reader.read(x, y, z + 1).isAir()) {
            holes++;
        }
        if (reader.read(x, y - 1, z).isAir()) {
            holes++;
        }
        if (rocks == config.rockCount && holes == config.holeCount) {
            // The fluid is written as its legacy block into the region, but its tick is scheduled
            // with delay 0 through the level.
            RegionWriter.setBlock(region, pos, config.state.createLegacyBlock(), Block.UPDATE_CLIENTS);
            level.scheduleTick(pos, config.state.getType(), 0);
            return true;
        }
        return false;
    }

    // --- freeze_top_layer --------------------------------------------------

    public static boolean snowAndFreeze(FeaturePlaceContext<?> ctx, Ga2Region region, Feature<?> feature) {
        // Covers the 16 by 16 columns from the origin to origin + 15. In each column it may freeze
        // the top block and lay snow on it. Always returns true.
        WorldGenLevel level = ctx.level();
        BlockPos origin = ctx.origin();
        SectionCursor reader = SectionCursor.mine(2, region);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos below = new BlockPos.MutableBlockPos();

        // When no snow override is installed and every biome of the tile is always too warm to
        // freeze or snow, the whole scan would place nothing, so skip it.
        boolean warmSkip = FeatureWraps.snow == null;
        int minBuild = level.getMinY();
        // maxY is one above the level's top Y, and the warm-biome tests use it as the highest
        // height to consider.
        int maxY = level.getMaxY() + 1;
        if (warmSkip && WarmBiomes.everyBiome(region, origin.getX(), origin.getZ(), minBuild, maxY, level.getSeaLevel())) {
            FeatureStats.fast(SnowAndFreezeFeature.class);
            // True is returned even though nothing was placed, matching the full scan, which also
            // always returns true.
            return true;
        }

        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                int x = origin.getX() + i;
                int z = origin.getZ() + j;
                // The MOTION_BLOCKING height is the first cell above the highest motion-blocking
                // block. Snow therefore goes at cursor, while freezing tests the block below it.
                int y = reader.height(Heightmap.Types.MOTION_BLOCKING, x, z);
                cursor.set(x, y, z);
                below.set(cursor).move(Direction.DOWN, 1);
                // The biome is taken from the level at the surface cell, not from the region's
                // zoom data used by the tile-wide skip.
                Biome biome = level.getBiome(cursor).value();
                // Per-column skip for biomes that can never freeze or snow.
                if (warmSkip && WarmBiomes.alwaysWarm(biome, maxY, level.getSeaLevel())) {
                    continue;
                }
                if (biome.shouldFreeze(level, below, false)) {
                    // Ice placement is routed through FeatureWraps rather than written directly,
                    // so any override installed there decides the write.
                    FeatureWraps.setIce(feature, level, region, below);
                }
                if (FeatureWraps.shouldSnow(feature, biome, level, cursor)) {
                    RegionWriter.setBlock(region, cursor, Blocks.SNOW.defaultBlockState(), Block.UPDATE_CLIENTS);
                    // The block under the new snow is read back, and if it has a SNOWY property,
                    // such as grass, it is set to snowy.
                    BlockState state = reader.read(below);
                    if (state.hasProperty(SnowyBlock.SNOWY)) {
                        RegionWriter.setBlock(region, below,
                                state.setValue(SnowyBlock.SNOWY, Boolean.TRUE), Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
        FeatureStats.fast(SnowAndFreezeFeature.class);
        return true;
    }

    // --- seagrass ----------------------------------------------------------

    public static boolean seagrass(FeaturePlaceContext<?> ctx, Ga2Region region) {
        // Places one seagrass or tall seagrass at a random offset on the ocean floor.
        RandomSource random = ctx.random();
        WorldGenLevel level = ctx.level();
        BlockPos origin = ctx.origin();
        ProbabilityFeatureConfiguration config = (ProbabilityFeatureConfiguration) ctx.config();
        SectionCursor reader = SectionCursor.mine(3, region);
        // Recorded before the early returns, so failed attempts are counted too.
        FeatureStats.fast(SeagrassFeature.class);

        // Each offset is a difference of two draws in 0..7, giving -7..7 with values near zero
        // most likely. For example, draws of 7 then 0 give +7.
        int dx = random.nextInt(8) - random.nextInt(8);
        int dz = random.nextInt(8) - random.nextInt(8);
        int y = reader.height(Heightmap.Types.OCEAN_FLOOR, origin.getX() + dx, origin.getZ() + dz);
        BlockPos pos = new BlockPos(origin.getX() + dx, y, origin.getZ() + dz);
        if (!reader.read(pos).is(Blocks.WATER)) {
            return false;
        }
        // A draw below the configured probability selects tall seagrass.
        boolean tall = random.nextDouble() < config.probability;
        BlockState state = tall ? Blocks.TALL_SEAGRASS.defaultBlockState() : Blocks.SEAGRASS.defaultBlockState();
        if (!state.canSurvive(level, pos)) {
            return false;
        }
        // Tall seagrass needs water in the cell above. If that cell is not water nothing is
        // written, yet the method still returns true.
        if (tall) {
            BlockState upper = state.setValue(TallSeagrassBlock.HALF, DoubleBlockHalf.UPPER);
            BlockPos above = pos.above();
            if (reader.read(above).is(Blocks.WATER)) {
                RegionWriter.setBlock(region, pos, state, Block.UPDATE_CLIENTS);
                RegionWriter.setBlock(region, above, upper, Block.UPDATE_CLIENTS);
            }
        } else {
            RegionWriter.setBlock(region, pos, state, Block.UPDATE_CLIENTS);
        }
        return true;
    }

    // --- kelp --------------------------------------------------------------

    public static boolean kelp(FeaturePlaceContext<?> ctx, Ga2Region region) {
        // Grows a column of kelp plant blocks upward from the ocean floor at the origin and tops
        // it with a kelp head whose age is 20 to 23.
        int placed = 0;
        WorldGenLevel level = ctx.level();
        BlockPos origin = ctx.origin();
        RandomSource random = ctx.random();
        SectionCursor reader = SectionCursor.mine(4, region);
        FeatureStats.fast(KelpFeature.class);

        // The OCEAN_FLOOR height is the first cell above the floor, which must hold water for
        // anything to grow.
        int y = reader.height(Heightmap.Types.OCEAN_FLOOR, origin.getX(), origin.getZ());
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(origin.getX(), y, origin.getZ());
        if (!reader.read(cursor).is(Blocks.WATER)) {
            return false;
        }
        BlockState kelp = Blocks.KELP.defaultBlockState();
        BlockState plant = Blocks.KELP_PLANT.defaultBlockState();
        // height is 1 to 10. The loop runs steps 0 through height, so up to height + 1 blocks are
        // placed; for example height 3 places three plants and a head.
        int height = 1 + random.nextInt(10);
        for (int step = 0; step <= height; step++) {
            // A step succeeds only when the cell and the cell above are water and a plant could
            // survive there.
            if (reader.read(cursor).is(Blocks.WATER) && reader.read(cursor.getX(), cursor.getY() + 1, cursor.getZ()).is(Blocks.WATER)
                    && plant.canSurvive(level, cursor)) {
                if (step == height) {
                    RegionWriter.setBlock(region, cursor, kelp.setValue(KelpBlock.AGE, random.nextInt(4) + 20), Block.UPDATE_CLIENTS);
                    placed++;
                } else {
                    RegionWriter.setBlock(region, cursor, plant, Block.UPDATE_CLIENTS);
                }
            } else if (step > 0) {
                BlockPos below = cursor.below();
                if (kelp.canSurvive(level, below) && !reader.read(below.getX(), below.getY() - 1, below.getZ()).is(Blocks.KELP)) {
                    RegionWriter.setBlock(region, below, kelp.setValue(KelpBlock.AGE, random.nextInt(4) + 20), Block.UPDATE_CLIENTS);
                    placed++;
                }
                break;
            }
            cursor.move(Direction.UP);
        }
        // placed counts only heads, so the result is false when plants were written but no head
        // could be set.
        return placed > 0;
    }

    // --- simple_block ------------------------------------------------------

    public static boolean simpleBlock(Feature<?> feature, FeaturePlaceContext<?> ctx, Ga2Region region) {
        // Unpacks the context and delegates to the overload below with the same context.
        return simpleBlock(feature, ctx, (SimpleBlockConfiguration) ctx.config(), ctx.level(),
                ctx.random(), ctx.origin(), region);
    }

    /**
     * A null ctx, possible from callers in this package, skips the FeatureWraps decision entirely.
     */
    static boolean simpleBlock(Feature<?> feature, @Nullable FeaturePlaceContext<?> ctx, SimpleBlockConfiguration config,
            WorldGenLevel level, RandomSource random, BlockPos pos, Ga2Region region) {
        FeatureStats.fast(SimpleBlockFeature.class);
        // The provider may yield no state, in which case nothing is placed.
        BlockState state = config.toPlace().getOptionalState(level, random, pos);
        if (state == null) {
            return false;
        }
        // Survival is computed before the wrap is consulted. A non-null wrap answer is returned
        // even when the state could not survive.
        boolean survives = state.canSurvive(level, pos);
        // A non-null answer from the feature wrap decides the result on its own.
        if (ctx != null) {
            Boolean decided = FeatureWraps.simpleBlockAfterSurvive(feature, ctx, state, pos, level);
            if (decided != null) {
                return decided;
            }
        }
        if (!survives) {
            return false;
        }
        // Double plants also need the cell above to be empty in the level and are placed through
        // the level as two halves rather than through the region writer.
        if (state.getBlock() instanceof DoublePlantBlock) {
            if (!level.isEmptyBlock(pos.above())) {
                return false;
            }
            DoublePlantBlock.placeAt(level, state, pos, Block.UPDATE_CLIENTS);
        } else if (state.getBlock() instanceof MossyCarpetBlock) {
            // Mossy carpet placement uses the level's random source, so the feature's random is
            // not advanced here, and the provided state is not used.
            MossyCarpetBlock.placeAt(level, pos, level.getRandom(), Block.UPDATE_CLIENTS);
        } else {
            RegionWriter.setBlock(region, pos, state, Block.UPDATE_CLIENTS);
        }
        if (config.scheduleTick()) {
            // The tick is scheduled, with delay 1, for whatever block the level holds at pos after
            // placement, which may differ from the provided state.
            level.scheduleTick(pos, level.getBlockState(pos).getBlock(), 1);
        }
        return true;
    }

    // --- multiface_growth --------------------------------------------------

    public static boolean multiface(FeaturePlaceContext<?> ctx, Ga2Region region) {
        // Unpacks the context and delegates to the overload below.
        return multiface((MultifaceGrowthConfiguration) ctx.config(), ctx.level(), ctx.random(), ctx.origin(), region);
    }

    /**
     * First tries to attach growth at the origin, which must be air or water. Otherwise it tries
     * each adjacent cell, in shuffled order, that is air, water or already the growth block. The
     * first successful placement returns true.
     */
    static boolean multiface(MultifaceGrowthConfiguration config, WorldGenLevel level, RandomSource random,
            BlockPos origin, Ga2Region region) {
        SectionCursor reader = SectionCursor.mine(5, region);
        FeatureStats.fast(MultifaceGrowthFeature.class);
        if (!isAirOrWater(reader.read(origin))) {
            return false;
        }
        // The origin's shuffle and the per-direction neighbour shuffles use separate buffers, since
        // the outer loop keeps iterating the first while the second is refilled.
        MultifaceScratch s = MULTIFACE_SCRATCH.get();
        Direction[] directions = s.directions;
        // n is the number of valid directions written into the scratch array, so only the first n
        // entries are meaningful.
        int n = shuffledDirections(config, random, null, directions);
        if (placeGrowthIfPossible(reader, level, origin, reader.read(origin), config, random, directions, n, s.neighbour)) {
            return true;
        }
        BlockPos.MutableBlockPos pos = s.pos.set(origin);
        for (int d = 0; d < n; d++) {
            Direction direction = directions[d];
            pos.set(origin);
            // The neighbour shuffle is drawn even when searchRange is 0, so the random source
            // advances the same way in both cases.
            int m = shuffledDirections(config, random, direction.getOpposite(), s.others);
            // Any positive searchRange tries only the immediately adjacent cell in each direction.
            if (config.searchRange > 0) {
                pos.setWithOffset(origin, direction);
                BlockState state = reader.read(pos);
                if ((isAirOrWater(state) || state.is(config.placeBlock))
                        && placeGrowthIfPossible(reader, level, pos, state, config, random, s.others, m, s.neighbour)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Per-thread scratch buffers for multiface(), so the direction shuffles need no list allocation.
    private static final class MultifaceScratch {
        /**
         * Both arrays have room for all six directions, the most a shuffle can write if
         * validDirections holds no duplicates.
         */
        final Direction[] directions = new Direction[6];
        final Direction[] others = new Direction[6];
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        final BlockPos.MutableBlockPos neighbour = new BlockPos.MutableBlockPos();
    }

    /**
     * Each thread gets its own scratch, so concurrent callers never share the buffers.
     */
    private static final ThreadLocal<MultifaceScratch> MULTIFACE_SCRATCH =
            ThreadLocal.withInitial(MultifaceScratch::new);

    /**
     * When this hook is not allowed, shuffledDirections falls back to the configuration's own
     * shuffle methods.
     */
    private static final FeatureTargets.Hook MULTIFACE_DIRECTIONS = FeatureTargets.hook("multifaceDirections");

    private static int shuffledDirections(MultifaceGrowthConfiguration config, RandomSource random,
            @Nullable Direction except, Direction[] out) {
        // Fills out with the valid directions other than except, in random order, and returns how
        // many were written.
        int n = 0;
        if (!MULTIFACE_DIRECTIONS.allowed()) {
            for (Direction d : except == null ? config.getShuffledDirections(random) : config.getShuffledDirectionsExcept(random, except)) {
                out[n++] = d;
            }
            return n;
        }
        // Copies validDirections, skipping except, then applies a Fisher-Yates shuffle from the
        // end. For example, valid N, S, E with except S leaves N, E, and the single draw
        // nextInt(2) decides whether they swap.
        ObjectArrayList<Direction> valid = config.validDirections;
        int size = valid.size();
        for (int i = 0; i < size; i++) {
            Direction d = valid.get(i);
            if (d != except) {
                out[n++] = d;
            }
        }
        for (int j = n; j > 1; j--) {
            int k = random.nextInt(j);
            Direction t = out[j - 1];
            out[j - 1] = out[k];
            out[k] = t;
        }
        return n;
    }

    private static boolean placeGrowthIfPossible(SectionCursor reader, WorldGenLevel level, BlockPos pos, BlockState state,
            MultifaceGrowthConfiguration config, RandomSource random, Direction[] directions, int n, BlockPos.MutableBlockPos neighbour) {
        // Only the first shuffled direction whose neighbour can carry the growth is tried. If the
        // block refuses placement the method returns false without trying later directions.
        for (int d = 0; d < n; d++) {
            Direction direction = directions[d];
            BlockState neighbourState = reader.read(neighbour.setWithOffset(pos, direction));
            if (neighbourState.is(config.canBePlacedOn)) {
                BlockState placement = config.placeBlock.getStateForPlacement(state, level, pos, direction);
                if (placement == null) {
                    return false;
                }
                // Written with UPDATE_ALL. The region is taken from the cursor so the write goes
                // to the same region the reads came from.
                RegionWriter.setBlock(reader.region(), pos, placement, Block.UPDATE_ALL);
                // Mark the placed block for post-processing on its chunk.
                reader.chunk(pos.getX() >> 4, pos.getZ() >> 4).markPosForPostprocessing(pos);
                // Spreading from the new face runs through the level's spreader, not the region
                // writer.
                if (random.nextFloat() < config.chanceOfSpreading) {
                    config.placeBlock.getSpreader().spreadFromFaceTowardRandomDirection(placement, level, pos, direction, random, true);
                }
                return true;
            }
        }
        return false;
    }

    private static boolean isAirOrWater(BlockState state) {
        return state.isAir() || state.is(Blocks.WATER);
    }
}
