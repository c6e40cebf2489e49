/*
 * Turns block predicate trees into node programs and runs them in place of each predicate's own
 * test. A caller gets a handle from programFor, keeps it, and passes it with the predicate to test
 * on every check. The handle is NONE, a Lazy that interprets until COMPILE_AFTER calls, or a
 * Program. Compiler walks the tree by mapped class name: it flattens nested all/any combiners,
 * turns state-testing predicates into Leaf nodes and keeps unknown ones as Opaque. Leaves at the
 * same offset share a Memo slot that is filled during one run, and a Program may also carry a
 * class generated by PredicateCodegen.
 */
package dev.milemex.generatoraccelerator2.features.predicate;

import dev.milemex.generatoraccelerator2.chunkio.VerifyCounter;
import dev.milemex.generatoraccelerator2.compat.FeatureTargets;
import dev.milemex.generatoraccelerator2.features.FeaturesConfig;
import dev.milemex.generatoraccelerator2.features.region.Ga2Region;
import dev.milemex.generatoraccelerator2.features.region.RegionReads;
import dev.milemex.generatoraccelerator2.platform.Names;

import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Vec3i;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;
import net.minecraft.world.level.levelgen.blockpredicates.HasSturdyFacePredicate;
import net.minecraft.world.level.levelgen.blockpredicates.StateTestingPredicate;
import net.minecraft.world.level.material.Fluid;

/**
 * Compiles {@code BlockPredicate} trees into flat programs.
 *
 * <p>
 * Leaves that read the same offset share a memo slot, so that block is read once per test.
 * Predicates the compiler does not know are kept as opaque nodes that call the original
 * implementation.
 */
public final class PredicatePrograms {

    private PredicatePrograms() {
    }

    /**
     * Read once at class load. Any value other than the exact string "false", including an unset
     * property, leaves it on. It is public and not final, so it can change at run time, and
     * enabled() reads it on every programFor call.
     */
    public static boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.predicatePrograms"));

    /**
     * Sampled in test: when it picks a call, the compiled answer is compared with the predicate's
     * own answer, and the predicate's own answer is the one returned.
     */
    public static final VerifyCounter VERIFY = new VerifyCounter("predicates");
    /**
     * Counts programs built by compile; a root that becomes an Opaque is counted in OPAQUE_ROOTS
     * instead.
     */
    public static final LongAdder COMPILED = new LongAdder();
    public static final LongAdder OPAQUE_ROOTS = new LongAdder();

    /**
     * Marker for predicates that are not compiled.
     */
    private static final Object NONE = new Object();

    /**
     * Prefix of mapped class names in the block predicate package. The switches strip it to get
     * the simple class name, so ...blockpredicates.MatchingBlocksPredicate becomes
     * MatchingBlocksPredicate.
     */
    private static final String PKG = "net.minecraft.world.level.levelgen.blockpredicates.";


    /**
     * Accessors that the compiler and readsOnly cast predicates to, to read the offset, block set,
     * fluid set, tag, children and negated child. Each cast is made only after the mapped class
     * name has matched the expected predicate.
     */
    public interface StateTesting {
        Vec3i ga2$offset();
    }

    public interface MatchingBlocks {
        HolderSet<Block> ga2$blocks();
    }

    public interface MatchingFluids {
        HolderSet<Fluid> ga2$fluids();
    }

    public interface MatchingTag {
        TagKey<Block> ga2$tag();
    }

    public interface Combining {
        List<BlockPredicate> ga2$predicates();
    }

    public interface Negating {
        BlockPredicate ga2$predicate();
    }

    public interface FilterProgram {
        boolean ga2$test(WorldGenLevel level, BlockPos origin);

        boolean ga2$readsOnly();
    }

    /**
     * True only for the shared instance returned by BlockPredicate.alwaysTrue(), compared by
     * identity, and only when that instance's class passes own.
     */
    public static boolean alwaysTrue(BlockPredicate p) {
        return p == BlockPredicate.alwaysTrue() && own(p.getClass());
    }

