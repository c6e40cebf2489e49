/*
 * Checks RingBounds.never, which says a concentric-rings placement can have no chunk at x, z,
 * against the game's ring layout. ringPositions rebuilds the stronghold positions for a seed and
 * moves each as near the origin as a biome search could, so the bound must reject none of them
 * over every seed tried. The State fixture exposes its ring-position futures so tests can leave
 * them missing, pending, failed or done. ANSWERED_EARLY counts answers given while positions were
 * still pending, and ENABLED switches the check off.
 */
package dev.milemex.generatoraccelerator2.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.mixin.scheduling.ChunkGeneratorStructureStateAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RingBoundsTest {

    /** The structure state as the Mixin host makes it: it exposes its ring position futures. */
    static final class State extends ChunkGeneratorStructureState implements ChunkGeneratorStructureStateAccessor {
        /**
         * Keyed by placement; a missing key, a pending future, a failed future and a completed one
         * are each a case below.
         */
        final Map<ConcentricRingsStructurePlacement, CompletableFuture<List<ChunkPos>>> rings = new HashMap<>();

        State() {
            // The test fills rings by hand rather than through the state's own setup.
            super(List.of());
        }

        @Override
        public Map<ConcentricRingsStructurePlacement, CompletableFuture<List<ChunkPos>>> ga2$ringPositions() {
            return rings;
        }
    }

    private static ConcentricRingsStructurePlacement strongholds() {
        // The overworld's strongholds: distance 32, spread 3, count 128.
        return new ConcentricRingsStructurePlacement(Vec3i.ZERO, StructurePlacement.FrequencyReductionMethod.DEFAULT,
                1.0f, 0, Optional.empty(), 32, 3, 128);
    }

    /**
     * The game's ring positions for {@code seed}, each moved by the farthest biome search (112 blocks,
     * 7 chunks on each axis) toward the origin: the nearest a placement chunk can be.
     */
    private static List<ChunkPos> ringPositions(long seed, int distance, int spread, int count) {
        RandomSource random = RandomSource.create(seed);
        // The first position's angle is a random fraction of a full turn.
        double angle = random.nextDouble() * Math.PI * 2.0;
        int ring = 0;
        int inRing = 0;
        List<ChunkPos> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Distance in chunks: with distance 32, ring 0 and a draw of 0.5 it is 4 * 32 = 128;
            // each later ring adds 6 * 32 = 192, and the draw moves it by up to 40 either way (32
            // * 2.5 / 2).
            double d = 4 * distance + distance * ring * 6 + (random.nextDouble() - 0.5) * (distance * 2.5);
            int x = (int) Math.round(Math.cos(angle) * d);
            int z = (int) Math.round(Math.sin(angle) * d);
            // Each coordinate moves up to 7 chunks toward zero without crossing it: 128 becomes
            // 121, -3 becomes 0.
            out.add(new ChunkPos(x - Integer.signum(x) * Math.min(7, Math.abs(x)), z - Integer.signum(z) * Math.min(7, Math.abs(z))));
            // Positions in a ring are an even 2π / spread apart.
            angle += Math.PI * 2.0 / spread;
            if (++inRing == spread) {
                ring++;
                inRing = 0;
                // After the first ring (ring now 1), a spread of 3 grows by 2 * 3 / 2 = 3 to 6.
                spread += 2 * spread / (ring + 1);
                // Capped at the placements still to be made, so the last ring holds no more than
                // count - i.
                spread = Math.min(spread, count - i);
                angle += random.nextDouble() * Math.PI * 2.0;
            }
        }
        return out;
    }

    @BeforeAll
    static void inspected() {
        HookTargets.record(HookTargets.STRUCTURE_RING_BOUND, List.of());
    }

    @Test
    void neverOnlyAnswersForChunksNoRingPositionCanBe() {
        ConcentricRingsStructurePlacement placement = strongholds();
        State state = new State();
        state.rings.put(placement, new CompletableFuture<>()); // still being computed
        // The counter is static and shared with the other test, so only its change is compared.
        long early = RingBounds.ANSWERED_EARLY.sum();
        int answered = 0;
        for (long seed = 0; seed < 40; seed++) {
            // The set drops repeated chunks; up to 128 positions for each of 40 seeds.
            Set<ChunkPos> placements = new HashSet<>(ringPositions(seed, 32, 3, 128));
            for (ChunkPos p : placements) {
                // No chunk where a ring position can land may be ruled out.
                assertFalse(RingBounds.never(state, placement, p.x(), p.z()), "seed " + seed + " ring chunk " + p);
            }
        }
        // A 61 x 61 grid, every third chunk from -90 to 90, around the origin inside the inner
        // ring.
        for (int x = -90; x <= 90; x += 3) {
            for (int z = -90; z <= 90; z += 3) {
                if (RingBounds.never(state, placement, x, z)) answered++;
            }
        }
        assertTrue(answered > 1000, "answers inside the inner ring: " + answered);
        // The origin itself must be ruled out too.
        assertTrue(RingBounds.never(state, placement, 0, 0));
        // Every true answer while the future was pending must be counted exactly once: each grid
        // answer plus the origin.
        assertEquals(early + answered + 1, RingBounds.ANSWERED_EARLY.sum());
    }

    @Test
    void noAnswerWithoutSoundRingPositions() {
        ConcentricRingsStructurePlacement placement = strongholds();
        State state = new State();
        // With no future for the placement there is nothing to bound, so no answer is given.
        assertFalse(RingBounds.never(state, placement, 0, 0), "positions not registered");
        state.rings.put(placement, CompletableFuture.failedFuture(new IllegalStateException("no biome")));
        // A failed future gives no answer either.
        assertFalse(RingBounds.never(state, placement, 0, 0), "positions failed");
        state.rings.put(placement, CompletableFuture.completedFuture(List.of()));
        long early = RingBounds.ANSWERED_EARLY.sum();
        // A completed, empty list leaves no chunk where the structure can be, so the answer is
        // true, but it is not counted as early.
        assertTrue(RingBounds.never(state, placement, 1, 1));
        assertEquals(early, RingBounds.ANSWERED_EARLY.sum(), "answered after the positions were done");
        // ENABLED is static, so it is restored in finally to leave it on for other tests even when
        // an assertion fails.
        RingBounds.ENABLED = false;
        try {
            assertFalse(RingBounds.never(state, placement, 1, 1), "switched off");
        } finally {
            RingBounds.ENABLED = true;
        }
    }
}
