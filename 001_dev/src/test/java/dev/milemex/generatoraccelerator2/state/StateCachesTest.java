package dev.milemex.generatoraccelerator2.state;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.milemex.generatoraccelerator2.mixin.state.SectionWriteMixin;
import dev.milemex.generatoraccelerator2.mixin.state.HolderTagsMixin;
import dev.milemex.generatoraccelerator2.compat.HookTargets;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.Strategy;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * LateOverwrites swaps the bodies of setBlockState and Holder.Reference.is for the mixins' ga2$ versions; run here
 * on the mixin bodies, over states and tag keys that carry the cache slots Mixin adds to them, against the plain
 * LevelChunkSection and tag set.
 */
class StateCachesTest {

    /** A block state with BlockStateFlagsMixin's slots. */
    static final class SlotState extends BlockState implements StateFlags.Holder, PoiStates.Holder {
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

    @BeforeAll
    static void inspected() {
        // what the mixin plugin records when no other mod touches the targets
        HookTargets.record("state.sectionWrite", List.of());
        HookTargets.record("tags.bits", List.of());
        HookTargets.record("state.poiSkip", List.of());
    }

    private static Object call(Object self, String name, Object... args) throws Exception {
        for (Method m : self.getClass().getSuperclass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(self, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object self, String name) throws Exception {
        Field f = self.getClass().getSuperclass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    void sectionCountsFromCachedFlagsEqualThePlainSection() throws Exception {
        Strategy<BlockState> strategy = Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY);
        BlockState air = new SlotState(Blocks.AIR);
        List<BlockState> states = List.of(new SlotState(Blocks.STONE), new SlotState(Blocks.WATER), air,
                new SlotState(Blocks.LAVA), new SlotState(Blocks.COBBLESTONE));
        for (BlockState s : states) Block.BLOCK_STATE_REGISTRY.add(s);

        SectionWriteMixin fast = new SectionWriteMixin() {};
        field(fast, "states").set(fast, new PalettedContainer<>(air, strategy));
        // the plain section; its biomes play no part in the counts
        @SuppressWarnings({"unchecked", "rawtypes"})
        LevelChunkSection plain = new LevelChunkSection(new PalettedContainer<>(air, strategy), (PalettedContainer) new PalettedContainer<>(air, strategy));
        for (int i = 0; i < 200; i++) {
            BlockState state = states.get((i * 7) % states.size());
            int x = i & 15, y = (i >> 2) & 15, z = (i * 3) & 15;
            BlockState old = plain.setBlockState(x, y, z, state, false);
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
        assertEquals(true, PoiStates.skip(null, stone, cobble));
        // a state watched later counts from the next server start on (the cached answer is kept until then)
        PoiStates.watch(state -> state == cobble);
        assertEquals(true, PoiStates.skip(null, stone, cobble));
        PoiStates.serverStarting();
        assertEquals(false, PoiStates.skip(null, stone, cobble));
        assertEquals(false, PoiStates.skip(null, cobble, stone));
        assertEquals(true, PoiStates.skip(null, stone, stone));
    }
}