    /**
     * Reports whether the tree only reads the world, recursing through not, all-of and any-of. An
     * unknown or disallowed class answers false, so one such child makes a whole all-of or any-of
     * false. The five state-testing leaves count as read-only only when own allows
     * StateTestingPredicate itself.
     */
    public static boolean readsOnly(BlockPredicate p) {
        Class<?> cls = p.getClass();
        if (!own(cls)) {
            return false;
        }
        var name = Names.mojangBinaryClass(cls.getName()).substring(PKG.length());
        return switch (name) {
            case "TrueBlockPredicate", "InsideWorldBoundsPredicate", "HasSturdyFacePredicate" -> true;
            case "NotPredicate" -> readsOnly(((Negating)p).ga2$predicate());
            case "AllOfPredicate", "AnyOfPredicate" -> {
                for (var child : ((Combining)p).ga2$predicates()) {
                    if (!readsOnly(child)) {
                        yield false;
                    }
                }
                yield true;
            }
            case "MatchingBlocksPredicate",
                 "MatchingBlockTagPredicate",
                 "MatchingFluidsPredicate",
                 "SolidPredicate",
                 "ReplaceablePredicate" -> own(StateTestingPredicate.class);
            default -> false;
        };
    }

    /**
     * The runtime gate: the system property plus the feature settings.
     */
    public static boolean enabled() {
        return ENABLED && FeaturesConfig.enabled() && FeaturesConfig.predicatePrograms();
    }

    /**
     * Returns the handle callers keep and pass to test. It is NONE when disabled, a fresh Lazy
     * when COMPILE_AFTER is positive, and otherwise the result of compile, which is itself NONE
     * for an opaque root. The gate is checked only here, so a handle made while enabled keeps
     * working after the gate is turned off.
     */
    public static Object programFor(BlockPredicate predicate) {
        if (!enabled()) {
            return NONE;
        }
        return COMPILE_AFTER <= 0 ? compile(predicate) : new Lazy();
    }

    /**
     * Number of interpreted tests before a lazy program is compiled; 0 or less compiles
     * right away.
     */
    public static int COMPILE_AFTER =
        Integer.getInteger("generatoraccelerator2.predicatePrograms.after", 1024);

    /**
     * Feature-target key with the same value as the literal Compiler.blocks checks before folding
     * a direct holder set into plain block checks.
     */
    public static final String STATE_IS = "blockPredicate.stateIs";

    /**
     * True once a real Program exists. A Lazy holding NONE after a rejected compile answers false,
     * and so does NONE itself.
     */
    public static boolean made(Object program) {
        return program instanceof Program
            || (program instanceof Lazy lazy && lazy.program != null);
    }

    /**
     * calls is a plain int. program is volatile so that a value stored under the lock is visible
     * to threads that read it without locking. program stays null until compile runs, then holds
     * either a Program or NONE.
     */
    static final class Lazy {
        int calls;
        volatile Object program;
    }

    /**
     * Dispatches on the handle type. A Lazy counts calls and interprets until the count reaches
     * COMPILE_AFTER: with the default 1024, calls 1 to 1023 run predicate.test and call 1024
     * compiles. The stored result is then run through this method again, so a NONE result falls
     * through to the final predicate.test on that call and on every later one.
     */
    public static boolean test(
        Object program, BlockPredicate predicate, WorldGenLevel level, BlockPos pos
    ) {
        if (program instanceof Program compiled) {
            boolean answer = compiled.run(level, pos);
            if (VERIFY.sample()) {
                boolean vanilla = predicate.test(level, pos);
                VERIFY.result(vanilla == answer, pos, vanilla, answer);
                // A sampled call returns the predicate's own answer even when the compiled one
                // differs; the mismatch is reported to VERIFY.
                return vanilla;
            }
            return answer;
        }
        if (program instanceof Lazy lazy) {
            var made = lazy.program;
            if (made == null && ++lazy.calls < COMPILE_AFTER) {
                return predicate.test(level, pos);
            }
            if (made == null) {
                synchronized (lazy) {
                    // Re-read under the lock so that two threads that both saw null compile only
                    // once.
                    made = lazy.program;
                    if (made == null) {
                        made = compile(predicate);
                        lazy.program = made;
                    }
                }
            }
            return test(made, predicate, level, pos);
        }
        return predicate.test(level, pos);
    }

