package dev.milemex.generatoraccelerator2.structure;

import dev.milemex.generatoraccelerator2.Ga2Log;
import dev.milemex.generatoraccelerator2.features.modded.FeatureSafetyScan;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.level.levelgen.structure.Structure;

import org.slf4j.Logger;

/**
 * Decides which non-vanilla structure classes have their starts serialized under
 * one shared lock, based on a scan of their code for shared mutable state.
 */
public final class ModdedStructures {
    private ModdedStructures() {}

    private static final Logger LOGGER = Ga2Log.get("Structures");

    /** The lock every flagged structure's starts are serialized under. */
    private static final Object SHARED_LOCK = new Object();

    /** Static fields the scan is told to ignore. */
    private static final Set<String> REVIEWED = Set.of(
            "com/github/alexmodguy/alexscaves/server/level/biome/ACBiomeRarity.biomeSize",
            "com/github/alexmodguy/alexscaves/server/level/biome/ACBiomeRarity.seperationDistance",
            "com/github/alexmodguy/alexscaves/server/level/biome/ACBiomeRarity.initialized",
            "com/github/alexmodguy/alexscaves/server/level/structure/piece/AbstractCaveGenerationStructurePiece.replaceBiomesError",
            "com/bobmowzie/mowziesmobs/server/entity/umvuthana/EntityUmvuthi.HEALTH_LOST_BETWEEN_SUNBLOCKERS",
            "net/mehvahdjukaar/supplementaries/common/worldgen/WaySignStructure.VALID_BIOMES");

    /** nothing to serialize — caches the fast path. */
    private static final Object NONE = new Object();

    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

    /**
     * ClassValue computes the scan at most once per class and caches it for the class's lifetime.
     */
    private static final ClassValue<Object> LOCKS = new ClassValue<>() {
        @Override
        protected Object computeValue(Class<?> type) {
            // Vanilla classes are never scanned.
            if (type.getName().startsWith("net.minecraft.")) return NONE;
            String shared;
            try {
                // A null result means no shared mutable state was found; fields in REVIEWED are
                // ignored by the scan.
                shared = FeatureSafetyScan.sharedState(type, true, 4000, true, REVIEWED);
            } catch (Throwable t) {
                // A structure whose code couldn't be checked is serialized.
                shared = "its code could not be checked (" + t + ")";
            }
            if (shared == null) return NONE;
            // The set keeps the log to one line per class name even if the value is recomputed.
            if (LOGGED.add(type.getName()))
                LOGGER.info("structure {}: {} -> starts serialized", type.getName(), shared);
            return SHARED_LOCK;
        }
    };

    /** The lock this structure's placements must hold, or null if it may place freely. */
    public static @Nullable Object lock(Structure structure) {
        Object lock = LOCKS.get(structure.getClass());
        // NONE stands in for null because ClassValue cannot cache a null result.
        return lock == NONE ? null : lock;
    }
}
