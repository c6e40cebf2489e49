/*
 * Answers the barnacle growth feature's placement with its own search and reaches the feature and
 * its config record only through method handles resolved by name. place filters the call by exact
 * class and by the hook, then search tries growth at the origin and then one step along each
 * shuffled direction. Further rounds along a direction are walked only on calls the verify counter
 * samples, and their outcome is reported to that counter. Unsampled calls add the rounds they
 * skipped to ROUNDS_SKIPPED. If the classes cannot be reached, a flag makes every later call
 * return null.
 */
package dev.milemex.generatoraccelerator2.compat.supplementaries;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.chunkio.VerifyCounter;
import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.compat.Reflect;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.LongAdder;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.MultifaceSpreadeableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;

import org.slf4j.Logger;

/**
 * Own search for the barnacle face growth. Only the first round per direction is tried;
 * the remaining rounds are walked on sampled calls and checked through the verify counter.
 */
public final class Barnacles {

    private static final Logger LOGGER = Ga2Log.get("Compat");

    /**
     * Checked on every call; when it disallows, place returns null so the caller can run the
     * feature's own code.
     */
    private static final HookTargets.Hook HOOK = HookTargets.hook("supplementaries.barnacles");

    /**
     * Decides per call whether the later rounds are walked, and collects whether they changed the
     * result.
     */
    private static final VerifyCounter VERIFY = new VerifyCounter("barnacles");

    /** Calls answered by the own search. */
    public static final LongAdder PLACEMENTS = new LongAdder();

    /** Rounds skipped on unsampled calls. */
    public static final LongAdder ROUNDS_SKIPPED = new LongAdder();

    /**
     * Set when class resolution fails. After that, place returns null at once without touching
     * Handles again.
     */
    private static volatile boolean broken;

    private Barnacles() {
    }

    /**
     * Handles resolved by name, so a compile-time name never touches the feature or its
     * config record.
     */
    private static final class Handles {

        /**
         * These are resolved in the static initializer on the first use of Handles. A failure
         * surfaces there as ExceptionInInitializerError, and on any later access as
         * NoClassDefFoundError, which is why place catches both.
         */
        static final Class<?> FEATURE;
        static final MethodHandle PLACE_BLOCK;
        static final MethodHandle SEARCH_RANGE;
        static final MethodHandle SHUFFLED;
        static final MethodHandle SHUFFLED_EXCEPT;
        static final MethodHandle GROW;

        static {
            try {
                ClassLoader loader = Barnacles.class.getClassLoader();
                FEATURE = Class.forName("net.mehvahdjukaar.supplementaries.common.worldgen"
                        + ".BarnaclesMultifaceGrowthFeature", false, loader);
                Class<?> config = Class.forName("net.mehvahdjukaar.supplementaries.common"
                        + ".worldgen.BarnaclesMultifaceGrowthFeature$Config", false, loader);
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                // asType widens the receiver to Object. invokeExact needs the call site's static
                // types to match exactly, so callers pass config as Object and cast the result to
                // the handle's return type.
                PLACE_BLOCK = lookup.findVirtual(config, "placeBlock",
                        MethodType.methodType(MultifaceBlock.class))
                        .asType(MethodType.methodType(MultifaceBlock.class, Object.class));
                SEARCH_RANGE = lookup.findVirtual(config, "searchRange",
                        MethodType.methodType(int.class))
                        .asType(MethodType.methodType(int.class, Object.class));
                SHUFFLED = lookup.findVirtual(config, "getShuffledDirections",
                        MethodType.methodType(Collection.class, RandomSource.class))
                        .asType(MethodType.methodType(Collection.class, Object.class,
                                RandomSource.class));
                SHUFFLED_EXCEPT = lookup.findVirtual(config, "getShuffledDirectionsExcept",
                        MethodType.methodType(List.class, RandomSource.class, Direction.class))
                        .asType(MethodType.methodType(List.class, Object.class,
                                RandomSource.class, Direction.class));
                // The real config parameter type is widened to Object, like the receivers above.
                // This is also why callers cast the mutable position to BlockPos.
                GROW = lookup.findStatic(FEATURE, "placeGrowthIfPossible",
                        MethodType.methodType(boolean.class, WorldGenLevel.class,
                                BlockPos.class, BlockState.class, config, RandomSource.class,
                                Collection.class))
                        .asType(MethodType.methodType(boolean.class, WorldGenLevel.class,
                                BlockPos.class, BlockState.class, Object.class,
                                RandomSource.class, Collection.class));
            } catch (ReflectiveOperationException e) {
                throw new ExceptionInInitializerError(e);
            }
        }
    }

