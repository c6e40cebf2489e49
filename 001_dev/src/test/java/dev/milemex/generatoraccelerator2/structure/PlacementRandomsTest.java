package dev.milemex.generatoraccelerator2.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.LegacyRandomSource;

import org.junit.jupiter.api.Test;

class PlacementRandomsTest {

    @Test
    void reusedLegacyRandomDrawsWhatAFreshOneDraws() {
        for (long seed : new long[] {0L, 42L, -7_123_456_789L}) {
            RandomSource reused = PlacementRandoms.legacy(seed);
            reused.nextInt(5); // left part-used by the last caller
            RandomSource again = PlacementRandoms.legacy(seed);
            RandomSource fresh = new LegacyRandomSource(seed);
            for (int i = 0; i < 8; i++) assertEquals(fresh.nextInt(1000), again.nextInt(1000), "seed " + seed);
            assertEquals(fresh.nextLong(), again.nextLong());
        }
    }
}
