package dev.milemex.generatoraccelerator2.structure;

import com.google.common.collect.MapMaker;

import dev.milemex.generatoraccelerator2.compat.HookTargets;
import dev.milemex.generatoraccelerator2.mixin.scheduling.ChunkGeneratorStructureStateAccessor;
import dev.milemex.generatoraccelerator2.mixin.structure.StructurePlacementAccessor;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.Holder;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/**
 * Answers concentric-rings placement questions for chunks well inside the
 * innermost ring ({@code 2.75 * distance - 11} chunks) without waiting for the
 * ring positions to be computed.
 */
public final class RingBounds {
    private RingBounds() {}

    public static boolean ENABLED = !"false".equals(System.getProperty("generatoraccelerator2.ringBound"));

    public static final LongAdder ANSWERED_EARLY = new LongAdder();

    // Worst-case exclusion reach, per structure state and placement.
    private static final ConcurrentMap<ChunkGeneratorStructureState, Map<ConcentricRingsStructurePlacement, Integer>> REACH =
            new MapMaker().weakKeys().concurrencyLevel(4).makeMap();

    private static final HookTargets.Hook HOOK = HookTargets.hook("structures.ringBound");

    public static boolean enabled() {
        return ENABLED && HOOK.allowed();
    }

    /** The chunk radius inside which the innermost ring places nothing. */
    public static double innerRadius(ConcentricRingsStructurePlacement placement) {
        // For a distance of 32 this gives 2.75 * 32 - 11 = 77 chunks.
        return 2.75 * placement.distance() - 11.0;
    }

    /** Whether the chunk, pushed outward by {@code reach} on both axes, still lies inside the radius. */
    public static boolean inside(double innerRadius, int chunkX, int chunkZ, int reach) {
        // A radius of zero or less has no inside, and an unbounded reach can never fit.
        if (innerRadius <= 0.0 || reach == Integer.MAX_VALUE) return false;
        double a = Math.abs((double) chunkX) + reach;
        double b = Math.abs((double) chunkZ) + reach;
        // Squared distances avoid a square root; chunk (10, 20) with reach 5 gives 225 + 625 =
        // 850, inside a radius of 77 (5929).
        return a * a + b * b < innerRadius * innerRadius;
    }

    /**
     * True when the chunk lies inside the inner radius of a placement whose ring
     * positions are registered and haven't failed, so it can never be a placement chunk.
     */
    public static boolean never(ChunkGeneratorStructureState state, ConcentricRingsStructurePlacement placement, int chunkX, int chunkZ) {
        if (!enabled()) return false;
        CompletableFuture<?> positions = ((ChunkGeneratorStructureStateAccessor) state).ga2$ringPositions().get(placement);
        // A missing or failed ring computation gives no guarantee, so the normal path is taken.
        if (positions == null || positions.isCompletedExceptionally()) return false;
        if (!inside(innerRadius(placement), chunkX, chunkZ, 0)) return false;
        // Counted only when the answer came before the ring positions finished.
        if (!positions.isDone()) ANSWERED_EARLY.increment();
        return true;
    }

    /**
     * True when the chunk, widened by the worst-case exclusion reach toward this
     * placement, still lies inside the inner radius.
     */
    public static boolean startNeverWaits(ChunkGeneratorStructureState state, ConcentricRingsStructurePlacement placement, int chunkX, int chunkZ) {
        return enabled() && inside(innerRadius(placement), chunkX, chunkZ, reach(state, placement));
    }

    /**
     * The largest exclusion-zone chain length, in chunks, from any of the state's
     * structure sets to {@code placement}; Integer.MAX_VALUE when a chain loops.
     */
    static int reach(ChunkGeneratorStructureState state, ConcentricRingsStructurePlacement placement) {
        return REACH.computeIfAbsent(state, s -> new ConcurrentHashMap<>()).computeIfAbsent(placement, p -> {
            int best = -1;
            for (Holder<StructureSet> set : state.possibleStructureSets()) {
                int r = reach(p, set.value().placement(), new HashSet<>());
                // Any looping chain makes the whole reach unbounded, so the search stops at the
                // first one.
                if (r == Integer.MAX_VALUE) return Integer.MAX_VALUE;
                best = Math.max(best, r);
            }
            // With no set reaching the placement the best stays -1, clamped to 0 so inside() adds
            // no margin.
            return Math.max(best, 0);
        });
    }

    /** How far {@code from} can reach through exclusion zones ending at {@code target}; -1 if it can't. */
    private static int reach(StructurePlacement target, StructurePlacement from, Set<StructurePlacement> visiting) {
        int best = from == target ? 0 : -1;
        var zone = ((StructurePlacementAccessor) from).ga2$exclusionZone();
        var active = zone.orElse(null);
        if (active == null) return best;

        // A cycle in the exclusion chain has no bounded reach.
        var other = active.otherSet().value().placement();
        // The visiting set holds only the current chain, so reaching the same placement by two
        // separate paths is not a cycle.
        if (!visiting.add(other)) return Integer.MAX_VALUE;
        int r = reach(target, other, visiting);
        // Removing on the way back lets sibling chains revisit this placement.
        visiting.remove(other);

        if (r == Integer.MAX_VALUE) return r;
        // A chain that never reaches the target adds nothing; otherwise this zone's chunk count
        // adds to the downstream reach.
        return r < 0 ? best : Math.max(best, active.chunkCount() + r);
    }
}
