package dev.milemex.generatoraccelerator2.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.MixinTestHost;
import dev.milemex.generatoraccelerator2.mixin.storage.ChunkSerializerAccessor;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.Strategy;

import org.junit.jupiter.api.Test;

/**
 * A saved chunk's sections decoded ahead by LoadPrep.prepare (ChunkMapLoadMixin), then served to the read
 * (ChunkSerializerReadMixin) in place of the codec parse. The serializer accessor is applied by Mixin in {@link MixinTestHost}.
 */
class LoadPrepTest {

    @Test
    void theReadGetsTheSectionsThatWereSaved() throws Exception {
        // Runs the body inside MixinTestHost so ChunkSerializerAccessor is merged before the
        // serializer is touched. No plugin is passed.
        MixinTestHost.run(ServesSaved.class, null, ChunkSerializerAccessor.class.getName());
    }

    @Test
    void aTagChangedSincePreparingOrNeverPreparedIsLeftToTheRead() throws Exception {
        MixinTestHost.run(LeavesChanged.class, null, ChunkSerializerAccessor.class.getName());
    }

    /**
     * Min Y -16 and height 32 give two sections, Y -1 and 0, which are the ones Saved writes.
     */
    static final LevelHeightAccessor HEIGHT = new LevelHeightAccessor() {
        @Override public int getMinY() { return -16; }
        @Override public int getHeight() { return 32; }
    };

    static final class Saved {
        final MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        final Holder<Biome> plains = biomes.register(Biomes.PLAINS, new Biome(null));
        final Holder<Biome> desert = biomes.register(ResourceKey.create(Registries.BIOME, Identifier.parse("minecraft:desert")), new Biome(null));
        final PalettedContainer<BlockState>[] states = new PalettedContainer[2];
        final PalettedContainer<Holder<Biome>>[] biomeData = new PalettedContainer[2];
        final CompoundTag tag = new CompoundTag();

        Saved() {
            for (String hook : List.of(HookTargets.STORAGE_PACK, HookTargets.STORAGE_SECTION_CODEC, HookTargets.STORAGE_FAST_PALETTES,
                    "storage.loadPrep")) {
                HookTargets.record(hook, List.of());
            }
            ListTag sections = new ListTag();
            for (int s = 0; s < 2; s++) {
                states[s] = new PalettedContainer<>(Blocks.AIR.defaultBlockState(), SectionCodec.BLOCK_STATES);
                // i walks the 4096 = 16^3 positions as x = i & 15, z = (i >> 4) & 15, y = i >> 8.
                // Steps of 3 and 4 keep the two sections apart, and i % 5 adds dirt so the palette
                // holds three states.
                for (int i = 0; i < 4096; i += 3 + s) {
                    states[s].set(i & 15, i >> 8, (i >> 4) & 15, i % 5 == 0 ? Blocks.DIRT.defaultBlockState() : Blocks.STONE.defaultBlockState());
                }
                biomeData[s] = new PalettedContainer<>(plains, Strategy.createForBiomes(biomes.asHolderIdMap()));
                // Each section gets one desert cell at a different x, so a biome decoded into the
                // wrong section fails.
                biomeData[s].set(s, 1, 2, desert);
                CompoundTag section = new CompoundTag();
                // s - 1 gives Y -1 and 0, the section indexes that HEIGHT covers.
                section.putInt("Y", s - 1);
                section.put("block_states", SectionCodec.blockStates(states[s]));
                section.put("biomes", SectionCodec.biomes(biomeData[s], biomes));
                sections.add(section);
            }
            tag.put("sections", sections);
            tag.putString("Status", "minecraft:full");
        }

        /**
         * LeavesChanged edits the tag returned here to change the saved chunk in place.
         * orElseThrow fails the test if the part was never written.
         */
        CompoundTag section(int s, String part) {
            return tag.getListOrEmpty("sections").getCompoundOrEmpty(s).getCompound(part).orElseThrow();
        }
    }

    public static final class ServesSaved implements Runnable {
        @Override
        public void run() {
            Saved saved = new Saved();
            // false skips the copies that the checked mode keeps.
            LoadPrep.prepare(HEIGHT, saved.biomes, new ChunkPos(2, 3), saved.tag, false);
            LoadPrep.begin(saved.tag);
            try {
                LoadPrep.Bundle bundle = LoadPrep.current();
                assertNotNull(bundle);
                for (int s = 0; s < 2; s++) {
                    PalettedContainer<BlockState> states = (PalettedContainer<BlockState>) LoadPrep.takeDecoded(bundle, saved.section(s, "block_states"));
                    PalettedContainerRO<Holder<Biome>> biomes = (PalettedContainerRO<Holder<Biome>>) LoadPrep.takeDecoded(bundle, saved.section(s, "biomes"));
                    assertNotNull(states);
                    assertNotNull(biomes);
                    // assertSame holds because block states are shared instances, so equal values
                    // are the same object.
                    for (int i = 0; i < 4096; i++) {
                        assertSame(saved.states[s].get(i & 15, i >> 8, (i >> 4) & 15), states.get(i & 15, i >> 8, (i >> 4) & 15));
                    }
                    // Biomes are stored in 4x4x4 = 64 cells: x = i & 3, z = (i >> 2) & 3, y = i >>
                    // 4.
                    for (int i = 0; i < 64; i++) {
                        assertSame(saved.biomeData[s].get(i & 3, i >> 4, (i >> 2) & 3), biomes.get(i & 3, i >> 4, (i >> 2) & 3));
                    }
                    LevelChunkSection section = LoadPrep.takeSection(bundle, states, biomes);
                    assertNotNull(section);
                    // The section wraps the decoded container itself, not a copy.
                    assertSame(states, section.getStates());
                }
                // each part is handed out once
                assertNull(LoadPrep.takeDecoded(bundle, saved.section(0, "block_states")));
            } finally {
                // end runs in finally so the thread's bundle is cleared even when an assertion
                // fails. current is null afterwards.
                LoadPrep.end();
            }
            assertNull(LoadPrep.current());
        }
    }

    public static final class LeavesChanged implements Runnable {
        @Override
        public void run() {
            Saved saved = new Saved();
            // checked: copies are kept to see changes made to the tag before the read
            LoadPrep.prepare(HEIGHT, saved.biomes, new ChunkPos(0, 0), saved.tag, true);
            saved.section(1, "block_states").putInt("changed", 1);
            // CHANGED is shared by every test in the run, so only its increase is checked.
            long changed = LoadPrep.CHANGED.sum();
            LoadPrep.begin(saved.tag);
            try {
                LoadPrep.Bundle bundle = LoadPrep.current();
                assertNotNull(LoadPrep.takeDecoded(bundle, saved.section(0, "block_states")));
                // Section 1 was edited after prepare, so it is left to the read and counted once
                // in CHANGED. Section 0 is still served.
                assertNull(LoadPrep.takeDecoded(bundle, saved.section(1, "block_states")));
                assertEquals(changed + 1, LoadPrep.CHANGED.sum());
            } finally {
                LoadPrep.end();
            }
            // a tag read a second time, or never prepared, has no bundle
            LoadPrep.begin(saved.tag);
            assertNull(LoadPrep.current());
            LoadPrep.end();
        }
    }
}
