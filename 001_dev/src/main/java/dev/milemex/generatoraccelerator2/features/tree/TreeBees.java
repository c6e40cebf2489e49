package dev.milemex.generatoraccelerator2.features.tree;

import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.mixin.features.BeehiveDecoratorAccessor;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.treedecorators.BeehiveDecorator;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator;

/**
 * Fast path for trees whose decorators are all plain bee nests.
 * <p>
 * Leaves are kept as packed longs and only unpacked into block positions when
 * a decorator's probability roll passes. The bee nest placement is inlined:
 * <ol>
 *   <li>probability rolled per decorator;</li>
 *   <li>leaves unpacked from the long set on demand;</li>
 *   <li>{@code BeehiveDecorator.place} inlined, one {@code setBlock} per nest;</li>
 *   <li>2 or 3 bees stored in each placed nest.</li>
 * </ol>
 */
public final class TreeBees {

    private TreeBees() {}

    private static final FeatureTargets.Hook HOOK = FeatureTargets.hook("treeBees");
    public static final LongAdder TREES = new LongAdder();

    /** {@code -Dgeneratoraccelerator2.treeBees=false} disables this path. */
    public static boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.treeBees"));

    /** {@code true} if every decorator is a plain {@link BeehiveDecorator}. */
    public static boolean handles(List<TreeDecorator> decorators) {
        // Rejecting an empty list keeps place from running for trees that have no decorators at
        // all.
        if (!ENABLED || decorators.isEmpty() || !HOOK.allowed()) {
            return false;
        }
        for (TreeDecorator decorator : decorators) {
            // Exact class match, not instanceof: a subclass may override place, so only the plain
            // decorator may use the inlined copy.
            if (decorator.getClass() != BeehiveDecorator.class) {
                return false;
            }
        }
        return true;
    }

    /**
     * Places the nests for every decorator whose probability roll passes,
     * building the decorator context lazily.
     */
    public static void place(List<TreeDecorator> decorators, WorldGenLevel level,
            BiConsumer<BlockPos, BlockState> setter, RandomSource random,
            Set<BlockPos> logs, LongOpenHashSet leaves, Set<BlockPos> roots) {
        // Counted before the empty-logs check, so trees that place no nest are still counted.
        TREES.increment();
        TreeDecorator.Context context = null;
        // Nests are attached to logs; without logs nothing is drawn.
        if (logs.isEmpty()) {
            return;
        }
        for (TreeDecorator decorator : decorators) {
            // A decorator draws only when nextFloat is below its probability; the negated >= keeps
            // one float draw per decorator, made in list order even when the roll fails.
            if (!(random.nextFloat() >= ((BeehiveDecoratorAccessor) decorator).ga2$probability())) {
                // The context is built once and shared by all decorators of this tree, so later
                // passing rolls reuse the unpacked leaves.
                if (context == null) {
                    // Leaves are only unpacked once a roll passes.
                    context = new TreeDecorator.Context(level, setter, random, logs, unpack(leaves), roots);
                }
                afterDraw(context);
            }
        }
    }

    private static Set<BlockPos> unpack(LongOpenHashSet leaves) {
        // Sized at twice the leaf count, with a floor of 16, so adding every leaf should not force
        // a rehash; 40 leaves give a capacity of 80.
        Set<BlockPos> out = new HashSet<>(Math.max(16, leaves.size() * 2));
        LongIterator it = leaves.iterator();
        while (it.hasNext()) {
            out.add(BlockPos.of(it.nextLong()));
        }
        return out;
    }

    /** {@code BeehiveDecorator.place} after the probability roll. */
    private static void afterDraw(TreeDecorator.Context context) {
        RandomSource random = context.random();
        List<BlockPos> leaves = context.leaves();
        List<BlockPos> logs = context.logs();
        // With leaves, the nest row is one below the first listed leaf but at least one above the
        // first log; with no leaves it is one to three above the first log, capped at the last
        // log's height. The int draw happens only in the no-leaf branch.
        int y = !leaves.isEmpty()
                ? Math.max(leaves.get(0).getY() - 1, logs.get(0).getY() + 1)
                : Math.min(logs.get(0).getY() + 1 + random.nextInt(3), logs.get(logs.size() - 1).getY());
        Direction[] spawn = BeehiveDecoratorAccessor.ga2$spawnDirections();
        Direction facing = BeehiveDecoratorAccessor.ga2$worldgenFacing();
        // Each log at that row gives one candidate per spawn direction, so two logs and three
        // directions give six candidates, duplicates included.
        List<BlockPos> candidates = logs.stream()
                .filter(p -> p.getY() == y)
                .flatMap(p -> Stream.of(spawn).map(p::relative))
                .collect(Collectors.toList());
        if (candidates.isEmpty()) {
            return;
        }
        // Shuffled before the air test, so the random draws happen even when no candidate turns
        // out free.
        Util.shuffle(candidates, random);
        Optional<BlockPos> nest = candidates.stream()
                .filter(p -> context.isAir(p) && context.isAir(p.relative(facing)))
                .findFirst();
        if (nest.isPresent()) {
            context.setBlock(nest.get(),
                    Blocks.BEE_NEST.defaultBlockState().setValue(BeehiveBlock.FACING, facing));
            // Bees are added only if a beehive block entity is present at the nest position once
            // the block is set.
            context.level().getBlockEntity(nest.get(), BlockEntityType.BEEHIVE).ifPresent(hive -> {
                // 2 or 3 bees, each with a random ticks-in-hive value.
                int bees = 2 + random.nextInt(2);
                for (int i = 0; i < bees; i++) {
                    // Each bee takes its own draw from 0 to 598, so a nest with three bees uses
                    // one count draw and then three more.
                    hive.storeBee(BeehiveBlockEntity.Occupant.create(random.nextInt(599)));
                }
            });
        }
    }
}
