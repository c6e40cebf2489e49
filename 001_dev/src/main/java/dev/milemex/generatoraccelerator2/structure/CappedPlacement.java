package dev.milemex.generatoraccelerator2.structure;

import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.mixin.structure.CappedProcessorAccessor;
import dev.milemex.generatoraccelerator2.mixin.structure.ProcessorRuleAccessor;
import dev.milemex.generatoraccelerator2.mixin.structure.RuleProcessorAccessor;
import dev.milemex.generatoraccelerator2.platform.PlatformHooks;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.AlwaysTrueTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlackstoneReplaceProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockAgeProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockMatchTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockRotProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockStateMatchTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.CappedProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.JigsawReplacementProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.LavaSubmergedBlockProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.NopProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.ProcessorRule;
import net.minecraft.world.level.levelgen.structure.templatesystem.ProtectedBlockProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.RandomBlockMatchTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.RandomBlockStateMatchTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.RuleProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.RuleTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.TagMatchTest;

/**
 * Clipped placement of templates with a {@link CappedProcessor} among their processors.
 *
 * <p>The blocks are first run through the processors that may drop them, which only decide whether a
 * block stays. Each capped processor then draws its survivors in shuffled order and hands them to its
 * delegate until its limit is reached. Only drawn blocks and blocks inside the box are run through the
 * whole processor list; every other block is skipped.</p>
 *
 * <p>For a {@link RuleProcessor} delegate, the states a block can reach through the processors before
 * it are tracked, and blocks that none of the delegate's rules can match are never processed. A
 * template with a processor this does not know stands down to the generic placement.</p>
 */
final class CappedPlacement {
    private static final HookTargets.Hook HOOK = HookTargets.hook("structures.templateCapped");

    /** Processors that never drop a block and are allowed anywhere in the list. */
    private static final Set<Class<?>> KEEPS = Set.of(
            RuleProcessor.class,
            NopProcessor.class,
            LavaSubmergedBlockProcessor.class,
            BlackstoneReplaceProcessor.class,
            BlockAgeProcessor.class);
    /** Processors that may drop a block, run on every block up front, see {@link #survivors}. */
    private static final Set<Class<?>> DROPS = Set.of(
            BlockRotProcessor.class,
            ProtectedBlockProcessor.class);
    /**
     * Processors that drop by block state, so they are only run up front while no processor before
     * them can change the state, see {@link #clipped}.
     */
    private static final Set<Class<?>> DROPS_BY_STATE = Set.of(
            BlockIgnoreProcessor.class,
            JigsawReplacementProcessor.class);
    /** Processors that can output a state other than the one they were given. */
    private static final Set<Class<?>> CHANGES_STATE = Set.of(
            RuleProcessor.class,
            LavaSubmergedBlockProcessor.class,
            BlackstoneReplaceProcessor.class,
            BlockAgeProcessor.class,
            JigsawReplacementProcessor.class);
    // Rule tests decided from the state alone; any other test is assumed to match, see matches.
    private static final Set<Class<?>> STATE_TESTS = Set.of(
            AlwaysTrueTest.class,
            BlockMatchTest.class,
            BlockStateMatchTest.class,
            TagMatchTest.class,
            RandomBlockMatchTest.class,
            RandomBlockStateMatchTest.class);

    private final ServerLevelAccessor level;
    private final BlockPos offset;
    private final BlockPos pivot;
    private final StructurePlaceSettings settings;
    private final List<StructureTemplate.StructureBlockInfo> blocks;
    @Nullable
    private final StructureTemplate template;
    private final List<StructureProcessor> processors;
    // Parallel arrays over the survivors, filled up to count.
    /** The index in {@link #blocks} of every survivor, in template order. */
    private final int[] at;
    /** That block's placed position. */
    private final BlockPos[] pos;
    /** That block after every processor, or after a capped delegate changed it; null until processed. */
    @Nullable
    private final StructureTemplate.StructureBlockInfo[] values;
    private int count;
    private int processedCount;

    private CappedPlacement(ServerLevelAccessor level, BlockPos offset, BlockPos pivot,
                            StructurePlaceSettings settings,
                            List<StructureTemplate.StructureBlockInfo> blocks,
                            @Nullable StructureTemplate template) {
        this.level = level;
        this.offset = offset;
        this.pivot = pivot;
        this.settings = settings;
        this.blocks = blocks;
        this.template = template;
        processors = settings.getProcessors();
        at = new int[blocks.size()];
        pos = new BlockPos[blocks.size()];
        values = new StructureTemplate.StructureBlockInfo[blocks.size()];
    }

