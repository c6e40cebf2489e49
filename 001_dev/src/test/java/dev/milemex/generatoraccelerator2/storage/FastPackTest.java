package dev.milemex.generatoraccelerator2.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.compat.HookTargets;

import java.util.List;
import java.util.Random;

import net.minecraft.core.IdMapper;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO.PackedData;
import net.minecraft.world.level.chunk.Strategy;

import org.junit.jupiter.api.Test;

/** FastPack.pack, as PalettedContainerPackMixin calls it, against the container's own pack. */
class FastPackTest {
    static {
        // The loaded mods of the stand-in loader, shared by the plugin tests of this run.
        System.setProperty("ga2.mods", "biolith,sodium");
    }


    /**
     * 600 states lets a section with 500 kinds go past 256 and reach the global palette.
     */
    private static final IdMapper<String> STATES = new IdMapper<>();

    static {
        for (int i = 0; i < 600; i++) {
            STATES.add("state" + i);
        }
    }

    private static final Strategy<String> BLOCKS = Strategy.createForBlockStates(STATES);

    /** A section filled with {@code kinds} different states, some first written and then overwritten. */
    private static PalettedContainer<String> section(int kinds, long seed) {
        // Starts with every cell set to state0.
        PalettedContainer<String> c = new PalettedContainer<>(STATES.byId(0), BLOCKS);
        Random r = new Random(seed);
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    // Every cell is overwritten with one of state1..state{kinds}. With kinds 1,
                    // the whole section is state1.
                    c.set(x, y, z, STATES.byId(1 + r.nextInt(kinds)));
                }
            }
        }
        // state0 stays in the palette but is no longer used: the packed palette must leave it out.
        return c;
    }

    /**
     * Compares everything a save writes: the palette, the bits per entry, whether storage is
     * present, and the raw longs.
     */
    private static void assertSame(PackedData<String> vanilla, PackedData<String> fast) {
        assertEquals(vanilla.paletteEntries(), fast.paletteEntries());
        assertEquals(vanilla.bitsPerEntry(), fast.bitsPerEntry());
        assertEquals(vanilla.storage().isPresent(), fast.storage().isPresent());
        if (vanilla.storage().isPresent()) {
            assertArrayEquals(vanilla.storage().get().toArray(), fast.storage().get().toArray());
        }
    }

    @Test
    void packsAsTheContainersOwnPack() {
        // one value, linear (4 bits), hash map (5 to 8 bits) and global palettes (more than 256 states)
        for (int kinds : new int[] {1, 3, 16, 30, 200, 500}) {
            PalettedContainer<String> c = section(kinds, kinds);
            PackedData<String> fast = FastPack.pack(c.data, BLOCKS);
            assertNotNull(fast, "kinds " + kinds);
            assertSame(c.pack(BLOCKS), fast);
            // what the save writes reads back to the same states
            PalettedContainer<String> back = PalettedContainer.unpack(BLOCKS, FastPack.pack(c.data, BLOCKS)).result().orElseThrow();
            for (int i = 0; i < 4096; i++) {
                assertEquals(c.get(i & 15, i >> 8, (i >> 4) & 15), back.get(i & 15, i >> 8, (i >> 4) & 15));
            }
        }
        // a fresh single-value container (zero-bit storage)
        PalettedContainer<String> air = new PalettedContainer<>(STATES.byId(7), BLOCKS);
        // Every cell is state7, so both packs may carry no storage at all.
        assertSame(air.pack(BLOCKS), FastPack.pack(air.data, BLOCKS));
    }

    @Test
    void storageOfAnotherSizeIsLeftToVanilla() {
        // A biome strategy expects a storage of another size than the 4096 cells here. In that
        // case pack returns null, and the caller keeps the container's own pack.
        assertNull(FastPack.pack(section(12, 1).data, Strategy.createForBiomes(STATES)));
    }

    @Test
    void theHookAndTheSwitchTurnThePathOn() {
        // the mixin plugin inspects the hook's target when it applies the mixin; no foreign mixins here
        // (another test of this run may have recorded some: the path then follows the hook)
        HookTargets.record(HookTargets.STORAGE_PACK, List.of());
        // Whether the fast path is on follows only whether the hook was allowed.
        assertEquals(HookTargets.allowed(HookTargets.STORAGE_PACK), FastPack.enabled());
        // ENABLED is a static switch shared by every test of the run, so it is always put back in
        // the finally block.
        FastPack.ENABLED = false;
        try {
            assertFalse(FastPack.enabled());
        } finally {
            FastPack.ENABLED = true;
        }
    }
}
