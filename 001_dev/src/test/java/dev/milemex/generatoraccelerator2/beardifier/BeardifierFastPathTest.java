package dev.milemex.generatoraccelerator2.beardifier;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.compat.MixinTargets;

import java.util.List;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

import org.junit.jupiter.api.Test;

/**
 * The beardifier piece index: the fast path sums, for a block, only the pieces and junctions whose
 * {@link BeardBounds} range holds it, so that range must hold every block the game's sum gets
 * density from them at; and the gates that route a beardifier to the index or leave it vanilla.
 */
class BeardifierFastPathTest {

    private static final BoundingBox BOX = new BoundingBox(0, 64, 0, 9, 70, 7);

    /** Every block around the box where the game's density is not zero lies in the index range. */
    private static int reachedOutsideRange(Beardifier beardifier, int[] range) {
        int outside = 0, reached = 0;
        for (int x = -30; x <= 40; x++) {
            for (int y = 30; y <= 105; y++) {
                for (int z = -30; z <= 38; z++) {
                    if (beardifier.compute(new DensityFunction.SinglePointContext(x, y, z)) == 0.0) continue;
                    reached++;
                    if (x < range[0] || x > range[1] || y < range[2] || y > range[3] || z < range[4] || z > range[5]) {
                        outside++;
                    }
                }
            }
        }
        assertTrue(reached > 0);
        return outside;
    }

    @Test
    void indexRangesHoldEveryBlockThePiecesAndJunctionsReach() {
        for (TerrainAdjustment adjustment : List.of(TerrainAdjustment.BURY, TerrainAdjustment.BEARD_THIN,
                TerrainAdjustment.BEARD_BOX, TerrainAdjustment.ENCAPSULATE)) {
            Beardifier beardifier = new Beardifier(List.of(new Beardifier.Rigid(BOX, adjustment, 1)), List.of(), BOX);
            int[] range = new int[6];
            BeardBounds.piece(BOX, BeardBounds.code(adjustment), 1, range, 0);
            assertEquals(0, reachedOutsideRange(beardifier, range), adjustment.name());
        }
        JigsawJunction junction = new JigsawJunction(5, 66, 3);
        int[] range = new int[6];
        BeardBounds.junction(junction, range, 0);
        assertEquals(0, reachedOutsideRange(new Beardifier(List.of(), List.of(junction), BOX), range));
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
        assertArrayEquals(new int[] {Integer.MAX_VALUE - 13, Integer.MAX_VALUE, -12, 12, -12, 12}, out);
        // Such coordinates keep the fast path off for the piece's beardifier.
        assertFalse(BeardBounds.sane(Integer.MAX_VALUE - 1));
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
        BeardifierFastPath.verified(0.0, -0.0, "signed zero");
        assertEquals(before + 1, BeardifierFastPath.DIFFERING.get());
        // The vanilla sum runs with the flag set and leaves it clear, even when it throws.
        assertThrows(IllegalStateException.class, () -> BeardifierFastPath.vanilla(() -> { throw new IllegalStateException(); }));
        assertFalse(BeardifierFastPath.runningVanilla());
    }
}