    /** The placed blocks inside {@code box}, or what {@link TemplatePlacement#standDown} returns when this template cannot be handled here. */
    @Nullable
    static List<StructureTemplate.StructureBlockInfo> clipped(ServerLevelAccessor level, BlockPos offset,
                                                             BlockPos pivot,
                                                             StructurePlaceSettings settings,
                                                             List<StructureTemplate.StructureBlockInfo> blocks,
                                                             @Nullable StructureTemplate template,
                                                             BoundingBox box) {
        if (!HOOK.allowed()) {
            return TemplatePlacement.standDown("CappedProcessor changed by another mod");
        }
        List<StructureProcessor> processors = settings.getProcessors();
        int[] drops = new int[processors.size()];
        int dropCount = 0;
        // The dropping processors run on the unprocessed state up front, so one that drops by state
        // must not come after a processor that changes the state.
        boolean changed = false;
        boolean jigsaw = false;
        // One pass decides which processors run up front (their indices go into drops, in list
        // order) and whether the template stands down; changed is updated after each check, so a
        // processor never counts against itself.
        for (int n = 0; n < processors.size(); n++) {
            Class<?> type = processors.get(n).getClass();
            if (DROPS_BY_STATE.contains(type)) {
                if (changed) {
                    return TemplatePlacement.standDown(
                            "CappedProcessor with " + type.getSimpleName() + " after a state change");
                }
                drops[dropCount++] = n;
                jigsaw |= type == JigsawReplacementProcessor.class;
            } else if (DROPS.contains(type)) {
                drops[dropCount++] = n;
            } else if (type != CappedProcessor.class && !KEEPS.contains(type)
                    && !unchanged(processors.get(n), level)) {
                return TemplatePlacement.standDown("CappedProcessor with " + type.getName());
            }
            changed |= CHANGES_STATE.contains(type);
        }
        CappedPlacement run = new CappedPlacement(level, offset, pivot, settings, blocks, template);
        run.survivors(drops, dropCount, jigsaw);
        List<StructureTemplate.StructureBlockInfo> placed =
                run.cap() ? run.inside(box) : null;
        if (placed == null) {
            return TemplatePlacement.standDown("CappedProcessor drop test missed");
        }
        TemplatePlacement.CLIPPED.increment();
        TemplatePlacement.CAPPED.increment();
        // Skipped counts survivors never processed plus blocks dropped up front; for example 1000
        // blocks with 120 processed add 880 skipped.
        TemplatePlacement.SKIPPED.add(blocks.size() - run.processedCount);
        TemplatePlacement.PROCESSED.add(run.processedCount);
        return placed;
    }

    /** Whether {@link TemplatePlacement#kind} knows the processor as one that never changes a block. */
    private static boolean unchanged(StructureProcessor processor, ServerLevelAccessor level) {
        TemplatePlacement.Kind kind =
                TemplatePlacement.kind(processor, level.registryAccess());
        return kind != null && kind.unchanged();
    }

    /**
     * Gathers the blocks that survive every dropping processor, in template order, with their placed
     * positions.
     */
    private void survivors(int[] drops, int dropCount, boolean jigsaw) {
        Mirror mirror = settings.getMirror();
        Rotation rotation = settings.getRotation();
        BlockPos rotationPivot = settings.getRotationPivot();
        int n = 0;
        for (int b = 0; b < blocks.size(); b++) {
            StructureTemplate.StructureBlockInfo info = blocks.get(b);
            BlockPos p = BlockPos.of(TemplatePlacement.place(info.pos(), mirror, rotation, rotationPivot, offset));
            if (dropCount > 0) {
                // The dropping processors get a stand-in at the placed position; only jigsaw blocks
                // carry a copy of their NBT, for JigsawReplacementProcessor.
                CompoundTag nbt = jigsaw && info.nbt() != null
                        && info.state().is(Blocks.JIGSAW)
                        ? info.nbt().copy() : null;
                StructureTemplate.StructureBlockInfo stand = new StructureTemplate.StructureBlockInfo(
                        p, info.state(), nbt);
                boolean kept = true;
                // Testing stops at the first processor that drops the block, just as the full
                // chain would stop on null.
                for (int d = 0; kept && d < dropCount; d++) {
                    kept = PlatformHooks.processTemplateBlock(processors.get(drops[d]), level,
                            offset, pivot, info, stand, settings, template) != null;
                }
                if (!kept) {
                    continue;
                }
            }
            at[n] = b;
            pos[n] = p;
            n++;
        }
        count = n;
    }

