// Stand-in for Minecraft's ConcentricRingsStructurePlacement: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public class ConcentricRingsStructurePlacement extends StructurePlacement {
    private final int distance;
    private final int spread;
    private final int count;

    public ConcentricRingsStructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod,
            float frequency, int salt, Optional<ExclusionZone> exclusionZone, int distance, int spread, int count) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
        this.distance = distance;
        this.spread = spread;
        this.count = count;
    }

    public int distance() { return distance; }

    /** Whether the chunk is one of the rings' chunks in the level. */
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int x, int z) {
        List<ChunkPos> positions = state.getRingPositionsFor(this);
        return positions != null && positions.contains(new ChunkPos(x, z));
    }
}