    /**
     * A class is handled only if its mapped name lies in the block predicate package and
     * FeatureTargets allows its key. A subclass declared in another package fails the first check
     * and is treated as unknown.
     */
    private static boolean own(Class<?> cls) {
        return Names.mojangBinaryClass(cls.getName()).startsWith(PKG)
            && FeatureTargets.allowed(predicateKey(cls.getName()));
    }

    /**
     * Builds the FeatureTargets key from the mapped simple class name. A name that maps to
     * ...blockpredicates.SolidPredicate gives blockPredicate.SolidPredicate.
     */
    public static String predicateKey(String className) {
        var name = Names.mojangClass(className.replace('.', '/')).replace('/', '.');
        return "blockPredicate." + name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * Builds the node tree and the slot assignment with a fresh Compiler. Only a root that is
     * itself opaque is rejected; a tree with some opaque children still compiles, and those
     * children call their predicates.
     */
    static Object compile(BlockPredicate root) {
        var c = new Compiler();
        var node = c.node(root);
        if (node instanceof Opaque) {
            OPAQUE_ROOTS.increment();
            return NONE;
        }
        COMPILED.increment();
        return new Program(node, c.assignSlots());
    }

    private static final class Compiler {
        /**
         * Leaves grouped by their offset packed with BlockPos.asLong; assignSlots reads these
         * groups after the whole tree has been built.
         */
        private final Map<Long, List<Leaf>> byOffset = new HashMap<>();

        /**
         * Maps one predicate to a node by its mapped simple class name. A disallowed class becomes
         * Opaque before the switch. A state-testing class whose name leaf does not list also
         * becomes Opaque.
         */
        Node node(BlockPredicate p) {
            var cls = p.getClass();
            var name = Names.mojangBinaryClass(cls.getName());
            if (!own(cls)) {
                return new Opaque(p);
            }
            switch (name.substring(PKG.length())) {
                case "AllOfPredicate", "AnyOfPredicate" -> {
                    boolean all = name.endsWith("AllOfPredicate");
                    var kids = new ArrayList<Node>();
                    flatten(p, cls, kids);
                    var array = kids.toArray(new Node[0]);
                    return all ? new All(array) : new Any(array);
                }

                case "NotPredicate" -> {
                    return new Not(node(((Negating)p).ga2$predicate()));
                }
                case "TrueBlockPredicate" -> {
                    return True.INSTANCE;
                }

                default -> {
                    // Sturdy is checked before the state-testing branch and is not a Leaf, so it
                    // never takes a memo slot or the region fast path.
                    if (p instanceof HasSturdyFacePredicate h) {
                        return new Sturdy(
                            h.offset.getX(), h.offset.getY(), h.offset.getZ(), h.direction
                        );
                    }
                    if (p instanceof StateTestingPredicate && own(StateTestingPredicate.class)) {
                        var offset = ((StateTesting)p).ga2$offset();
                        var leaf =
                            leaf(
                                p,
                                name.substring(PKG.length()),
                                offset
                            );
                        if (leaf != null) {
                            long key =
                                BlockPos.asLong(offset.getX(), offset.getY(), offset.getZ());
                            // Every leaf is recorded under its offset. Two leaves reading (0,-1,0)
                            // land in one list and later share a slot.
                            byOffset.computeIfAbsent(key, k -> new ArrayList<>()).add(leaf);
                            return leaf;
                        }
                    }
                    return new Opaque(p);
                }
            }
        }

        /**
         * Example: allOf(a, allOf(b, c)) becomes All[a, b, c], which keeps both the order and the
         * answer. An anyOf inside an allOf is a different class, so it stays its own node.
         */
        private void flatten(BlockPredicate p, Class<?> kind, List<Node> out) {
            for (var child : ((Combining)p).ga2$predicates()) {
                // Nested combiners of the same class are merged into this one.
                if (child.getClass() == kind && own(kind)) {
                    flatten(child, kind, out);
                } else {
                    out.add(node(child));
                }
            }
        }

        /**
         * Builds the leaf for one state-testing predicate from its simple name. A name not listed
         * returns null, and node then keeps the predicate as Opaque.
         */
        private @Nullable Leaf leaf(
            BlockPredicate p,
            String simpleName,
            Vec3i offset
        ) {
            int dx = offset.getX(), dy = offset.getY(), dz = offset.getZ();
            return switch (simpleName) {
                case "MatchingBlocksPredicate" -> {
                    yield blocks(((MatchingBlocks)p).ga2$blocks(), dx, dy, dz);
                }
                case "MatchingBlockTagPredicate" -> {
                    yield new InTag(dx, dy, dz, ((MatchingTag)p).ga2$tag());
                }
                case "MatchingFluidsPredicate" -> {
                    yield new InFluids(dx, dy, dz, ((MatchingFluids)p).ga2$fluids());
                }
                case "SolidPredicate" -> {
                    yield new Solid(dx, dy, dz);
                }
                case "ReplaceablePredicate" -> {
                    yield new Replaceable(dx, dy, dz);
                }
                default -> null;
            };
        }

        /**
         * Picks the leaf for a block holder set. A direct set, when stateIs is allowed, is reduced
         * to its distinct bound built-in block holders. A RuntimeException while iterating falls
         * back to InSet, which tests membership in the holder set.
         */
        private Leaf blocks(HolderSet<Block> set, int dx, int dy, int dz) {
            // Only a direct set is folded into plain block checks; anything else keeps the
            // holder set test.
            if (set.getClass() != HolderSet.Direct.class
                || !FeatureTargets.allowed("blockPredicate.stateIs")) {
                return new InSet(dx, dy, dz, set);
            }
            var blocks = new ArrayList<Block>();
            try {
                for (var h : set) {
                    if (h instanceof Holder.Reference<Block> ref) {
                        // Bound holders that are the block's own built-in holder.
                        if (ref.isBound()
                            && ref.value().builtInRegistryHolder() == ref
                            && !blocks.contains(ref.value())) {
                            blocks.add(ref.value());
                        }
                    }
                }
            } catch (RuntimeException e) {
                return new InSet(dx, dy, dz, set);
            }
            // One block gives OneBlock, 2 to 8 give FewBlocks, and 9 or more give ManyBlocks. An
            // empty list also gives FewBlocks with an empty array, which answers false for every
            // state.
            if (blocks.size() == 1) {
                return new OneBlock(dx, dy, dz, blocks.get(0));
            }
            // Small sets are scanned as an array, larger ones use a hash set.
            return blocks.size() <= 8
                ? new FewBlocks(dx, dy, dz, blocks.toArray(new Block[0]))
                : new ManyBlocks(dx, dy, dz, new ReferenceOpenHashSet<>(blocks));
        }

        /**
         * Gives one shared slot to each offset read by two or more leaves and returns the slot
         * count. Offsets with a single reader keep slot -1 and are always read fresh. Example: two
         * leaves at (0,-1,0) and one at (0,0,0) give one slot, number 0, and a return value of 1.
         * This must run after node has filled byOffset.
         */
        int assignSlots() {
            int slots = 0;
            for (var leaves : byOffset.values()) {
                if (leaves.size() > 1) {
                    for (var leaf : leaves) {
                        leaf.slot = slots;
                    }
                    slots++;
                }
            }
            return slots;
        }
    }


    /**
     * A program generated as a class by {@link PredicateCodegen}.
     */
    @FunctionalInterface
    public interface Compiled {
        boolean test(WorldGenLevel level, BlockPos pos, @Nullable RegionReads reads);
    }

    /**
     * One summary line of the counters, with the last generation failure appended when
     * PredicateCodegen has recorded one.
     */
    public static String codegenStats() {
        var t = PredicateCodegen.lastFailure;
        return "programs " + COMPILED.sum()
            + ", as classes " + PredicateCodegen.GENERATED.sum()
            + ", generation failed " + PredicateCodegen.FAILED.sum()
            + (t != null ? " (last: " + t + ")" : "");
    }

    /** Switch for class generation of compiled programs: {@code false} keeps the tree walker. */
    static final boolean CODEGEN =
        !"false".equals(System.getProperty("generatoraccelerator2.predicatePrograms.codegen"));

    /**
     * A compiled tree with its slot count. When CODEGEN is on and generation yields a class, it
     * also holds the generated code. The class is generated once, in the constructor.
     */
    static final class Program {
        final Node root;
        final int slots;
        /** The generated class, or {@code null} when none is used. */
        final @Nullable Compiled code;

        Program(Node root, int slots) {
            this.root = root;
            this.slots = slots;
            this.code = CODEGEN ? PredicateCodegen.generate(root, slots) : null;
        }

        boolean run(WorldGenLevel level, BlockPos pos) {
            // The region fast path is used only when the level is a Ga2Region and the
            // regionReadsUnchanged hook is allowed. Otherwise reads is null and every read goes to
            // the level.
            RegionReads reads = level instanceof Ga2Region region && REGION_READS_UNCHANGED.allowed()
                ? region.ga2$reads()
                : null;
            var c = code;
            if (c != null) {
                return c.test(level, pos, reads);
            }
            // The tree walker gets a fresh Memo on each run, so cached states live only for one
            // test at one origin. With no shared offsets it passes null; no leaf has a slot then,
            // so state never indexes the memo.
            return root.test(level, pos, reads, slots > 0 ? new Memo(slots) : null);
        }
    }

    /**
     * Reads a block through the {@link RegionReads} fast path, falling back to the level.
     */
    public static BlockState read(WorldGenLevel level, BlockPos origin, @Nullable RegionReads reads, int dx, int dy, int dz) {
        // A null reads, or a null from readInSection, falls back to level.getBlockState at the
        // offset position.
        var state = reads != null
            ? reads.readInSection(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz)
            : null;
        return state != null ? state : level.getBlockState(origin.offset(dx, dy, dz));
    }

    /**
     * Looked up once at class load; Program.run calls allowed() on every run.
     */
    private static final FeatureTargets.Hook REGION_READS_UNCHANGED = FeatureTargets.hook("regionReadsUnchanged");

    /**
     * Per-run cache of block states indexed by slot; a null entry means that slot has not been
     * read yet.
     */
    static final class Memo {
        final BlockState[] states;

        Memo(int slots) {
            this.states = new BlockState[slots];
        }

        /**
         * Empties every slot, so the next leaf that reads goes back to the region or the level.
         */
        void forget() {
            Arrays.fill(states, null);
        }
    }

    /**
     * Every test receives the origin, the optional region reads and the optional memo, and
     * combiners pass the same values to their children.
     */
    abstract static class Node {
        abstract boolean test(
            WorldGenLevel level, BlockPos origin, @Nullable RegionReads reads, @Nullable Memo memo
        );
    }

    static final class All extends Node {
        final Node[] kids;

        All(Node[] kids) {
            this.kids = kids;
        }

        boolean test(
            WorldGenLevel level, BlockPos origin, @Nullable RegionReads reads, @Nullable Memo memo
        ) {
            // Stops at the first false, so later children and their reads are skipped; an empty
            // array answers true.
            for (var n : kids) {
                if (!n.test(level, origin, reads, memo)) {
                    return false;
                }
            }
            return true;
        }
    }

    static final class Any extends Node {
        final Node[] kids;

        Any(Node[] kids) {
            this.kids = kids;
        }

        boolean test(
            WorldGenLevel level, BlockPos origin, @Nullable RegionReads reads, @Nullable Memo memo
        ) {
            // Stops at the first true; an empty array answers false.
            for (var n : kids) {
                if (n.test(level, origin, reads, memo)) {
                    return true;
                }
            }
            return false;
        }
    }

    static final class Not extends Node {
        final Node kid;

        Not(Node kid) {
            this.kid = kid;
        }

        boolean test(
            WorldGenLevel level, BlockPos origin, @Nullable RegionReads reads, @Nullable Memo memo
        ) {
            return !kid.test(level, origin, reads, memo);
        }
    }

    static final class True extends Node {
        /**
         * Single shared instance; it holds no state.
         */
        static final True INSTANCE = new True();

        boolean test(
            WorldGenLevel level, BlockPos origin, @Nullable RegionReads reads, @Nullable Memo memo
        ) {
            return true;
        }
    }

    /**
     * Calls a predicate the compiler does not know. The memo is cleared around the call,
     * since cached states cannot be trusted across it.
     */
    static final class Opaque extends Node {
        final BlockPredicate predicate;

        Opaque(BlockPredicate predicate) {
            this.predicate = predicate;
        }

        boolean test(
            WorldGenLevel level, BlockPos origin, @Nullable RegionReads reads, @Nullable Memo memo
        ) {
            if (memo != null) {
                memo.forget();
            }
            boolean answer = predicate.test(level, origin);
            if (memo != null) {
                memo.forget();
            }
            return answer;
        }
    }

    /**
     * Checks whether the block at the offset has a sturdy face in the given direction.
     */
    static final class Sturdy extends Node {
        final int dx, dy, dz;
        final Direction direction;

        Sturdy(int dx, int dy, int dz, Direction direction) {
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
            this.direction = direction;
        }

        boolean test(
            WorldGenLevel level, BlockPos origin, @Nullable RegionReads reads, @Nullable Memo memo
        ) {
            return sturdy(level, origin, dx, dy, dz, direction);
        }
    }

    /**
     * One reusable mutable position per thread, so sturdy does not allocate a BlockPos per call
     * and threads never share a position.
     */
    private static final ThreadLocal<BlockPos.MutableBlockPos> STURDY_AT =
        ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);