    /** Survivor {@code i} after every processor, or {@code null} when one of them dropped it. */
    @Nullable
    private StructureTemplate.StructureBlockInfo process(int i) {
        StructureTemplate.StructureBlockInfo info = blocks.get(at[i]);
        // The NBT is copied so that processors changing the tag do not alter the template's shared
        // block list.
        StructureTemplate.StructureBlockInfo current = new StructureTemplate.StructureBlockInfo(
                pos[i], info.state(), info.nbt() != null ? info.nbt().copy() : null);
        for (int n = 0, size = processors.size(); current != null && n < size; n++) {
            current = PlatformHooks.processTemplateBlock(processors.get(n), level, offset, pivot,
                    info, current, settings, template);
        }
        processedCount++;
        return current;
    }

    /**
     * Hands up to each capped processor's limit of survivors, drawn in shuffled order, to its
     * delegate. False when a processor dropped a drawn block.
     */
    private boolean cap() {
        // Once a block was replaced, the quick rule check on the unprocessed states no longer holds.
        boolean replacedAny = false;
        for (StructureProcessor processor : processors) {
            if (processor.getClass() != CappedProcessor.class) {
                continue;
            }
            CappedProcessorAccessor capped = (CappedProcessorAccessor) processor;
            IntProvider limit = capped.ga2$limit();
            // A limit of at most zero, or no survivors, leaves this capped processor with nothing
            // to do, so it is skipped.
            if (limit.maxInclusive() == 0 || count == 0) {
                continue;
            }
            StructureProcessor delegate = capped.ga2$delegate();
            // A rule delegate is skipped when no survivor can reach a state its rules match.
            List<ProcessorRule> rules = delegate.getClass() == RuleProcessor.class
                    ? ((RuleProcessorAccessor) delegate).ga2$rules() : null;
            // The memo is per capped processor because it depends on this delegate's rules.
            Map<BlockState, Boolean> mayChange = new IdentityHashMap<>();
            // The rule shortcut uses the unprocessed states, so it is only trusted until some
            // delegate has replaced a block.
            if (rules != null && !replacedAny && !anyMayChange(rules, mayChange)) {
                continue;
            }
            // Seeded from the level seed and the template's offset.
            RandomSource random = RandomSource.createThreadLocalInstance(level.getLevel().getSeed())
                    .forkPositional().at(offset);
            // The limit is clamped to the survivor count. For example, a sample of 10 with 4
            // survivors replaces at most 4.
            int maxToReplace = Math.min(limit.sample(random), count);
            if (maxToReplace < 1) {
                continue;
            }
            IntArrayList indices = Util.toShuffledList(IntStream.range(0, count), random);
            int replaced = 0;
            // Only changed blocks count toward the limit, so blocks that were drawn but left
            // unchanged do not use up the cap.
            for (int k = 0; k < count && replaced < maxToReplace; k++) {
                int i = indices.getInt(k);
                // An earlier capped processor may already have processed this block.
                StructureTemplate.StructureBlockInfo original = blocks.get(at[i]);
                StructureTemplate.StructureBlockInfo processed = values[i];
                if (processed == null) {
                    // Blocks the rules can never match are not processed.
                    if (rules != null && !mayChange(original.state(), rules, mayChange)) {
                        continue;
                    }
                    processed = process(i);
                    // A processor dropped a drawn block, so the template stands down.
                    if (processed == null) {
                        return false;
                    }
                    values[i] = processed;
                }
                StructureTemplate.StructureBlockInfo maybeAltered =
                        delegate.processBlock(level, offset, pivot, original, processed, settings);
                // A null from the delegate is not counted, and the processed value is kept.
                if (maybeAltered != null && !processed.equals(maybeAltered)) {
                    replaced++;
                    values[i] = maybeAltered;
                    replacedAny = true;
                }
            }
        }
        return true;
    }

