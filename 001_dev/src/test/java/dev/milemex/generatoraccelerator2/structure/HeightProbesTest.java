/*
 * Tests HeightProbes, a memory of column base heights. lookup returns a remembered height or
 * Integer.MIN_VALUE, and remember stores one. baseHeight plays the mixin's path: look up, and on a
 * miss compute with gameHeight and remember the result. The State class supplies a random state
 * holding a ProgramSet whose coverage report is chosen per test. The tests show that answers from
 * memory always equal the computed ones, and that a lookup misses for another heightmap, other
 * level bounds, a report with interpreter fallbacks, or a generator subclass.
 */
package dev.milemex.generatoraccelerator2.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.dfc.pipeline.CoverageReport;
import dev.milemex.generatoraccelerator2.dfc.runtime.Ga2RandomState;
import dev.milemex.generatoraccelerator2.dfc.runtime.ProgramSet;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HeightProbesTest {

    /**
     * Spans y -64 with height 384 and uses an all-zero router. Both the State random states and
     * generator() share it.
     */
    private static final NoiseGeneratorSettings SETTINGS;

    static {
        DensityFunction zero = DensityFunctions.constant(0);
        NoiseRouter router = new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero);
        SETTINGS = new NoiseGeneratorSettings(new NoiseSettings(-64, 384, 1, 2), Blocks.STONE.defaultBlockState(),
                Blocks.WATER.defaultBlockState(), router, null, List.of(), 63, false, true, false, false);
    }

    /** The random state as RandomStateMixin makes it: it holds the compiled programs. */
    static final class State extends RandomState implements Ga2RandomState {
        final ProgramSet programs;

        State(CoverageReport report) {
            super(SETTINGS, key -> Optional.empty(), 1L);
            // Every part of the program set is empty, null or zero except the coverage report. The
            // report is what the second test varies to turn remembering off.
            programs = new ProgramSet(Map.of(), Map.of(), List.of(), List.of(), null, null, List.of(), null, null, null,
                    null, report, 0, 0L, List.of(), null);
        }

        @Override
        public ProgramSet ga2$programs() {
            return programs;
        }
    }

    private static NoiseBasedChunkGenerator generator() {
        return new NoiseBasedChunkGenerator(new MultiNoiseBiomeSource(new Climate.ParameterList<>(List.of())),
                Holder.direct(SETTINGS));
    }

    /** The game's base height of a column: here a fixed shape of x, z and the heightmap. */
    private static int gameHeight(int x, int z, Heightmap.Types type) {
        // For example, x 1 and z 2 give 60 + (7 + 26) mod 40 = 93, plus the heightmap's ordinal.
        // floorMod keeps negative columns in the same 60 to 99 range; for example, x -1 and z 0
        // give 60 + 33.
        return 60 + Math.floorMod(x * 7 + z * 13, 40) + type.ordinal();
    }

    /** What NoiseHeightProbeMixin makes of getBaseHeight: a remembered answer, else the game's, remembered. */
    private static int baseHeight(NoiseBasedChunkGenerator generator, int x, int z, Heightmap.Types type,
            LevelHeightAccessor level, RandomState random) {
        // Integer.MIN_VALUE marks a miss.
        int height = HeightProbes.lookup(generator, x, z, type, level, random);
        if (height != Integer.MIN_VALUE) return height;
        height = gameHeight(x, z, type);
        HeightProbes.remember(generator, x, z, type, level, random, height);
        return height;
    }

    @BeforeAll
    static void inspected() {
        HookTargets.record(HookTargets.STRUCTURE_HEIGHT_PROBE, List.of());
    }

    @Test
    void probedHeightsAreTheGeneratorsHeights() {
        NoiseBasedChunkGenerator generator = generator();
        State random = new State(new CoverageReport());
        LevelHeightAccessor level = LevelHeightAccessor.create(-64, 384);
        // REMEMBERED is summed across the run, so only its growth during this test is checked.
        long remembered = HeightProbes.REMEMBERED.sum();
        // The first pass fills the memory. Across both passes, more than 1000 answers must come
        // from memory.
        for (int pass = 0; pass < 2; pass++) {
            // More columns than slots, so columns also evict one another.
            for (int x = -70; x < 70; x += 1) {
                for (int z = -40; z < 40; z += 1) {
                    // Here + binds tighter than &, so the type alternates with the parity of x +
                    // z, and neighbouring columns use different heightmaps.
                    Heightmap.Types type = (x + z & 1) == 0 ? Heightmap.Types.WORLD_SURFACE_WG : Heightmap.Types.OCEAN_FLOOR_WG;
                    // Whether it comes from memory or is computed, each answer must equal
                    // gameHeight, so an evicted or mixed-up slot would fail at its column.
                    assertEquals(gameHeight(x, z, type), baseHeight(generator, x, z, type, level, random), x + "," + z);
                }
            }
        }
        assertTrue(HeightProbes.REMEMBERED.sum() - remembered > 1000, "answered from memory");
    }

    @Test
    void nothingIsRememberedForOtherLevelsFallbacksOrSubclasses() {
        NoiseBasedChunkGenerator generator = generator();
        State random = new State(new CoverageReport());
        // Height 77 is remembered for column (3, 4), WORLD_SURFACE_WG, in a level from -64
        // spanning 384.
        HeightProbes.remember(generator, 3, 4, Heightmap.Types.WORLD_SURFACE_WG, LevelHeightAccessor.create(-64, 384), random, 77);
        assertEquals(77, HeightProbes.lookup(generator, 3, 4, Heightmap.Types.WORLD_SURFACE_WG, LevelHeightAccessor.create(-64, 384), random));
        // The same column under another heightmap finds nothing.
        assertEquals(Integer.MIN_VALUE, HeightProbes.lookup(generator, 3, 4, Heightmap.Types.OCEAN_FLOOR_WG,
                LevelHeightAccessor.create(-64, 384), random), "another heightmap");
        // The same column and heightmap in a level with other bounds finds nothing.
        assertEquals(Integer.MIN_VALUE, HeightProbes.lookup(generator, 3, 4, Heightmap.Types.WORLD_SURFACE_WG,
                LevelHeightAccessor.create(0, 256), random), "a level of other bounds");

        CoverageReport fellBack = new CoverageReport();
        // One function routed to the interpreter is enough: a height remembered with this state is
        // not found again.
        fellBack.interpreterRouted("final_density", "a function without a lowering");
        State partial = new State(fellBack);
        HeightProbes.remember(generator, 3, 4, Heightmap.Types.WORLD_SURFACE_WG, LevelHeightAccessor.create(-64, 384), partial, 77);
        assertEquals(Integer.MIN_VALUE, HeightProbes.lookup(generator, 3, 4, Heightmap.Types.WORLD_SURFACE_WG,
                LevelHeightAccessor.create(-64, 384), partial), "programs with fallbacks");

        // An empty anonymous subclass differs from the generator only by its class, and nothing
        // remembered for it is found.
        NoiseBasedChunkGenerator modded = new NoiseBasedChunkGenerator(new MultiNoiseBiomeSource(
                new Climate.ParameterList<>(List.of())), Holder.direct(SETTINGS)) {};
        HeightProbes.remember(modded, 3, 4, Heightmap.Types.WORLD_SURFACE_WG, LevelHeightAccessor.create(-64, 384), random, 77);
        assertEquals(Integer.MIN_VALUE, HeightProbes.lookup(modded, 3, 4, Heightmap.Types.WORLD_SURFACE_WG,
                LevelHeightAccessor.create(-64, 384), random), "a generator subclass");
    }
}