    public static boolean sturdy(
        WorldGenLevel level, BlockPos origin, int dx, int dy, int dz, Direction direction
    ) {
        // set returns the same mutable position, which is then passed to both getBlockState and
        // isFaceSturdy.
        var at = STURDY_AT.get().set(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
        return level.getBlockState(at).isFaceSturdy(level, at, direction);
    }

    /**
     * slot stays -1 unless assignSlots gave this leaf's offset a shared slot. It is written during
     * compile, before any run.
     */
    abstract static class Leaf extends Node {
        final int dx, dy, dz;
        int slot = -1;

        Leaf(int dx, int dy, int dz) {
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
        }

        final BlockState state(
            WorldGenLevel level, BlockPos origin, @Nullable RegionReads reads, @Nullable Memo memo
        ) {
            int slot = this.slot;
            // A non-negative slot relies on a non-null memo. Program.run provides one whenever
            // slots is above zero.
            if (slot >= 0) {
                var known = memo.states[slot];
                if (known != null) {
                    return known;
                }
            }
            var state =
                reads != null
                    ? reads.readInSection(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz)
                    : null;
            if (state == null) {
                state = level.getBlockState(origin.offset(dx, dy, dz));
            }
            // Storing the state lets a later leaf at the same offset in this run return it without
            // another read.
            if (slot >= 0) {
                memo.states[slot] = state;
            }
            return state;
        }
    }

    static final class OneBlock extends Leaf {
        final Block block;

        OneBlock(int dx, int dy, int dz, Block block) {
            super(dx, dy, dz);
            this.block = block;
        }

        boolean test(
            WorldGenLevel level, BlockPos origin, @Nullable RegionReads reads, @Nullable Memo memo
        ) {
            // Compares blocks by identity, so the state's properties are ignored.
            return state(level, origin, reads, memo).getBlock() == block;
        }
    }

    static final class FewBlocks extends Leaf {
        final Block[] blocks;

        FewBlocks(int dx, int dy, int dz, Block[] blocks) {
            super(dx, dy, dz);
            this.blocks = blocks;
        }

        boolean test(
            WorldGenLevel level, BlockPos origin, @Nullable RegionReads reads, @Nullable Memo memo
        ) {
            var b = state(level, origin, reads, memo).getBlock();
            // Linear scan of at most 8 blocks, compared by identity.
            for (var x : blocks) {
                if (x == b) {
                    return true;
                }
            }
            return false;
        }
    }

    static final class ManyBlocks extends Leaf {
        final ReferenceOpenHashSet<Block> blocks;

        ManyBlocks(int dx, int dy, int dz, ReferenceOpenHashSet<Block> blocks) {
            super(dx, dy, dz);
            this.blocks = blocks;
        }

        boolean test(
            WorldGenLevel level, BlockPos origin, @Nullable RegionReads reads, @Nullable Memo memo
        ) {
            // Lookup in a reference set, which also compares blocks by identity.
            return blocks.contains(state(level, origin, reads, memo).getBlock());
        }
    }

    static final class InSet extends Leaf {
        final HolderSet<Block> set;

        InSet(int dx, int dy, int dz, HolderSet<Block> set) {
            super(dx, dy, dz);
            this.set = set;
        }

        boolean test(
            WorldGenLevel level, BlockPos origin, @Nullable RegionReads reads, @Nullable Memo memo
        ) {
            // Uses the holder set's own membership test. This covers sets that are not direct,
            // sets blocked by the stateIs target, and sets that failed to iterate.
            return state(level, origin, reads, memo).is(set);
        }
    }

    static final class InTag extends Leaf {
        final TagKey<Block> tag;

        InTag(int dx, int dy, int dz, TagKey<Block> tag) {
            super(dx, dy, dz);
            this.tag = tag;
        }

        boolean test(
            WorldGenLevel level, BlockPos origin, @Nullable RegionReads reads, @Nullable Memo memo
        ) {
            return state(level, origin, reads, memo).is(tag);
        }
    }

    static final class InFluids extends Leaf {
        final HolderSet<Fluid> fluids;

        InFluids(int dx, int dy, int dz, HolderSet<Fluid> fluids) {
            super(dx, dy, dz);
            this.fluids = fluids;
        }

        boolean test(
            WorldGenLevel level, BlockPos origin, @Nullable RegionReads reads, @Nullable Memo memo
        ) {
            // Tests the fluid state carried by the block state against the fluid set, so no
            // separate fluid read is made.
            return state(level, origin, reads, memo).getFluidState().is(fluids);
        }
    }

    static final class Solid extends Leaf {
        Solid(int dx, int dy, int dz) {
            super(dx, dy, dz);
        }

        boolean test(
            WorldGenLevel level, BlockPos origin, @Nullable RegionReads reads, @Nullable Memo memo
        ) {
            return state(level, origin, reads, memo).isSolid();
        }
    }

    static final class Replaceable extends Leaf {
        Replaceable(int dx, int dy, int dz) {
            super(dx, dy, dz);
        }

        boolean test(
            WorldGenLevel level, BlockPos origin, @Nullable RegionReads reads, @Nullable Memo memo
        ) {
            return state(level, origin, reads, memo).canBeReplaced();
        }
    }
}