    /** The processed survivors inside {@code box}, or {@code null} when a processor dropped one. */
    @Nullable
    private List<StructureTemplate.StructureBlockInfo> inside(BoundingBox box) {
        List<StructureTemplate.StructureBlockInfo> placed = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            StructureTemplate.StructureBlockInfo info = values[i];
            if (info == null) {
                // Unprocessed blocks are only processed when their placed position is inside.
                if (!box.isInside(pos[i])) {
                    continue;
                }
                info = process(i);
                if (info == null) {
                    return null;
                }
            } else if (!box.isInside(info.pos())) {
                continue;
            }
            placed.add(info);
        }
        return placed;
    }

    /** Whether any survivor could be turned into something else by {@code rules}. */
    private boolean anyMayChange(List<ProcessorRule> rules, Map<BlockState, Boolean> mayChange) {
        Set<BlockState> seen = new ReferenceOpenHashSet<>();
        for (int i = 0; i < count; i++) {
            BlockState state = blocks.get(at[i]).state();
            if (seen.add(state) && mayChange(state, rules, mayChange)) {
                return true;
            }
        }
        return false;
    }

    private boolean mayChange(BlockState original, List<ProcessorRule> rules,
                              Map<BlockState, Boolean> memo) {
        Boolean known = memo.get(original);
        if (known == null) {
            Set<BlockState> states = reach(original);
            known = states == null || anyMatches(rules, states);
            memo.put(original, known);
        }
        return known;
    }

    /**
     * Every state a block may be left in by its processors, or {@code null} when a processor may turn
     * it into a state not tracked here.
     */
    @Nullable
    private Set<BlockState> reach(BlockState original) {
        // containsKey is needed because null is a stored result meaning the states are unknown.
        if (reach.containsKey(original)) {
            return reach.get(original);
        }
        Set<BlockState> states = new ReferenceOpenHashSet<>();
        states.add(original);
        for (StructureProcessor processor : processors) {
            Class<?> type = processor.getClass();
            if (type == RuleProcessor.class) {
                List<BlockState> outputs = new ArrayList<>();
                for (ProcessorRule rule : ((RuleProcessorAccessor) processor).ga2$rules()) {
                    // Rules are matched against the states reached so far and their outputs are
                    // added after the loop, so one processor's rules do not feed each other.
                    if (matches(rule, states)) {
                        outputs.add(rule.getOutputState());
                    }
                }
                states.addAll(outputs);
            } else if (type == JigsawReplacementProcessor.class) {
                // Jigsaw replacement only makes the states unknown when a jigsaw state is
                // reachable; otherwise it leaves the state unchanged.
                if (states.stream().anyMatch(s -> s.is(Blocks.JIGSAW))) {
                    states = null;
                    break;
                }
            } else if (CHANGES_STATE.contains(type)) {
                states = null;
                break;
            }
        }
        reach.put(original, states);
        return states;
    }

    /** Memo of {@link #reach}; a {@code null} value means the states are unknown. */
    private final Map<BlockState, Set<BlockState>> reach = new IdentityHashMap<>();

    private static boolean anyMatches(List<ProcessorRule> rules, Set<BlockState> states) {
        for (ProcessorRule rule : rules) {
            if (matches(rule, states)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(ProcessorRule rule, Set<BlockState> states) {
        RuleTest input = ((ProcessorRuleAccessor) rule).ga2$inputPredicate();
        // An input test not decided by the state alone is treated as matching, which keeps the
        // shortcut conservative.
        if (!STATE_TESTS.contains(input.getClass())) {
            return true;
        }
        for (BlockState state : states) {
            // A random that always returns zero lets the random tests pass wherever they can.
            if (input.test(state, ZeroRandom.INSTANCE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns zero or false for every draw; forkPositional throws because state tests are not
     * expected to call it.
     */
    private static final class ZeroRandom implements RandomSource {
        static final ZeroRandom INSTANCE = new ZeroRandom();

        @Override
        public RandomSource fork() {
            return this;
        }

        @Override
        public PositionalRandomFactory forkPositional() {
            throw new UnsupportedOperationException("forkPositional");
        }

        @Override
        public void setSeed(long seed) {
        }

        @Override
        public int nextInt() {
            return 0;
        }

        @Override
        public int nextInt(int bound) {
            return 0;
        }

        @Override
        public long nextLong() {
            return 0;
        }

        @Override
        public boolean nextBoolean() {
            return false;
        }

        @Override
        public float nextFloat() {
            return 0;
        }

        @Override
        public double nextDouble() {
            return 0;
        }

        @Override
        public double nextGaussian() {
            return 0;
        }
    }
}