    /**
     * @return the placement result, or null when the call is not ours to answer or the
     *         classes are unreachable
     */
    @Nullable
    public static Boolean place(Object self, FeaturePlaceContext<?> ctx) {
        if (broken) {
            return null;
        }
        try {
            // The exact class comparison rejects subclasses of the feature. This line is also the
            // first touch of Handles, so initializer errors land in the catch below.
            if (self.getClass() != Handles.FEATURE || !HOOK.allowed()) {
                return null;
            }
            return search(ctx.level(), ctx.origin(), ctx.random(), ctx.config());
        } catch (ExceptionInInitializerError | NoClassDefFoundError e) {
            broken = true;
            LOGGER.warn("Barnacle growth unreachable -> own search", e);
            return null;
        } catch (Throwable t) {
            // Any other failure from the handles, including checked ones, is rethrown without
            // wrapping.
            throw Reflect.unchecked(t);
        }
    }

    /** The growth search, with only the first round per direction unless sampled. */
    private static boolean search(WorldGenLevel level, BlockPos origin, RandomSource random,
            Object config) throws Throwable {
        // Counted before any outcome, so a call that returns false is still counted.
        PLACEMENTS.increment();
        MultifaceBlock placeBlock = (MultifaceBlock) Handles.PLACE_BLOCK.invokeExact(config);

        BlockState state = level.getBlockState(origin);
        // If the origin already holds the placed block, the search spreads from a random face and
        // reports true whether or not the spread placed anything.
        if (state.is(placeBlock) && placeBlock instanceof MultifaceSpreadeableBlock spreading) {
            spreading.getSpreader().spreadFromRandomFaceTowardRandomDirection(
                    state, level, origin, random);
            return true;
        }
        // Any other block than air or water at the origin ends the search without placing.
        if (!isAirOrWater(state)) {
            return false;
        }

        Collection<Direction> directions = (Collection<Direction>) Handles.SHUFFLED
                .invokeExact(config, random);
        // First attempt: grow at the origin itself, with all shuffled directions as the allowed
        // faces.
        if ((boolean) Handles.GROW.invokeExact(level, origin,
                level.getBlockState(origin), config, random, directions)) {
            return true;
        }
        BlockPos.MutableBlockPos pos = origin.mutable();
        // Sampled once per call, so either every direction walks its later rounds or none does.
        boolean verify = VERIFY.sample();
        for (Direction direction : directions) {
            pos.set(origin);
            // This is fetched before the range check, so the random source is drawn from for every
            // direction, even one that is skipped.
            Collection<Direction> others = (List<Direction>) Handles.SHUFFLED_EXCEPT
                    .invokeExact(config, random, direction.getOpposite());
            int range = (int) Handles.SEARCH_RANGE.invokeExact(config);
            // A range of zero or less means the direction gets no round at all.
            if (range <= 0) {
                continue;
            }
            // Round one is the block one step from the origin along this direction.
            pos.setWithOffset(origin, direction);
            BlockState at = level.getBlockState(pos);
            // A neighbour that is neither air, water nor the placed block rules out this
            // direction.
            if (!isAirOrWater(at) && !at.is(placeBlock)) {
                continue;
            }
            if ((boolean) Handles.GROW.invokeExact(level, (BlockPos) pos, at, config, random,
                    others)) {
                return true;
            }
            if (verify) {
                if (rounds(level, origin, direction, pos, placeBlock, config, random,
                        others, range)) {
                    return true;
                }
            } else {
                // A range of 5 means round one was tried and rounds 2 to 5, that is 4, are counted
                // as skipped.
                ROUNDS_SKIPPED.add(range - 1);
            }
        }
        return false;
    }

    /**
     * The rounds after the first on a sampled call: the position must still hold air,
     * water or the placed block, or the walk stops there without placing.
     */
    private static boolean rounds(WorldGenLevel level, BlockPos origin, Direction direction,
            BlockPos.MutableBlockPos pos, MultifaceBlock placeBlock, Object config,
            RandomSource random, Collection<Direction> others, int range) throws Throwable {
        // Runs for i = 1 up to range - 1; with range 3 that is i = 1 and 2, and with range 1 the
        // loop does not run and a match is reported.
        for (int i = 1; i < range; i++) {
            pos.setWithOffset(origin, direction);
            BlockState at = level.getBlockState(pos);
            if (!isAirOrWater(at) && !at.is(placeBlock)) {
                // The walk stopped at a block that is not air, water or the placed block, so
                // skipping the rounds would not have given the same answer.
                VERIFY.result(false, pos.immutable(), "a round as the first",
                        "stopped at " + at);
                return false;
            }
            if ((boolean) Handles.GROW.invokeExact(level, (BlockPos) pos, at, config, random,
                    others)) {
                // Placing in a later round means the unsampled path would have returned false here
                // instead.
                VERIFY.result(false, pos.immutable(), "a round as the first",
                        "placed in round " + i);
                return true;
            }
        }
        // Every round ran without stopping or placing, so skipping them gives the same outcome.
        VERIFY.result(true, origin, null, null);
        return false;
    }

    /** Air or water, as the library's own test. */
    private static boolean isAirOrWater(BlockState state) {
        // Water is matched by block, so any water block state passes, not only the source state.
        return state.isAir() || state.is(Blocks.WATER);
    }
}
