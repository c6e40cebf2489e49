package dev.milemex.generatoraccelerator2.features.tree;

import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.features.region.TagEpoch;
import dev.milemex.generatoraccelerator2.platform.Names;
import dev.milemex.generatoraccelerator2.state.StateIndex;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.reflect.Method;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;

/**
 * Neighbour-shape updates for blocks next to placed tree blocks. Vanilla
 * leaves get their scheduled ticks directly, de-duplicated per position;
 * block types that declare their own updateShape have it run for real.
 */
final class LeafUpdates {
    private LeafUpdates() {}

    private static final FeatureTargets.Hook HOOK = FeatureTargets.hook("treeLeaves");

    static boolean allowed() {
        return HOOK.allowed();
    }

    /** Marks a state not yet in the distance table. */
    private static final int UNKNOWN = -2;

    private record Distances(int epoch, StateIndex.Table table) {}

    private static volatile Distances distances =
        new Distances(TagEpoch.current(), new StateIndex.Table(UNKNOWN));

    /**
     * Vanilla's optional leaf distance of {@code state}, or -1 when it has
     * none; memoised per state id and rebuilt when the tag epoch changes.
     */
    static int distance(BlockState state) {
        int id = StateIndex.id(state);
        // States without an id are computed every time and not memoised.
        if (id < 0) return of(LeavesBlock.getOptionalDistanceAt(state));
        Distances d = distances;
        // On an epoch change a fresh table replaces the old one; a racing thread may build its
        // own, which only costs recomputation.
        if (d.epoch != TagEpoch.current()) {
            d = distances = new Distances(TagEpoch.current(), new StateIndex.Table(UNKNOWN));
        }
        int v = d.table.get(id);
        if (v == UNKNOWN) {
            v = of(LeavesBlock.getOptionalDistanceAt(state));
            // UNKNOWN (-2) is never a real result, since of() gives -1 or a distance.
            d.table.put(id, v);
        }
        return v;
    }

    private static int of(OptionalInt d) {
        // -1 = no distance
        return d.isEmpty() ? -1 : d.getAsInt();
    }

    /** What a state does when a neighbour changes. */
    private static final int NONE = 0, LEAVES = 1, OTHER = 2;

    /**
     * Per block class: NONE when no class up to {@link BlockBehaviour}
     * declares updateShape, LEAVES when the first declaration found is
     * {@link LeavesBlock}'s, OTHER otherwise. The method is matched by
     * vanilla's signature and its mapped name.
     */
    private static final ClassValue<Integer> KIND = new ClassValue<>() {
        @Override
        protected Integer computeValue(Class<?> type) {
            try {
                for (Class<?> c = type; c != null && c != BlockBehaviour.class;
                        c = c.getSuperclass()) {
                    // The nearest declaration wins, so a subclass of LeavesBlock that overrides
                    // updateShape counts as OTHER.
                    if (declaresUpdateShape(c)) return c == LeavesBlock.class ? LEAVES : OTHER;
                }
                return NONE;
            } catch (LinkageError e) {
                // a class that cannot be inspected: run its update for real
                return OTHER;
            }
        }
    };

    private static boolean declaresUpdateShape(Class<?> c) {
        for (Method m : c.getDeclaredMethods()) {
            Class<?>[] p = m.getParameterTypes();
            // Matching by parameter list and mapped name, since the runtime method name may differ
            // from "updateShape".
            if (p.length == 8
                && p[0] == BlockState.class && p[1] == LevelReader.class
                && p[2] == ScheduledTickAccess.class && p[3] == BlockPos.class
                && p[4] == Direction.class && p[5] == BlockPos.class
                && p[6] == BlockState.class && p[7] == RandomSource.class
                && Names.mojangMethod(m.getName()).equals("updateShape")) {
                return true;
            }
        }
        return false;
    }

    /**
     * One batch of neighbour updates. Ticks for vanilla leaves are
     * scheduled once per position; a repeat only advances the level's
     * sub-tick counter.
     */
    static final class Edge {
        private final Long2ObjectOpenHashMap<Block> blockTicks =
            new Long2ObjectOpenHashMap<>();
        /** Waterlogged positions whose water tick is already scheduled. */
        private final LongOpenHashSet waterTicks = new LongOpenHashSet();

        private static final ThreadLocal<Edge> MINE = ThreadLocal.withInitial(Edge::new);

        static Edge start() {
            Edge e = MINE.get();
            // The per-thread edge is cleared at start, so de-duplication covers one batch only.
            e.blockTicks.clear();
            e.waterTicks.clear();
            return e;
        }

        BlockState update(BlockState state, Direction direction, BlockState neighbour,
                WorldGenLevel level, BlockPos pos, BlockPos neighbourPos) {
            int kind = KIND.get(state.getBlock().getClass());
            if (kind == NONE) return state;
            if (kind == OTHER) {
                // a block type with its own updateShape: run it
                return state.updateShape(level, level, pos, direction, neighbourPos,
                    neighbour, level.getRandom());
            }
            // waterlogged leaves: one water tick per position
            if (state.getValue(BlockStateProperties.WATERLOGGED)) {
                if (waterTicks.add(pos.asLong())) {
                    level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
                } else {
                    // A repeat still advances the sub-tick counter, keeping the count of later
                    // ticks as if scheduled.
                    level.nextSubTickCount();
                }
            }
            int d = LeafUpdates.distance(neighbour);
            // Example: a neighbour at distance 3 gives 4; a neighbour without one gives 8.
            int i = (d < 0 ? 7 : d) + 1; // neighbour distance + 1, 8 when it has none
            // no tick when both the new and the current distance are 1
            if (i == 1 && state.getValue(BlockStateProperties.DISTANCE) == 1) return state;
            // one scheduled leaf tick per position and block
            Block block = state.getBlock();
            // A new or different block at this position schedules its own tick; the same block
            // again does not.
            if (blockTicks.put(pos.asLong(), block) != block) {
                level.scheduleTick(pos, block, 1);
            } else {
                level.nextSubTickCount();
            }
            return state;
        }
    }
}
