// Stand-in for Minecraft's ChunkGeneratorStructureState: only the members this project calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/** The structure sets a generator may place in a level. */
public class ChunkGeneratorStructureState {
    private final List<Holder<StructureSet>> possibleStructureSets;
    /** The chunks of each concentric-rings placement's structures, as they are worked out. */
    private final Map<ConcentricRingsStructurePlacement, CompletableFuture<List<ChunkPos>>> ringPositions = new HashMap<>();

    public ChunkGeneratorStructureState(List<Holder<StructureSet>> possibleStructureSets) {
        this.possibleStructureSets = possibleStructureSets;
    }

    public List<Holder<StructureSet>> possibleStructureSets() { return possibleStructureSets; }

    /** The placement's ring chunks, waiting for their search to finish; null for a placement with none. */
    public List<ChunkPos> getRingPositionsFor(ConcentricRingsStructurePlacement placement) {
        // Nothing fills the map here, so this always gives null, unlike Minecraft.
        CompletableFuture<List<ChunkPos>> positions = ringPositions.get(placement);
        return positions != null ? positions.join() : null;
    }
}
