/*
 * Places a geode by writing straight into a region through a section cursor. It samples
 * distribution points around the origin and gives up before any write if too many land on air or
 * invalid blocks. It then walks the box between the min and max offsets, summing per-point inverse
 * distances plus noise to pick crack air, filling, inner, middle or outer layer, and remembers
 * some inner positions where clusters are grown last. Noise is memoized per world seed in a shared
 * map with a volatile last-used entry, while each thread keeps its own scratch buffers. The geode
 * tail hook runs only after a completed placement.
 */
package dev.milemex.generatoraccelerator2.features.fast;

import dev.milemex.generatoraccelerator2.dfc.ir.NoiseSpec;
import dev.milemex.generatoraccelerator2.features.FeatureStats;
import dev.milemex.generatoraccelerator2.features.region.Ga2Region;
import dev.milemex.generatoraccelerator2.features.region.SectionCursor;

import it.unimi.dsi.fastutil.doubles.DoubleList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BuddingAmethystBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.GeodeBlockSettings;
import net.minecraft.world.level.levelgen.GeodeCrackSettings;
import net.minecraft.world.level.levelgen.GeodeLayerSettings;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.GeodeFeature;
import net.minecraft.world.level.levelgen.feature.configurations.GeodeConfiguration;
import net.minecraft.world.level.levelgen.synth.NormalNoise;
import net.minecraft.world.level.material.FluidState;

/**
 * Geode placer: in-region placement over the point offset box. Positions whose point-distance sum
 * cannot reach the outer layer even with the largest possible noise contribution are skipped
 * before any noise is sampled; the noise itself is read from a per-slice slab.
 */
public final class GeodeFast {

    private GeodeFast() {}

    /**
     * Cached once; its order fixes the order in which crack neighbours get fluid ticks and in
     * which cluster placement tries the six faces.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    /** Seed-keyed geode noise together with its precomputed {@link NoiseSpec}. */
    private record Last(long seed, NormalNoise noise, NoiseSpec spec) {}

    /**
     * Keyed by world seed; entries live until forgetSeeds clears them.
     */
    private static final Map<Long, Last> NOISE = new ConcurrentHashMap<>();
    /**
     * Fast path that skips the map lookup when consecutive calls share a seed.
     */
    private static volatile Last last;

    /** Drops all memoized per-seed noise. */
    public static void forgetSeeds() {
        // Both must be cleared, otherwise the last entry could still serve a forgotten seed.
        NOISE.clear();
        last = null;
    }

    /**
     * Returns the last entry when its seed matches; otherwise it takes or builds the map entry, a
     * NormalNoise with first octave -4 and one amplitude of 1.0 seeded from the world seed plus
     * its NoiseSpec, and makes it the new last entry.
     */
    private static Last noise(final long seed) {
        Last l = last;
        if (l != null && l.seed == seed) return l;
        l = NOISE.computeIfAbsent(seed, s -> {
            final NormalNoise noise = NormalNoise.create(
                    new WorldgenRandom(new LegacyRandomSource(s)), -4, new double[] {1.0});
            return new Last(s, noise, NoiseSpec.of(noise));
        });
        last = l;
        return l;
    }

    /** Reusable per-thread scratch buffers. */
    private static final class Scratch {
        /**
         * One instance per thread, so the buffers are reused across placements without sharing
         * between threads.
         */
        private static final ThreadLocal<Scratch> MINE = ThreadLocal.withInitial(Scratch::new);
        double[] slab = new double[0];
        double[] inv = new double[0];
        NoiseSpec spec;
        NoiseSpec.Column column;

        /**
         * Buffers only ever grow, so they can be longer than requested and callers must index only
         * the first slabSize or points entries; the column is rebuilt only when the spec object
         * changes, which keeps it bound to the current noise.
         */
        static Scratch of(final NoiseSpec spec, final int slabSize, final int points) {
            final Scratch s = MINE.get();
            if (s.slab.length < slabSize) s.slab = new double[slabSize];
            if (s.inv.length < points) s.inv = new double[points];
            if (s.spec != spec) {
                s.spec = spec;
                s.column = spec.newColumn();
            }
            return s;
        }
    }

