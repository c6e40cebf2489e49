// Stand-in for Minecraft's ChunkGeneratorStructureState: only the members this project calls.
package net.minecraft.world.level.chunk;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/** The structure sets a generator may place in a level. */
public class ChunkGeneratorStructureState {
    private final List<Holder<StructureSet>> possibleStructureSets;

    public ChunkGeneratorStructureState(List<Holder<StructureSet>> possibleStructureSets) {
        this.possibleStructureSets = possibleStructureSets;
    }

    public List<Holder<StructureSet>> possibleStructureSets() { return possibleStructureSets; }
}
