/*
 * Checks that the random sources PlacementRandoms hands out for reuse, once seeded again, draw
 * exactly what freshly made ones draw, so reusing them changes no placement. legacy(seed) is tried
 * after the previous user left it part-used. worldgen() is tried after the game's large-feature
 * reseeding calls.
 */
package dev.milemex.generatoraccelerator2.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;

import org.junit.jupiter.api.Test;

class PlacementRandomsTest {

    @Test
    void reusedLegacyRandomDrawsWhatAFreshOneDraws() {
        // A zero, a small positive and a large negative seed.
        for (long seed : new long[] {0L, 42L, -7_123_456_789L}) {
            RandomSource reused = PlacementRandoms.legacy(seed);
            reused.nextInt(5); // left part-used by the last caller
            RandomSource again = PlacementRandoms.legacy(seed);
            RandomSource fresh = new LegacyRandomSource(seed);
            // Eight bounded ints and then a long must match the fresh source draw for draw.
            for (int i = 0; i < 8; i++) assertEquals(fresh.nextInt(1000), again.nextInt(1000), "seed " + seed);
            assertEquals(fresh.nextLong(), again.nextLong());
        }
    }

    @Test
    void sharedWorldgenRandomReseededDrawsWhatAFreshOneDraws() {
        // The frequency reducers reseed the shared random for each region, as the game seeds a new one.
        for (int region = -3; region <= 3; region++) {
            WorldgenRandom shared = PlacementRandoms.worldgen();
            shared.nextGaussian(); // left part-used by the last caller
            shared.setLargeFeatureWithSalt(12345L, region, -region * 7, 14357620);
            // The fresh random starts from seed 0, and setLargeFeatureWithSalt on the next line
            // seeds it exactly as the shared one.
            WorldgenRandom fresh = new WorldgenRandom(new LegacyRandomSource(0L));
            fresh.setLargeFeatureWithSalt(12345L, region, -region * 7, 14357620);
            assertEquals(fresh.nextFloat(), shared.nextFloat());
            // A second reseed checks setLargeFeatureSeed the same way, this time comparing
            // doubles.
            shared.setLargeFeatureSeed(99L, region, region);
            fresh.setLargeFeatureSeed(99L, region, region);
            assertEquals(fresh.nextDouble(), shared.nextDouble());
        }
    }
}
