package dev.milemex.generatoraccelerator2.aquifer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.milemex.generatoraccelerator2.MixinTestHost;
import dev.milemex.generatoraccelerator2.compat.MixinTargets;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.server.level.ColumnPos;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.Strategy;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The surface levels noise chunks share: the noise-chunk mixin asks its chunk's
 * {@link SurfaceLevelCache} before computing a column's preliminary surface level and puts what it
 * computed there, so a later chunk of the same random state and layout is answered from it.
 */
class SurfaceLevelCacheTest {

    /** A preliminary surface level that varies over the columns, below and above zero. */
    private static final DensityFunction SURFACE = new DensityFunction.SimpleFunction() {
        // Example: at x 0, z 32 the level is 64.5 - 6.72 = 57.78.
        @Override public double compute(FunctionContext c) { return 0.37 * c.blockX() - 0.21 * c.blockZ() + 64.5; }
        @Override public double minValue() { return Double.NEGATIVE_INFINITY; }
        @Override public double maxValue() { return Double.POSITIVE_INFINITY; }
        @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { throw new UnsupportedOperationException(); }
    };

    private static NoiseGeneratorSettings settings(NoiseSettings noise) {
        DensityFunction zero = DensityFunctions.constant(0.0);
        NoiseRouter router = new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, SURFACE,
                zero, zero, zero, zero);
        return new NoiseGeneratorSettings(noise, Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(),
                router, null, List.of(), 63, false, true, false, false);
    }

    private static final NoiseSettings OVERWORLD = new NoiseSettings(-64, 384, 1, 2);

    // Standing in for the mixin plugin's finding that no other mod changes the surface level,
    // without leaving a record behind for the plugin's own tests.
    @BeforeAll
    static void inspected() {
        // This is set for the whole class and cleared once all its tests have run.
        System.setProperty(MixinTargets.SURFACE_LEVEL_FORCE, "true");
    }

    @AfterAll
    static void forgotten() {
        System.clearProperty(MixinTargets.SURFACE_LEVEL_FORCE);
    }

    /** Runs in a host of its own: the game's noise chunks, or those with the surface-level mixin merged. */
    static final class Scenario {
        private static ProtoChunk chunk(int x, int z) {
            IdMapper<Holder<Biome>> biomes = new IdMapper<>();
            Holder<Biome> plains = Holder.direct(new Biome(null));
            biomes.add(plains);
            return new ProtoChunk(new ChunkPos(x, z), UpgradeData.EMPTY, LevelHeightAccessor.create(-64, 384),
                    new PalettedContainerFactory(Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY),
                            Blocks.AIR.defaultBlockState(), null, Strategy.createForBiomes(biomes), plains, null), null);
        }

        /**
         * A chunk's noise reads the levels of its columns and of its neighbour's first; then the
         * neighbour's noise reads its own. Its levels, and how many came from the shared levels.
         */
        static Object[] neighbourLevels() {
            // What the mixin plugin records when no other mod changes the surface level.
            MixinTargets.recordSurfaceLevel(List.of());
            NoiseGeneratorSettings settings = settings(OVERWORLD);
            RandomState state = RandomState.create(settings, null, 42L);
            // What the random-state mixin declares for a router whose levels don't depend on the chunk.
            SurfaceLevelCache.register(state, true);
            NoiseChunk first = NoiseChunk.forChunk(chunk(-1, 2), state, Beardifier.EMPTY, settings, (x, y, z) -> null, Blender.empty());
            // x -16 to 15 covers the first chunk's own columns and all of its neighbour's, z 32 to
            // 47.
            for (int x = -16; x < 16; x++) for (int z = 32; z < 48; z++) first.preliminarySurfaceLevel(x, z);
            // The counter is cumulative, so only the difference counts the second chunk's hits.
            long hits = SurfaceLevelCache.HITS.sum();
            NoiseChunk second = NoiseChunk.forChunk(chunk(0, 2), state, Beardifier.EMPTY, settings, (x, y, z) -> null, Blender.empty());
            int[] levels = new int[16 * 16];
            // Index is x * 16 + (z - 32), the order the plain game run fills too.
            for (int x = 0; x < 16; x++) for (int z = 32; z < 48; z++) levels[x * 16 + z - 32] = second.preliminarySurfaceLevel(x, z);
            return new Object[] {levels, SurfaceLevelCache.HITS.sum() - hits};
        }
    }

    @Test
    void aLaterChunkGetsTheLevelsAnEarlierChunkComputed() throws Throwable {
        Object[] game = (Object[]) MixinTestHost.call(Scenario.class, "neighbourLevels", null);
        Object[] shared = (Object[]) MixinTestHost.call(Scenario.class, "neighbourLevels", MixinTestHost.PLUGIN,
                "dev.milemex.generatoraccelerator2.mixin.aquifer.NoiseChunkSurfaceMixin");
        assertArrayEquals((int[]) game[0], (int[]) shared[0]);
        // Each of the second chunk's 4 x 4 quart columns came from what the first one computed.
        assertEquals(16L, shared[1]);
    }

    @Test
    void levelsOutsideTheEncodingAreRecomputedAndNoSurfaceIsKept() {
        RandomState state = RandomState.create(settings(OVERWORLD), null, 1L);
        SurfaceLevelCache.register(state, true);
        SurfaceLevelCache cache = SurfaceLevelCache.forChunk(state, OVERWORLD, Blender.empty());
        // Integer.MAX_VALUE is stored and read back as itself, even though it is far outside
        // ordinary levels.
        cache.put(ColumnPos.asLong(8, 8), Integer.MAX_VALUE);
        assertEquals(Integer.MAX_VALUE, cache.get(ColumnPos.asLong(8, 8)));
        // 40000 is outside what the cache can encode, so it is not kept and the get answers MISS,
        // telling the caller to recompute.
        cache.put(ColumnPos.asLong(12, 8), 40000);
        assertEquals(SurfaceLevelCache.MISS, cache.get(ColumnPos.asLong(12, 8)));
        cache.put(ColumnPos.asLong(16, 8), -32000);
        assertEquals(-32000, cache.get(ColumnPos.asLong(16, 8)));
        // Only quart-aligned columns are keyed.
        cache.put(ColumnPos.asLong(17, 8), 70);
        assertEquals(SurfaceLevelCache.MISS, cache.get(ColumnPos.asLong(17, 8)));
    }

    @Test
    void chunksShareOnlyWithinOneStateAndLayoutAndUnblended() {
        RandomState state = RandomState.create(settings(OVERWORLD), null, 2L);
        // Not declared by the random-state mixin: nothing is shared.
        assertNull(SurfaceLevelCache.forChunk(state, OVERWORLD, Blender.empty()));
        SurfaceLevelCache.register(state, false);
        assertNull(SurfaceLevelCache.forChunk(state, OVERWORLD, Blender.empty()));
        SurfaceLevelCache.register(state, true);
        SurfaceLevelCache cache = SurfaceLevelCache.forChunk(state, OVERWORLD, Blender.empty());
        // A separate but equal NoiseSettings record finds the same cache, so the layout is matched
        // by value.
        assertSame(cache, SurfaceLevelCache.forChunk(state, new NoiseSettings(-64, 384, 1, 2), Blender.empty()));
        // Another height probes another range, so it has its own levels.
        assertNotSame(cache, SurfaceLevelCache.forChunk(state, new NoiseSettings(-64, 256, 1, 2), Blender.empty()));
        // A blended chunk's levels are its own.
        assertNull(SurfaceLevelCache.forChunk(state, OVERWORLD, new Blender() { }));
        // The config switch (or its diagnostic override) turns sharing off.
        SurfaceLevelCache.override = false;
        try {
            assertNull(SurfaceLevelCache.forChunk(state, OVERWORLD, Blender.empty()));
        } finally {
            // Resetting to null returns control to the config for later tests.
            SurfaceLevelCache.override = null;
        }
    }
}
