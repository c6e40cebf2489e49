package dev.milemex.generatoraccelerator2.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.milemex.generatoraccelerator2.compat.HookTargets;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowyBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO.PackedData;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A section's block states written as ChunkSerializerMixin writes them, read back as LoadPrep reads them. */
class SectionCodecTest {
    static {
        // The loaded mods of the stand-in loader, shared by the plugin tests of this run.
        System.setProperty("ga2.mods", "biolith,sodium");
    }


    @BeforeAll
    static void hooksInspected() {
        // the mixin plugin's part: the hooks' targets carry no foreign mixins
        HookTargets.record(HookTargets.STORAGE_PACK, List.of());
        HookTargets.record(HookTargets.STORAGE_SECTION_CODEC, List.of());
        HookTargets.record(HookTargets.STORAGE_FAST_PALETTES, List.of());
    }

    /**
     * Four bedrock layers, six dirt, one grass layer with snowy grass where (x + z) % 3 == 0, and
     * air above. That gives a five-state palette, one state with a changed property.
     */
    private static PalettedContainer<BlockState> section() {
        BlockState snowy = Blocks.GRASS_BLOCK.defaultBlockState().setValue(SnowyBlock.SNOWY, true);
        PalettedContainer<BlockState> c = new PalettedContainer<>(Blocks.AIR.defaultBlockState(), SectionCodec.BLOCK_STATES);
        for (int i = 0; i < 4096; i++) {
            // The index is split as x, z, y: i = 4095 gives x = 15, z = 15, y = 15.
            int x = i & 15, z = (i >> 4) & 15, y = i >> 8;
            // The container's set and get take x, y, z, not the x, z, y order of the index split.
            c.set(x, y, z, y < 4 ? Blocks.BEDROCK.defaultBlockState() : y < 10 ? Blocks.DIRT.defaultBlockState()
                    : y == 10 ? ((x + z) % 3 == 0 ? snowy : Blocks.GRASS_BLOCK.defaultBlockState())
                    : Blocks.AIR.defaultBlockState());
        }
        return c;
    }

    @Test
    void writesTheGamesTagAndReadsItBack() {
        PalettedContainer<BlockState> c = section();
        CompoundTag tag = (CompoundTag) SectionCodec.blockStates(c);
        assertNotNull(tag);

        // the plain path: the container's pack, each palette entry through the state codec
        PackedData<BlockState> packed = c.pack(SectionCodec.BLOCK_STATES);
        ListTag palette = new ListTag();
        for (BlockState s : packed.paletteEntries()) {
            palette.add(BlockState.CODEC.encodeStart(NbtOps.INSTANCE, s).result().orElseThrow());
        }
        // The palette must match entry for entry and in order. The data longs below must match
        // exactly.
        assertEquals(palette, tag.get("palette"));
        assertArrayEquals(packed.storage().orElseThrow().toArray(), ((LongArrayTag) tag.get("data")).getAsLongArray());

        PalettedContainer<BlockState> back = FastPalettes.states(tag);
        assertNotNull(back);
        for (int i = 0; i < 4096; i++) {
            // Every one of the 4096 positions must read back the same state.
            assertEquals(c.get(i & 15, i >> 8, (i >> 4) & 15), back.get(i & 15, i >> 8, (i >> 4) & 15));
        }

        // one state fills the section: no data tag, and it still reads back
        PalettedContainer<BlockState> air = new PalettedContainer<>(Blocks.AIR.defaultBlockState(), SectionCodec.BLOCK_STATES);
        CompoundTag airTag = (CompoundTag) SectionCodec.blockStates(air);
        // A single-state section writes a palette of one and no data tag, and the read must accept
        // that.
        assertNull(airTag.get("data"));
        assertEquals(Blocks.AIR.defaultBlockState(), FastPalettes.states(airTag).get(3, 4, 5));
    }

    @Test
    void tagsTheReadCannotTakeAreLeftToTheCodec() {
        // no palette, an empty palette, a palette entry of another kind, data that does not fit
        assertNull(FastPalettes.states(new CompoundTag()));
        CompoundTag empty = new CompoundTag();
        empty.put("palette", new ListTag());
        assertNull(FastPalettes.states(empty));
        CompoundTag wrongEntry = new CompoundTag();
        ListTag numbers = new ListTag();
        numbers.add(new LongArrayTag(new long[1]));
        wrongEntry.put("palette", numbers);
        assertNull(FastPalettes.states(wrongEntry));
        // The tag is copied so the changed data stays in this test's tag.
        CompoundTag shortData = ((CompoundTag) SectionCodec.blockStates(section())).copy();
        // Three longs hold 192 bits, fewer than 4096 indices need at any width.
        shortData.put("data", new LongArrayTag(new long[3]));
        // Null means the read declines and the game's codec reads the tag.
        assertNull(FastPalettes.states(shortData));
    }
}
