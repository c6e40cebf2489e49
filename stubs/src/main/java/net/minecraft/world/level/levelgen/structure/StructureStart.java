// Stand-in for Minecraft's StructureStart: only the members this project calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public final class StructureStart {
    private final Structure structure;
    private final BoundingBox boundingBox;

    /** A start without pieces has no box and is not valid. */
    public StructureStart(Structure structure, BoundingBox boundingBox) {
        this.structure = structure;
        this.boundingBox = boundingBox;
    }

    public boolean isValid() { return boundingBox != null; }
    public BoundingBox getBoundingBox() { return boundingBox; }
    public Structure getStructure() { return structure; }

    /** Places the start's pieces that reach into the chunk box; this stand-in holds no pieces, so nothing is placed. */
    public void placeInChunk(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos) {
    }
}
