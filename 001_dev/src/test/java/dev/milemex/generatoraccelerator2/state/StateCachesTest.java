package dev.milemex.generatoraccelerator2.state;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import dev.milemex.generatoraccelerator2.mixin.state.SectionWriteMixin;
import dev.milemex.generatoraccelerator2.mixin.state.HolderTagsMixin;
import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.MixinTestHost;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.util.BitStorage;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.chunk.HashMapPalette;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LinearPalette;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.PaletteResize;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.Strategy;
import net.minecraft.world.phys.shapes.Shapes;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * LateOverwrites swaps the bodies of setBlockState and Holder.Reference.is for the mixins' ga2$ versions; run here
 * on the mixin bodies, over states and tag keys that carry the cache slots Mixin adds to them, against the plain
 * LevelChunkSection and tag set. The direct holder sets, full-block test, palettes and state ids run in a
 * {@link MixinTestHost}, with their mixins applied by Mixin and overwritten as at run time, against the plain game.
 */
class StateCachesTest {

    /** A block state with BlockStateFlagsMixin's slots. */
    static final class SlotState extends BlockState implements StateFlags.Holder, PoiStates.Holder {
        /**
         * These fields hold what the mixin's added slots would hold on a real state.
         */
        private byte flags;
        private int id;
        private int poiStamp;
        @Override public int ga2$poiStamp() { return poiStamp; }
        @Override public void ga2$setPoiStamp(int v) { poiStamp = v; }
        SlotState(Block owner) { super(owner, Map.of()); }
        @Override public byte ga2$flags() { return flags; }
        @Override public void ga2$setFlags(byte f) { flags = f; }
        @Override public int ga2$registryId() { return id; }
        @Override public void ga2$setRegistryId(int v) { id = v; }
    }

    /** A tag key with TagKeyIndexMixin's slot. */
    static final class SlotTag extends TagKey<Block> implements TagBits.Indexed {
        private int index;
        SlotTag(String name) { super(Registries.BLOCK, Identifier.withDefaultNamespace(name)); }
        @Override public int ga2$tagIndex() { return index; }
        @Override public void ga2$setTagIndex(int v) { index = v; }
    }

    /**
     * Every key is recorded with an empty list. As shapeFlagsBesideAnotherMod shows, a listed
     * mixin on a target stops the cached answers from being kept.
     */
    @BeforeAll
    static void inspected() {
        // what the mixin plugin records when no other mod touches the targets
        HookTargets.record("state.sectionWrite", List.of());
        HookTargets.record("tags.bits", List.of());
        HookTargets.record("state.poiSkip", List.of());
    }

