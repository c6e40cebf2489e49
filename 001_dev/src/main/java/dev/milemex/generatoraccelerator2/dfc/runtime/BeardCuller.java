/*
 * Builds flat integer boxes from a Beardifier's rigid pieces and jigsaw junctions, so callers can
 * ask whether a block-space box touches any of them. of() reads both lists through the accessor
 * and stores six ints per kept entry (min and max for x, y and z). intersects() then scans only
 * the filled entries. mayCull() says whether this check may be used at all.
 */
package dev.milemex.generatoraccelerator2.dfc.runtime;

import dev.milemex.generatoraccelerator2.beardifier.BeardBounds;
import dev.milemex.generatoraccelerator2.beardifier.BeardExtras;
import dev.milemex.generatoraccelerator2.beardifier.EnhancedBeard;
import dev.milemex.generatoraccelerator2.compat.MixinTargets;
import dev.milemex.generatoraccelerator2.mixin.dfc.BeardifierAccessor;

import java.util.List;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

public final class BeardCuller {
    /**
     * All three conditions must hold, and when BeardExtras is present the decision is left to its
     * cullable() check.
     */
    public static boolean mayCull(Beardifier beardifier) {
        return EnhancedBeard.testChunks == null
            && MixinTargets.beardCullingAllowed()
            && (!BeardExtras.present() || BeardExtras.cullable(beardifier));
    }

    private final int[] ranges;

    private final int count;

    private BeardCuller(int[] ranges, int count) {
        this.ranges = ranges;
        this.count = count;
    }

    public int count() {
        return this.count;
    }

    public static BeardCuller of(Beardifier beardifier) {
        BeardifierAccessor acc = (BeardifierAccessor) beardifier;

        List<Beardifier.Rigid> pieces = acc.ga2$pieces();
        List<JigsawJunction> junctions = acc.ga2$junctions();
        // Sized for every piece and junction. Skipped pieces don't advance i, so count can be
        // smaller than capacity and trailing slots stay unused.
        int[] ranges = new int[(pieces.size() + junctions.size()) * 6];
        int i = 0;
        for (Beardifier.Rigid rigid : pieces) {
            int code = BeardBounds.code(rigid.terrainAdjustment());
            if (code == 0) {
                continue;
            }
            // Code -1 writes the whole int range on every axis, so intersects() always returns
            // true once this entry is reached.
            if (code == -1) {
                int b = i * 6;
                ranges[b + 0] = ranges[b + 2] = ranges[b + 4] = Integer.MIN_VALUE;
                ranges[b + 1] = ranges[b + 3] = ranges[b + 5] = Integer.MAX_VALUE;
            } else {
                BeardBounds.piece(rigid.box(), code, rigid.groundLevelDelta(), ranges, i * 6);
            }
            i++;
        }
        for (JigsawJunction junction : junctions) {
            BeardBounds.junction(junction, ranges, i * 6);
            i++;
        }
        return new BeardCuller(ranges, i);
    }

    public boolean intersects(int x0, int y0, int z0, int x1, int y1, int z1) {
        int[] r = this.ranges;
        for (int i = 0; i < this.count; i++) {
            int b = i * 6;
            // Both ends are inclusive: a stored x range 0..15 and a query x range 15..20 overlap.
            if (x1 >= r[b + 0] && x0 <= r[b + 1] && y1 >= r[b + 2] && y0 <= r[b + 3]
                    && z1 >= r[b + 4] && z0 <= r[b + 5]) {
                return true;
            }
        }
        return false;
    }
}
