// Stand-in for Minecraft's StructureManager: only the members this project calls.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Structure starts and references, read from and written to the chunks of a level. */
public class StructureManager {
    private final LevelAccessor level;

    public StructureManager(LevelAccessor level) { this.level = level; }

    /**
     * Minecraft throws when the region's level differs; this stub never checks.
     */
    public StructureManager forWorldGenRegion(WorldGenRegion region) { return new StructureManager(region); }

    /** The valid starts of matching structures that the chunk at pos references. */
    public List<StructureStart> startsForStructure(ChunkPos pos, Predicate<Structure> matcher) {
        List<StructureStart> out = new ArrayList<>();
        for (Map.Entry<Structure, LongSet> e : level.getChunk(pos.x(), pos.z()).getAllReferences().entrySet()) {
            if (!matcher.test(e.getKey())) continue;
            for (long ref : e.getValue()) {
                StructureStart start = level.getChunk(ChunkPos.getX(ref), ChunkPos.getZ(ref)).getStartForStructure(e.getKey());
                if (start != null && start.isValid()) out.add(start);
            }
        }
        return out;
    }

    public void addReferenceForStructure(SectionPos pos, Structure structure, long reference, ChunkAccess chunk) {
        chunk.addReferenceForStructure(structure, reference);
    }
}