    /**
     * self is an anonymous subclass of the mixin class, so the method is looked up on its
     * superclass. The first method with the name is taken, so overloads would be ambiguous.
     */
    private static Object call(Object self, String name, Object... args) throws Exception {
        for (Method m : self.getClass().getSuperclass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(self, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Looked up on the superclass for the same reason as in call.
     */
    private static Field field(Object self, String name) throws Exception {
        Field f = self.getClass().getSuperclass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    void sectionCountsFromCachedFlagsEqualThePlainSection() throws Exception {
        Strategy<BlockState> strategy = Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY);
        // Air is a slot state too, so its flags can be cached as well.
        BlockState air = new SlotState(Blocks.AIR);
        List<BlockState> states = List.of(new SlotState(Blocks.STONE), new SlotState(Blocks.WATER), air,
                new SlotState(Blocks.LAVA), new SlotState(Blocks.COBBLESTONE));
        // Registering gives each state an id in the registry the strategy uses.
        for (BlockState s : states) Block.BLOCK_STATE_REGISTRY.add(s);

        // The mixin class is created as an anonymous subclass so that its body can run on its own.
        SectionWriteMixin fast = new SectionWriteMixin() {};
        // The mixin body writes into its own container, separate from the plain section's.
        field(fast, "states").set(fast, new PalettedContainer<>(air, strategy));
        // the plain section; its biomes play no part in the counts
        @SuppressWarnings({"unchecked", "rawtypes"})
        LevelChunkSection plain = new LevelChunkSection(new PalettedContainer<>(air, strategy), (PalettedContainer) new PalettedContainer<>(air, strategy));
        for (int i = 0; i < 200; i++) {
            // 7 and 5 share no factor, so (i * 7) % 5 cycles through all five states.
            BlockState state = states.get((i * 7) % states.size());
            // Positions repeat across the 200 writes, e.g. i = 17 gives 1,4,3. Many writes
            // therefore replace an earlier state, and the counts must go down as well as up.
            int x = i & 15, y = (i >> 2) & 15, z = (i * 3) & 15;
            BlockState old = plain.setBlockState(x, y, z, state, false);
            // The state returned must match at every write, not only the final counts.
            assertEquals(old, call(fast, "ga2$setBlockState", x, y, z, state, false));
        }
        assertEquals(plain.nonEmptyBlockCount, field(fast, "nonEmptyBlockCount").getShort(fast));
        assertEquals(plain.tickingBlockCount, field(fast, "tickingBlockCount").getShort(fast));
        assertEquals(plain.fluidCount, field(fast, "fluidCount").getShort(fast));
        assertEquals(plain.tickingFluidCount, field(fast, "tickingFluidCount").getShort(fast));
        // the water state's flags are cached on it
        assertEquals(StateFlags.KNOWN | StateFlags.NON_EMPTY | StateFlags.FLUID,
                ((StateFlags.Holder) states.get(1)).ga2$flags() & ~(StateFlags.TICKING | StateFlags.FLUID_TICKING));
    }

    @Test
    void tagChecksFromBitsEqualThePlainTagSet() throws Exception {
        List<SlotTag> tags = List.of(new SlotTag("a"), new SlotTag("b"), new SlotTag("c"), new SlotTag("d"));
        HolderTagsMixin<Block> fast = new HolderTagsMixin<>() {};
        Set<TagKey<Block>> bound = Set.of(tags.get(1), tags.get(3));
        // The tag set is set first, then the bits are bound from it.
        field(fast, "tags").set(fast, bound);
        call(fast, "ga2$bindBits", bound, null);
        for (SlotTag tag : tags) {
            assertEquals(bound.contains(tag), call(fast, "ga2$is", tag), tag.location().toString());
        }
        // a tag no holder was bound with has no index at all
        assertEquals(false, call(fast, "ga2$is", new SlotTag("unbound")));
    }

    @Test
    void poiUpdatesAreSkippedOnlyBetweenStatesThatAreNoPoiUntilANewServerStarts() {
        BlockState stone = new SlotState(Blocks.STONE);
        BlockState cobble = new SlotState(Blocks.COBBLESTONE);
        // Neither state is watched, so the update is skipped.
        assertEquals(true, PoiStates.skip(null, stone, cobble));
        // a state watched later counts from the next server start on (the cached answer is kept until then)
        PoiStates.watch(state -> state == cobble);
        assertEquals(true, PoiStates.skip(null, stone, cobble));
        PoiStates.serverStarting();
        assertEquals(false, PoiStates.skip(null, stone, cobble));
        assertEquals(false, PoiStates.skip(null, cobble, stone));
        // Between two states that are both unwatched, the update is still skipped after the
        // restart.
        assertEquals(true, PoiStates.skip(null, stone, stone));
    }

    private static final String[] DIRECT_SET_MIXINS = {
            "dev.milemex.generatoraccelerator2.mixin.state.HolderTagsMixin",
            "dev.milemex.generatoraccelerator2.mixin.state.ResourceKeyIndexMixin",
            "dev.milemex.generatoraccelerator2.mixin.state.DirectSetMixin"};
    private static final String[] PALETTE_MIXINS = {
            "dev.milemex.generatoraccelerator2.mixin.state.LinearPaletteMixin",
            "dev.milemex.generatoraccelerator2.mixin.state.HashMapPaletteMixin",
            "dev.milemex.generatoraccelerator2.mixin.state.PaletteCopyMixin"};

    /** Runs in a host of its own: the game's classes, or those with the state mixins merged. */
    static final class Scenario {
        /** What the mixin plugin records when no other mod touches the targets. */
        private static void inspected() {
            // Each scenario records these itself because it runs in a host of its own.
            for (String key : List.of("tags.bits", "tags.directSets", "state.palette", "state.paletteCopy", "state.fullBlockShape")) {
                HookTargets.record(key, List.of());
            }
        }

        private static Holder.Reference<Block> reference(int i) {
            // The distinct names b0 to b69 give every reference its own key.
            return new Holder.Reference<>(ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("b" + i)), Blocks.STONE);
        }

        /**
         * contains() of direct holder sets: one of every third of 70 holders (two bit words), one of
         * the first three, one with a holder that is no reference; asked for every holder and for
         * holders that are not the members themselves.
         */
        static boolean[] directSetAnswers() {
            inspected();
            List<Holder.Reference<Block>> refs = new ArrayList<>();
            for (int i = 0; i < 70; i++) refs.add(reference(i));
            List<Holder<Block>> thirds = new ArrayList<>();
            // Indices 0, 3, ..., 69 make 24 members. Indices up to 69 need two 64-bit words.
            for (int i = 0; i < 70; i += 3) thirds.add(refs.get(i));
            List<HolderSet.Direct<Block>> sets = List.of(HolderSet.direct(thirds),
                    HolderSet.direct(refs.get(0), refs.get(1), refs.get(2)),
                    HolderSet.direct(refs.get(4), Holder.direct(Blocks.STONE)));
            List<Holder<Block>> asked = new ArrayList<>(refs);
            // the same key as a member on another holder; a subclass of Reference; a holder with no key
            asked.add(new Holder.Reference<>(refs.get(3).key(), Blocks.STONE));
            asked.add(new Holder.Reference<Block>(refs.get(3).key(), Blocks.STONE) {});
            asked.add(Holder.direct(Blocks.STONE));
            // 3 sets times 73 holders asked gives 219 answers, set after set.
            boolean[] out = new boolean[sets.size() * asked.size()];
            int n = 0;
            for (HolderSet.Direct<Block> set : sets) {
                for (Holder<Block> h : asked) out[n++] = set.contains(h);
            }
            return out;
        }

        /** With the mixins: keys got their direct index, and the answers DirectSets gives by mode. */
        static void directIndexesAndAnswers() {
            inspected();
            // the stand-in Reference compares by identity, so a set bit is only a maybe
            assertEquals(DirectSets.IDENTITY, DirectSets.MODE);
            List<Holder<Block>> members = new ArrayList<>();
            for (int i = 0; i < 70; i++) members.add(reference(i));
            // the set's contains built its bits, giving each member's key an index
            assertEquals(true, HolderSet.direct(members).contains(members.get(69)));
            ResourceKey<?> last = ((Holder.Reference<?>) members.get(69)).key();
            int index = ((DirectSets.Indexed) last).ga2$directIndex();
            // 0 is the value for a key with no index.
            assertNotEquals(0, index);
            long[] bits = DirectSets.bits(members);
            // The last member's index sets the length. Index 70, for example, needs 70 >>> 6 + 1 =
            // 2 words.
            assertEquals((index >>> 6) + 1, bits.length);
            assertEquals(DirectSets.YES, DirectSets.answer(DirectSets.KEY, bits, last));
            // With identity compares, a set bit can only answer ASK.
            assertEquals(DirectSets.ASK, DirectSets.answer(DirectSets.IDENTITY, bits, last));
            // a key never in a set has no index; one indexed past the bits is outside
            assertEquals(DirectSets.NO, DirectSets.answer(DirectSets.KEY, bits, reference(70).key()));
            // One word covers indices 0 to 63, so an index past it is outside the set.
            assertEquals(DirectSets.NO, DirectSets.answer(DirectSets.KEY, new long[1], last));
            // a holder that is no exact Reference leaves the set to vanilla
            assertEquals(DirectSets.VANILLA, DirectSets.bits(List.of(members.get(0), Holder.direct(Blocks.STONE))));
        }

        /** isShapeFullBlock of the full and the empty shape, asked twice. */
        static boolean[] fullBlockShapes() {
            inspected();
            return fullBlockAnswers();
        }

        private static boolean[] fullBlockAnswers() {
            // Each shape is asked twice, so the second answer can come from the kept flag.
            return new boolean[] {Block.isShapeFullBlock(Shapes.block()), Block.isShapeFullBlock(Shapes.empty()),
                    Block.isShapeFullBlock(Shapes.block()), Block.isShapeFullBlock(Shapes.empty())};
        }

        /** With the mixins: the answers are kept on the shapes (1 full, 2 not). */
        static byte[] shapeFlags() {
            fullBlockShapes();
            return new byte[] {((ShapeFlags.Holder) Shapes.block()).ga2$full(), ((ShapeFlags.Holder) Shapes.empty()).ga2$full()};
        }

        /** With the mixins, another mod's mixin on the full-block test: answered, but nothing kept. */
        static byte[] shapeFlagsBesideAnotherMod() {
            inspected();
            // Recorded after inspected() so that it replaces the empty record for this key.
            HookTargets.record("state.fullBlockShape", List.of("com.other.mixin.BlockMixin"));
            assertArrayEquals(new boolean[] {true, false, true, false}, fullBlockAnswers());
            // 0 on both shapes: the answers were given but not kept.
            return new byte[] {((ShapeFlags.Holder) Shapes.block()).ga2$full(), ((ShapeFlags.Holder) Shapes.empty()).ga2$full()};
        }

        private static List<BlockState> states(int count) {
            List<BlockState> states = new ArrayList<>();
            // Each new state is registered, so it gets an id of its own.
            for (int i = 0; i < count; i++) {
                BlockState s = new BlockState(Blocks.STONE, Map.of());
                Block.BLOCK_STATE_REGISTRY.add(s);
                states.add(s);
            }
            return states;
        }

        /**
         * A section filled in three rounds (10, 200 and 300 states: linear, hash map and global
         * palette, each resize copying the last): the old states handed back and the ids read after each round.
         */
        static List<int[]> sectionContents() {
            inspected();
            List<BlockState> states = states(300);
            PalettedContainer<BlockState> section = new PalettedContainer<>(states.get(0),
                    Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY));
            List<int[]> out = new ArrayList<>();
            // 10, 200 and 300 kinds force a linear, then a hash map, then a global palette, with
            // each resize copying the last.
            for (int kinds : new int[] {10, 200, 300}) {
                int[] old = new int[4096];
                for (int i = 0; i < 4096; i++) {
                    // Example: i = 65 gives 455 + 1 = 456, which is state 6 of 10.
                    BlockState s = states.get((i * 7 + i / 64) % kinds);
                    // x = i & 15, y = i >> 8, z = (i >> 4) & 15 visits each of the 4096 cells once
                    // per round.
                    old[i] = Block.getId(section.getAndSet(i & 15, i >> 8, (i >> 4) & 15, s));
                }
                List<Integer> ids = new ArrayList<>();
                section.getAll(s -> ids.add(Block.getId(s)));
                out.add(old);
                out.add(ids.stream().mapToInt(Integer::intValue).toArray());
            }
            return out;
        }

        /** A palette that counts the values asked of it. */
        static final class Counted implements Palette<BlockState> {
            final Palette<BlockState> inner;
            int asked;
            Counted(Palette<BlockState> inner) { this.inner = inner; }
            @Override public int idFor(BlockState v, PaletteResize<BlockState> r) { return inner.idFor(v, r); }
            @Override public boolean maybeHas(Predicate<BlockState> f) { return inner.maybeHas(f); }
            @Override public BlockState valueFor(int id) { asked++; return inner.valueFor(id); }
            @Override public int getSize() { return inner.getSize(); }
            @Override public Palette<BlockState> copy() { return inner.copy(); }
            @Override public void write(FriendlyByteBuf b, net.minecraft.core.IdMap<BlockState> m) { inner.write(b, m); }
            @Override public int getSerializedSize(net.minecraft.core.IdMap<BlockState> m) { return inner.getSerializedSize(m); }
        }

        /**
         * copyFrom of a 4-bit and of a 9-bit source into a hash map palette: the ids read back and
         * how often each source palette was asked for a value.
         */
        static int[] copies() {
            inspected();
            List<BlockState> states = states(300);
            int[] out = new int[4096 * 2 + 2];
            int n = 0;
            for (int bits : new int[] {4, 9}) {
                // 16 kinds for the 4-bit source and 256 for the 9-bit one, since 1 << min(bits,
                // 8).
                int kinds = 1 << Math.min(bits, 8);
                Counted from = new Counted(bits == 4 ? LinearPalette.create(4, states.subList(0, kinds))
                        : HashMapPalette.create(9, states.subList(0, kinds)));
                int[] ids = new int[4096];
                // Each id repeats over 5 cells, so 4096 reads cover only kinds distinct ids.
                for (int i = 0; i < ids.length; i++) ids[i] = (i / 5) % kinds;
                SimpleBitStorage source = new SimpleBitStorage(bits, 4096, ids);
                // The target starts empty and gains entries as copyFrom adds states.
                PalettedContainer.Data<BlockState> to = new PalettedContainer.Data<>(null, new SimpleBitStorage(8, 4096), HashMapPalette.create(8, List.of()));
                to.copyFrom(from, source);
                for (int i = 0; i < 4096; i++) out[n++] = Block.getId(to.palette().valueFor(to.storage().get(i)));
                // The ask counts fill the last two slots: 8192 for the 4-bit source and 8193 for
                // the 9-bit one.
                out[4096 * 2 + (bits == 4 ? 0 : 1)] = from.asked;
            }
            return out;
        }

        /** The id of a state after its palette was read anew with the entries in another order. */
        static int[] idsAfterRead() {
            inspected();
            List<BlockState> states = states(2);
            int[] out = new int[4];
            int n = 0;
            for (Palette<BlockState> palette : List.of(LinearPalette.create(4, states), HashMapPalette.create(5, states))) {
                out[n++] = palette.idFor(states.get(0), PaletteResize.noResizeExpected());
                FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
                // Two entries in reverse order, so states.get(0) moves from id 0 to id 1.
                buf.writeVarInt(2).writeVarInt(Block.getId(states.get(1))).writeVarInt(Block.getId(states.get(0)));
                if (palette instanceof LinearPalette<BlockState> linear) linear.read(buf, Block.BLOCK_STATE_REGISTRY);
                else ((HashMapPalette<BlockState>) palette).read(buf, Block.BLOCK_STATE_REGISTRY);
                // It must read 1 after the read, not the 0 given before it.
                out[n++] = palette.idFor(states.get(0), PaletteResize.noResizeExpected());
            }
            return out;
        }

        /** With the mixins: each palette remembers the state it last gave an id. */
        static void palettesRememberTheLastState() throws ReflectiveOperationException {
            inspected();
            List<BlockState> states = states(2);
            for (Palette<BlockState> palette : List.of(LinearPalette.create(4, states), HashMapPalette.create(5, states))) {
                // After this call the palette's last state is states.get(1).
                palette.idFor(states.get(1), PaletteResize.noResizeExpected());
                Field last = palette.getClass().getDeclaredField("ga2$last");
                last.setAccessible(true);
                assertEquals(states.get(1), last.get(palette));
            }
        }

        /** With BlockStateFlagsMixin: StateIndex's cached ids against Block.getId, and its table. */
        static void stateIds() {
            List<BlockState> states = states(600);
            // -1 is what get returns for an id that was never put.
            StateIndex.Table table = new StateIndex.Table(-1);
            for (BlockState s : states) {
                assertEquals(Block.getId(s), StateIndex.id(s));
                table.put(StateIndex.id(s), StateIndex.id(s) * 2);
            }
            // cached on the state as id + 1
            assertEquals(Block.getId(states.get(5)) + 1, ((StateFlags.Holder) states.get(5)).ga2$registryId());
            assertEquals(Block.getId(states.get(5)), StateIndex.id(states.get(5)));
            for (BlockState s : states) assertEquals(Block.getId(s) * 2, table.get(Block.getId(s)));
            // an id on no page, and one on a page but never put
            assertEquals(-1, table.get(100_000));
            // An empty table has no pages, so even id 0 gives the default.
            assertEquals(-1, new StateIndex.Table(-1).get(0));
        }
    }

    @Test
    void directSetMembershipFromKeyBitsEqualsThePlainSet() throws Throwable {
        // Without a plugin the scenario runs on the plain game.
        boolean[] plain = (boolean[]) MixinTestHost.call(Scenario.class, "directSetAnswers", null);
        boolean[] fast = (boolean[]) MixinTestHost.call(Scenario.class, "directSetAnswers", MixinTestHost.PLUGIN, DIRECT_SET_MIXINS);
        assertArrayEquals(plain, fast);
        // Checks the indexes and modes that lie behind the equal answers.
        MixinTestHost.call(Scenario.class, "directIndexesAndAnswers", MixinTestHost.PLUGIN, DIRECT_SET_MIXINS);
    }

    @Test
    void fullBlockTestCachedOnTheShapeEqualsThePlainTest() throws Throwable {
        String[] mixins = {"dev.milemex.generatoraccelerator2.mixin.state.FullBlockShapeMixin",
                "dev.milemex.generatoraccelerator2.mixin.state.VoxelShapeFlagsMixin"};
        assertArrayEquals((boolean[]) MixinTestHost.call(Scenario.class, "fullBlockShapes", null),
                (boolean[]) MixinTestHost.call(Scenario.class, "fullBlockShapes", MixinTestHost.PLUGIN, mixins));
        // 1 is kept for the full shape and 2 for the empty one.
        assertArrayEquals(new byte[] {1, 2}, (byte[]) MixinTestHost.call(Scenario.class, "shapeFlags", MixinTestHost.PLUGIN, mixins));
        // 0 on both: nothing is kept while another mod's mixin is recorded on the test.
        assertArrayEquals(new byte[] {0, 0}, (byte[]) MixinTestHost.call(Scenario.class, "shapeFlagsBesideAnotherMod", MixinTestHost.PLUGIN, mixins));
    }

    @Test
    @SuppressWarnings("unchecked")
    void sectionThroughPaletteCachesAndCopiesEqualsThePlainSection() throws Throwable {
        List<int[]> plain = (List<int[]>) MixinTestHost.call(Scenario.class, "sectionContents", null);
        List<int[]> fast = (List<int[]>) MixinTestHost.call(Scenario.class, "sectionContents", MixinTestHost.PLUGIN, PALETTE_MIXINS);
        assertEquals(plain.size(), fast.size());
        // Each round adds two arrays, the old states and the ids read, hence the round number i /
        // 2.
        for (int i = 0; i < plain.size(); i++) assertArrayEquals(plain.get(i), fast.get(i), "round " + i / 2);
    }

    @Test
    void paletteCopyAsksEachSourceIdOnceUpToEightBits() throws Throwable {
        int[] plain = (int[]) MixinTestHost.call(Scenario.class, "copies", null);
        int[] fast = (int[]) MixinTestHost.call(Scenario.class, "copies", MixinTestHost.PLUGIN, PALETTE_MIXINS);
        // Only the 8192 ids are compared here. The ask counts in the last two slots differ by
        // design.
        assertArrayEquals(java.util.Arrays.copyOf(plain, 8192), java.util.Arrays.copyOf(fast, 8192));
        // The plain copy asks once per cell.
        assertEquals(4096, plain[8192]);
        // The 4-bit source has 16 distinct ids, and each is asked once.
        assertEquals(16, fast[8192]);
        // a 9-bit source goes the vanilla way
        assertEquals(4096, fast[8193]);
    }

    @Test
    void palettesRememberTheLastStateUntilTheyAreRead() throws Throwable {
        assertArrayEquals(new int[] {0, 1, 0, 1}, (int[]) MixinTestHost.call(Scenario.class, "idsAfterRead", null));
        assertArrayEquals(new int[] {0, 1, 0, 1}, (int[]) MixinTestHost.call(Scenario.class, "idsAfterRead", MixinTestHost.PLUGIN, PALETTE_MIXINS));
        MixinTestHost.call(Scenario.class, "palettesRememberTheLastState", MixinTestHost.PLUGIN, PALETTE_MIXINS);
    }

    @Test
    void stateIdsCachedOnMergedStatesEqualBlockGetId() throws Throwable {
        MixinTestHost.call(Scenario.class, "stateIds", MixinTestHost.PLUGIN, "dev.milemex.generatoraccelerator2.mixin.state.BlockStateFlagsMixin");
    }
}
