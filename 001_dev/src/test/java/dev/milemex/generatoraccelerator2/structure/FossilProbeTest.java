/*
 * Tests FossilProbe.skip, which decides whether a nether fossil's start search can be passed over.
 * Each context is built from a generator with sea level 32, a level from y 0 spanning 256, and a
 * WorldgenRandom reseeded per case. For heights between 10 and 33, skip must answer true for seeds
 * 1 to 20 and leave the random where a fresh context starts. A structure subclass, a random with a
 * pending gaussian, and a switched-off ENABLED each make skip answer false.
 */
package dev.milemex.generatoraccelerator2.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.compat.HookTargets;

import java.util.List;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;
import net.minecraft.world.level.levelgen.heightproviders.UniformHeight;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.structures.NetherFossilStructure;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FossilProbeTest {

    /** The nether's generator as the fossil search sees it: sea level 32. */
    static final class Nether extends ChunkGenerator {
        /**
         * The generator has no biome source; it only reports sea level 32 and builds no surface.
         */
        Nether() {
            super(null);
        }

        @Override
        public int getSeaLevel() {
            return 32;
        }

        @Override
        public void buildSurface(WorldGenRegion level, StructureManager structureManager, RandomState random, ChunkAccess chunk) {
        }
    }

    /**
     * The level's heights run from y 0 upward for 256 blocks.
     */
    private static final LevelHeightAccessor NETHER_HEIGHTS = LevelHeightAccessor.create(0, 256);

    @BeforeAll
    static void inspected() {
        HookTargets.record(HookTargets.STRUCTURE_FOSSIL_PROBE, List.of());
    }

    /**
     * Two calls with the same seed give randoms in the same state. The first test relies on this
     * to learn what the random yields before skip touches it.
     */
    private static Structure.GenerationContext context(long seed, int chunkX, int chunkZ) {
        // The source's initial seed of 0 is replaced by setSeed on the next line.
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.setSeed(seed);
        return new Structure.GenerationContext(new Nether(), random, new ChunkPos(chunkX, chunkZ), NETHER_HEIGHTS);
    }

    @Test
    void startsDrawnAtOrBelowTheSeaAreSkippedAndTheContextsRandomIsLeftAsItWas() {
        // Every start the game's search draws lies at or just above the sea: its downward walk
        // ends at the sea, so the game finds no fossil there.
        HeightProvider height = UniformHeight.of(VerticalAnchor.absolute(10), VerticalAnchor.absolute(33));
        NetherFossilStructure fossil = new NetherFossilStructure(height);
        for (long seed = 1; seed <= 20; seed++) {
            // Each seed gets its own chunk at (3 * seed, -seed); for example, seed 2 gives chunk
            // (6, -2).
            Structure.GenerationContext ctx = context(seed, (int) seed * 3, -(int) seed);
            // This first context is used only to read the first long its random yields; an
            // identical context is then built and given to skip.
            long before = ctx.random().nextLong();
            ctx = context(seed, (int) seed * 3, -(int) seed);
            assertTrue(FossilProbe.skip(fossil, height, ctx), "seed " + seed);
            // The next long after skip must match the value read first, so skip either draws
            // nothing from the random or puts it back.
            assertEquals(before, ctx.random().nextLong(), "the search draws from the same random afterwards");
        }
    }

    @Test
    void otherStructuresAndUncopyableRandomsAreLeftToTheGame() {
        HeightProvider height = UniformHeight.of(VerticalAnchor.absolute(10), VerticalAnchor.absolute(20));
        // The override returns the same type, so only the class differs from
        // NetherFossilStructure, and skip still declines it.
        Structure other = new NetherFossilStructure(height) {
            @Override
            public StructureType<?> type() {
                return super.type();
            }
        };
        assertFalse(FossilProbe.skip(other, height, context(5L, 0, 0)), "a subclass");

        LegacyRandomSource source = new LegacyRandomSource(6L);
        // nextGaussian computes a pair of values and keeps one for the next call; skip must
        // decline a random in that state.
        source.nextGaussian(); // leaves a second gaussian pending in the source
        Structure.GenerationContext pendingGaussian = new Structure.GenerationContext(new Nether(),
                new WorldgenRandom(source), new ChunkPos(0, 0), NETHER_HEIGHTS);
        assertFalse(FossilProbe.skip(new NetherFossilStructure(height), height, pendingGaussian), "a pending gaussian");

        // ENABLED is static and shared by the run, so it is restored in finally even when the
        // assertion fails.
        FossilProbe.ENABLED = false;
        try {
            assertFalse(FossilProbe.skip(new NetherFossilStructure(height), height, context(7L, 0, 0)), "switched off");
        } finally {
            FossilProbe.ENABLED = true;
        }
    }
}
