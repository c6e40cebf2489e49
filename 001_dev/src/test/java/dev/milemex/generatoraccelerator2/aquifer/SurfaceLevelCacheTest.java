package dev.milemex.generatoraccelerator2.aquifer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.compat.MixinTargets;

import java.util.List;

import net.minecraft.server.level.ColumnPos;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.block.Blocks;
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
        System.setProperty(MixinTargets.SURFACE_LEVEL_FORCE, "true");
    }

    @AfterAll
    static void forgotten() {
        System.clearProperty(MixinTargets.SURFACE_LEVEL_FORCE);
    }

    @Test
    void aLaterChunkGetsTheLevelsAnEarlierChunkComputed() {
        NoiseGeneratorSettings settings = settings(OVERWORLD);
        RandomState state = RandomState.create(settings, null, 42L);
        // What the random-state mixin declares for a router whose levels don't depend on the chunk.
        SurfaceLevelCache.register(state, true);
        NoiseChunk plain = NoiseChunk.forChunk(null, state, Beardifier.EMPTY, settings, (x, y, z) -> null, Blender.empty());

        SurfaceLevelCache first = SurfaceLevelCache.forChunk(state, OVERWORLD, Blender.empty());
        assertNotNull(first);
        for (int x = -200; x <= 200; x += 4) {
            for (int z = -200; z <= 200; z += 4) {
                long column = ColumnPos.asLong(x, z);
                if (first.get(column) == SurfaceLevelCache.MISS) first.put(column, plain.preliminarySurfaceLevel(x, z));
            }
        }
        SurfaceLevelCache second = SurfaceLevelCache.forChunk(state, OVERWORLD, Blender.empty());
        int hits = 0;
        for (int x = -200; x <= 200; x += 4) {
            for (int z = -200; z <= 200; z += 4) {
                int shared = second.get(ColumnPos.asLong(x, z));
                // Columns sharing a slot evict each other, but a slot never answers for another column.
                if (shared == SurfaceLevelCache.MISS) continue;
                hits++;
                assertEquals(plain.preliminarySurfaceLevel(x, z), shared, x + "," + z);
            }
        }
        // Most of the 101 x 101 columns are still there.
        assertTrue(hits > 101 * 101 / 2, "hits " + hits);
    }

    @Test
    void levelsOutsideTheEncodingAreRecomputedAndNoSurfaceIsKept() {
        RandomState state = RandomState.create(settings(OVERWORLD), null, 1L);
        SurfaceLevelCache.register(state, true);
        SurfaceLevelCache cache = SurfaceLevelCache.forChunk(state, OVERWORLD, Blender.empty());
        cache.put(ColumnPos.asLong(8, 8), Integer.MAX_VALUE);
        assertEquals(Integer.MAX_VALUE, cache.get(ColumnPos.asLong(8, 8)));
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
            SurfaceLevelCache.override = null;
        }
    }
}
