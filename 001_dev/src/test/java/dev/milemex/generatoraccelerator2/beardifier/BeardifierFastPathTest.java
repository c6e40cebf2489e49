package dev.milemex.generatoraccelerator2.beardifier;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.MixinTestHost;
import dev.milemex.generatoraccelerator2.compat.MixinTargets;

import java.util.List;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

import org.junit.jupiter.api.Test;

/**
 * The beardifier piece index: the beardifier mixin sums, for a block, only the pieces and junctions
 * whose {@link BeardBounds} range holds it, and must give the game's density; and the gates that
 * route a beardifier to the index or leave it vanilla.
 */
class BeardifierFastPathTest {

    private static final BoundingBox BOX = new BoundingBox(0, 64, 0, 9, 70, 7);

    /** Runs in a host of its own: the game's beardifier, or the one with the project's mixin merged. */
    static final class Scenario {
        /** The densities over the blocks around some pieces and junctions; the verified and differing counts. */
        static Object[] densities() {
            MixinTargets.recordBeardifier(List.of());
            // Every adjustment is covered, including NONE, which the index must drop, and a
            // negative ground level delta.
            List<Beardifier.Rigid> pieces = List.of(
                    new Beardifier.Rigid(BOX, TerrainAdjustment.BURY, 1),
                    new Beardifier.Rigid(new BoundingBox(6, 60, -4, 20, 75, 5), TerrainAdjustment.BEARD_THIN, 0),
                    new Beardifier.Rigid(new BoundingBox(-10, 66, 10, -2, 80, 22), TerrainAdjustment.BEARD_BOX, 2),
                    new Beardifier.Rigid(new BoundingBox(25, 50, 15, 33, 58, 30), TerrainAdjustment.ENCAPSULATE, 0),
                    new Beardifier.Rigid(new BoundingBox(0, 64, 0, 40, 70, 40), TerrainAdjustment.NONE, 0),
                    new Beardifier.Rigid(new BoundingBox(30, 64, -10, 35, 66, -5), TerrainAdjustment.BEARD_THIN, -3));
            List<JigsawJunction> junctions = List.of(new JigsawJunction(5, 66, 3), new JigsawJunction(28, 59, 20));
            // Samples run x -25 to 49, y 35 to 105 and z -25 to 49, past the affected box on every
            // side. That gives 75 * 71 * 75 = 399,375 blocks, of which 70 * 61 * 66 = 281,820 lie
            // inside the box.
            Beardifier beardifier = new Beardifier(pieces, junctions, new BoundingBox(-20, 40, -20, 50, 100, 45));
            double[] out = new double[75 * 71 * 75];
            int i = 0;
            for (int x = -25; x < 50; x++)
                for (int y = 35; y < 106; y++)
                    for (int z = -25; z < 50; z++)
                        out[i++] = beardifier.compute(new DensityFunction.SinglePointContext(x, y, z));
            return new Object[] {out, BeardifierFastPath.VERIFIED.get(), BeardifierFastPath.DIFFERING.get()};
        }
    }

    @Test
    void thePieceIndexGivesTheGamesDensity() throws Throwable {
        Object[] game = (Object[]) MixinTestHost.call(Scenario.class, "densities", null);
        // Every answer of the index is also checked against the game's own sum, by the project's verification.
        System.setProperty("generatoraccelerator2.verify.beardifier", "1");
        Object[] fast;
        try {
            fast = (Object[]) MixinTestHost.call(Scenario.class, "densities", MixinTestHost.PLUGIN,
                    "dev.milemex.generatoraccelerator2.mixin.beardifier.BeardifierMixin");
        } finally {
            System.clearProperty("generatoraccelerator2.verify.beardifier");
        }
        assertArrayEquals((double[]) game[0], (double[]) fast[0]);
        // Inside the affected box the index answered (outside it the game's body does).
        assertTrue((Long) fast[1] > 200_000, "verified " + fast[1]);
        assertEquals(0L, fast[2]);
    }

    @Test
    void pieceCodesAndRangesAtTheEdges() {
        assertEquals(BeardBounds.NONE, BeardBounds.code(TerrainAdjustment.NONE));
        // A piece that adds nothing has no range: the index drops it before asking.
        assertThrows(IllegalArgumentException.class, () -> BeardBounds.piece(BOX, BeardBounds.NONE, 0, new int[6], 0));
        // Near the int limits the padding saturates rather than wraps.
        int[] out = new int[6];
        BeardBounds.piece(new BoundingBox(Integer.MAX_VALUE - 1, 0, 0, Integer.MAX_VALUE, 0, 0),
                BeardBounds.ENCAPSULATE, 0, out, 0);
        // ENCAPSULATE pads by 12: x min is MAX - 1 - 12 = MAX - 13, and x max would pass MAX so it
        // stays at MAX. y and z at 0 become -12 to 12.
        assertArrayEquals(new int[] {Integer.MAX_VALUE - 13, Integer.MAX_VALUE, -12, 12, -12, 12}, out);
        // Such coordinates keep the fast path off for the piece's beardifier.
        assertFalse(BeardBounds.sane(Integer.MAX_VALUE - 1));
        // -(2^29) + 1 = -536,870,911 still counts as sane.
        assertTrue(BeardBounds.sane(-(1 << 29) + 1));
    }

    @Test
    void gatesRouteOnlyAPlainBeardifierToTheIndexWhileTheSwitchIsOn() {
        Beardifier plain = new Beardifier(List.of(), List.of(), BOX);
        Beardifier subclass = new Beardifier(List.of(), List.of(), BOX) { };
        // Standing in for the mixin plugin's finding that no other mod changes compute (which
        // the plugin's own tests cover), without leaving a record behind for them.
        System.setProperty(MixinTargets.BEARDIFIER_FORCE, "true");
        try {
            assertTrue(BeardifierFastPath.enabledFor(plain));
            // A subclass may compute its own way; no recorded foreign steps means no extras path either.
            assertFalse(BeardifierFastPath.enabledFor(subclass));
            assertFalse(BeardifierFastPath.enabledWithExtras(plain));
            // The config switch (or its diagnostic override) turns the job off.
            BeardifierFastPath.override = false;
            assertFalse(BeardifierFastPath.enabledFor(plain));
        } finally {
            BeardifierFastPath.override = null;
            System.clearProperty(MixinTargets.BEARDIFIER_FORCE);
        }
    }

    @Test
    void verificationComparesBitForBit() {
        long before = BeardifierFastPath.DIFFERING.get();
        BeardifierFastPath.verified(0.25, 0.25, "same");
        assertEquals(before, BeardifierFastPath.DIFFERING.get());
        // 0.0 == -0.0 holds in Java, but their bits differ, and that difference is counted.
        BeardifierFastPath.verified(0.0, -0.0, "signed zero");
        assertEquals(before + 1, BeardifierFastPath.DIFFERING.get());
        // The vanilla sum runs with the flag set and leaves it clear, even when it throws.
        assertThrows(IllegalStateException.class, () -> BeardifierFastPath.vanilla(() -> { throw new IllegalStateException(); }));
        assertFalse(BeardifierFastPath.runningVanilla());
    }
}