    /** True when every noise amplitude is >= 0 (NaN amplitudes fail). */
    private static boolean nonNegativeAmplitudes(final NormalNoise noise) {
        final DoubleList amps = noise.parameters().amplitudes();
        for (int i = 0, n = amps.size(); i < n; i++) {
            // Written as a negated >= so that a NaN amplitude also fails the test.
            if (!(amps.getDouble(i) >= 0.0)) return false;
        }
        return true;
    }

    /**
     * @return {@code false} when too many sampled points hit invalid blocks; nothing is written then.
     */
    public static boolean place(
        final Feature<?> feature,
        final FeaturePlaceContext<?> ctx,
        final Ga2Region region) {
        final GeodeConfiguration config = (GeodeConfiguration) ctx.config();

        final RandomSource random = ctx.random();
        final BlockPos origin = ctx.origin();
        final WorldGenLevel level = ctx.level();
        final SectionCursor cursor = SectionCursor.mine(7, region);
        FeatureStats.fast(GeodeFeature.class);

        final int minOffset = config.minGenOffset;
        final int maxOffset = config.maxGenOffset;

        // The point count sizes the point arrays and the scratch buffer, scales the wall term and
        // sets the crack reach.
        final int points = config.distributionPoints.sample(random);
        final Last lastNoise = noise(level.getSeed());
        final NormalNoise normalNoise = lastNoise.noise;

        // For example 4 points with an outer wall distance max of 6 give about 0.667, which is
        // added to each layer constant below and so lowers those thresholds.
        final double wallScale = (double) points / config.outerWallDistance.maxInclusive();
        final GeodeLayerSettings layers = config.geodeLayerSettings;
        final GeodeBlockSettings blocks = config.geodeBlockSettings;
        final GeodeCrackSettings cracks = config.geodeCrackSettings;
        // Layer and crack thresholds.
        final double fillingThreshold = 1.0 / Math.sqrt(layers.filling);
        // A larger sum means closer to the points, so threshold 1/sqrt(k) falls as k grows; for k
        // = 2.2 the inner threshold is about 0.674.
        final double innerThreshold = 1.0 / Math.sqrt(layers.innerLayer + wallScale);
        final double middleThreshold = 1.0 / Math.sqrt(layers.middleLayer + wallScale);
        final double outerThreshold = 1.0 / Math.sqrt(layers.outerLayer + wallScale);
        // The nextDouble here and the nextFloat on the next line are drawn in this order, which
        // fixes which random values the point sampling below receives.
        final double crackThreshold = 1.0 / Math.sqrt(cracks.baseCrackSize + random.nextDouble() / 2.0 + (points > 3 ? wallScale : 0.0));
        final boolean crack = random.nextFloat() < cracks.generateCrackChance;

        int invalid = 0;
        final BlockPos[] pointPos = new BlockPos[points];
        final int[] pointOffset = new int[points];
        for (int i = 0; i < points; i++) {
            final int dx = config.outerWallDistance.sample(random);
            final int dy = config.outerWallDistance.sample(random);
            final int dz = config.outerWallDistance.sample(random);
            final BlockPos p = origin.offset(dx, dy, dz);
            final BlockState state = cursor.read(p);
            if (state.isAir() || state.is(blocks.invalidBlocks)) {
                invalid++;
                // Aborts as soon as the count passes the threshold, before anything is written;
                // invalid points below the limit are still used as geode points.
                if (invalid > config.invalidBlocksThreshold) return false;
            }
            pointPos[i] = p;
            pointOffset[i] = config.pointOffset.sample(random);
        }

        // Stays empty without a crack, so the crack sum loop does nothing and crackSum stays 0.
        BlockPos[] crackPos = new BlockPos[0];
        if (crack) {
            final int side = random.nextInt(4);
            // For example 4 points give a reach of 9; the chosen side puts three crack points at
            // heights 7, 5 and 1 above one corner of the footprint.
            final int reach = points * 2 + 1;
            final BlockPos[] sidePositions;
            switch (side) {
                case 0 -> sidePositions = new BlockPos[] {origin.offset(reach, 7, 0), origin.offset(reach, 5, 0), origin.offset(reach, 1, 0)};
                case 1 -> sidePositions = new BlockPos[] {origin.offset(0, 7, reach), origin.offset(0, 5, reach), origin.offset(0, 1, reach)};
                case 2 -> sidePositions = new BlockPos[] {origin.offset(reach, 7, reach), origin.offset(reach, 5, reach), origin.offset(reach, 1, reach)};
                default -> sidePositions = new BlockPos[] {origin.offset(0, 7, 0), origin.offset(0, 5, 0), origin.offset(0, 1, 0)};
            }
            crackPos = sidePositions;
        }

        final List<BlockPos> placements = new ArrayList<>();
        // Every write below goes through safeSetBlock with this predicate, so states it rejects
        // are left as they are.
        final Predicate<BlockState> predicate = Feature.isReplaceable(blocks.cannotReplace);
        final double crackOffset = cracks.crackPointOffset;

        // Upper bound on the total noise contribution over all points; infinite (no early skip)
        // unless every amplitude is non-negative.
        final boolean nonNegative = nonNegativeAmplitudes(normalNoise);
        // Each point adds its own copy of the noise term, so the total noise is points times one
        // sample, bounded here via maxValue with a small relative margin; an infinite bound
        // disables the early skip.
        final double noiseBound = nonNegative ? points * Math.abs(config.noiseMultiplier) * normalNoise.maxValue() * 1.000001 : Double.POSITIVE_INFINITY;

        final int ax = origin.getX() + minOffset;
        final int bx = origin.getX() + maxOffset;
        final int ay = origin.getY() + minOffset;
        final int by = origin.getY() + maxOffset;
        final int az = origin.getZ() + minOffset;
        final int bz = origin.getZ() + maxOffset;
        // Sorting the bounds keeps the loops ascending even when the offsets are negative or
        // swapped.
        final int x0 = Math.min(ax, bx);
        final int x1 = Math.max(ax, bx);
        final int y0 = Math.min(ay, by);
        final int y1 = Math.max(ay, by);
        final int z0 = Math.min(az, bz);
        final int z1 = Math.max(az, bz);
        final int nx = x1 - x0 + 1;

        // Per-thread buffers: one noise slab per z slice, filled column by column.
        final Scratch scratch = Scratch.of(lastNoise.spec, nx * (y1 - y0 + 1), points);
        final double[] slab = scratch.slab;
        final double[] inv = scratch.inv;
        final NoiseSpec.Column column = scratch.column;
        for (int z = z0; z <= z1; z++) {
            final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            // Reset per z slice; a slice where every position is skipped samples no noise at all.
            boolean slabMade = false;
            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) {
                    pos.set(x, y, z);
                    double base = 0;
                    for (int i = 0; i < points; i++) {
                        final double v = Mth.invSqrt(pos.distSqr(pointPos[i]) + pointOffset[i]);
                        inv[i] = v;
                        base += v;
                    }
                    // Skip positions that cannot reach the outer layer even with the maximal noise.
                    if (base + noiseBound + 1e-9 * (Math.abs(base) + noiseBound + 1.0) < outerThreshold) continue;
                    if (!slabMade) {
                        // Fill this z slice's noise slab lazily, one column per x.
                        for (int cx = x0; cx <= x1; cx++) {
                            // The column is prepared once per (x, z) and then read for every y in
                            // range.
                            column.prepare(cx, z);
                            for (int cy = y0; cy <= y1; cy++) slab[(cy - y0) * nx + (cx - x0)] = column.value(cy);
                        }
                        slabMade = true;
                    }
                    // Each point adds its own copy of the noise term.
                    final double noiseValue = slab[(y - y0) * nx + (x - x0)] * config.noiseMultiplier;
                    double sum = 0, crackSum = 0;
                    for (int i = 0; i < points; i++) sum += inv[i] + noiseValue;
                    for (final BlockPos c : crackPos) crackSum += Mth.invSqrt(pos.distSqr(c) + crackOffset) + noiseValue;
                    // Positions below the outer threshold get no write.
                    if (sum < outerThreshold) continue;
                    // The crack carves air only outside the filling zone, then schedules an
                    // immediate tick for each neighbouring fluid so it can flow into the opening.
                    if (crack && crackSum >= crackThreshold && sum < fillingThreshold) {
                        Fast.safeSetBlock(cursor, pos, Blocks.AIR.defaultBlockState(), predicate);
                        for (final Direction direction : DIRECTIONS) {
                            final BlockPos neighbour = pos.relative(direction);
                            final FluidState fluid = cursor.readFluid(neighbour);
                            if (!fluid.isEmpty()) level.scheduleTick(neighbour, fluid.getType(), 0);
                        }
                    } else if (sum >= fillingThreshold) {
                        Fast.safeSetBlock(cursor, pos, blocks.fillingProvider.getState(level, random, pos), predicate);
                    } else if (sum >= innerThreshold) {
                        // This random draw only happens for inner-layer positions, so the random
                        // sequence depends on how many positions reach this branch.
                        final boolean alternate = random.nextFloat() < config.useAlternateLayer0Chance;
                        if (alternate) {
                            Fast.safeSetBlock(cursor, pos, blocks.alternateInnerLayerProvider.getState(level, random, pos), predicate);
                        } else {
                            Fast.safeSetBlock(cursor, pos, blocks.innerLayerProvider.getState(level, random, pos), predicate);
                        }
                        // A position is kept when the alternate layer is not required or was used,
                        // and the placement chance roll succeeds.
                        if ((!config.placementsRequireLayer0Alternate || alternate)
                            && random.nextFloat() < config.usePotentialPlacementsChance) {
                            placements.add(pos.immutable());
                        }
                    } else if (sum >= middleThreshold) {
                        Fast.safeSetBlock(cursor, pos, blocks.middleLayerProvider.getState(level, random, pos), predicate);
                    } else if (sum >= outerThreshold) {
                        Fast.safeSetBlock(cursor, pos, blocks.outerLayerProvider.getState(level, random, pos), predicate);
                    }
                }
            }
        }

        // Each potential placement tries the directions in order and places a cluster on the
        // first neighbour where one can grow.
        final List<BlockState> inner = blocks.innerPlacements;
        for (final BlockPos pos : placements) {
            BlockState state = Util.getRandom(inner, random);
            for (final Direction direction : DIRECTIONS) {
                // FACING is set to the direction being tried, so the cluster points away from the
                // block it grows on.
                if (state.hasProperty(BlockStateProperties.FACING)) {
                    state = state.setValue(BlockStateProperties.FACING, direction);
                }
                final BlockPos neighbour = pos.relative(direction);
                final BlockState neighbourState = cursor.read(neighbour);
                // WATERLOGGED follows whether the neighbour holds a source fluid.
                if (state.hasProperty(BlockStateProperties.WATERLOGGED)) {
                    state = state.setValue(
                        BlockStateProperties.WATERLOGGED,
                        neighbourState.getFluidState().isSource());
                }
                // Stops at the first face where a cluster can grow; if no face qualifies, nothing
                // is placed for this position.
                if (BuddingAmethystBlock.canClusterGrowAtState(neighbourState)) {
                    Fast.safeSetBlock(cursor, neighbour, state, predicate);
                    break;
                }
            }
        }
        // Reached only on success, after the clusters are written.
        FeatureWraps.geodeDone(feature, ctx);
        // True means the invalid-point check passed, even if the predicate blocked every write.
        return true;
    }
}
