/*
 * Links a chunk to the structure starts near it. It visits every chunk in the 17 by 17 square
 * centred on the chunk and reads each one's map of starts. For each valid start whose bounding box
 * overlaps the chunk's 16 by 16 block area, it adds a reference through the StructureManager at
 * the chunk's bottom section, pointing at the start's source chunk. Any exception while checking
 * or adding one start is replaced by the one StructureReferences.crash builds.
 */
package dev.milemex.generatoraccelerator2.mixin.structure;

import dev.milemex.generatoraccelerator2.mixin.scheduling.ChunkAccessAccessor;
import dev.milemex.generatoraccelerator2.structure.StructureReferences;

import java.util.Map;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Adds a reference in a chunk to every valid structure start within eight chunks whose bounding box
 * reaches into it.
 *
 * <p>The starts of a plain proto chunk are read straight from its field rather than through
 * {@code getAllStarts()}.
 */
@Mixin(value = ChunkGenerator.class, priority = 5000)
public abstract class StructureReferencesMixin {
    @Unique
    private void ga2$createReferences(WorldGenLevel level, StructureManager structureManager, ChunkAccess chunk) {
        ChunkPos chunkpos = chunk.getPos();
        int chunkX = chunkpos.x();
        int chunkZ = chunkpos.z();
        // Block bounds of this chunk: with chunkX 2, minBlockX is 32 and the overlap test covers
        // blocks 32 to 47.
        int minBlockX = chunkpos.getMinBlockX();
        int minBlockZ = chunkpos.getMinBlockZ();
        // The bottom section of the chunk is the position given for every reference added.
        SectionPos sectionpos = SectionPos.bottomOf(chunk);

        // A radius of 8 in each direction gives 17 × 17 = 289 source chunks, including the chunk
        // itself.
        for(int sourceX = chunkX - 8; sourceX <= chunkX + 8; ++sourceX) {
            for(int sourceZ = chunkZ - 8; sourceZ <= chunkZ + 8; ++sourceZ) {
                ChunkAccess source = level.getChunk(sourceX, sourceZ);
                // The exact class comparison means subclasses of ProtoChunk still go through
                // getAllStarts().
                Map<Structure, StructureStart> starts = source.getClass() == ProtoChunk.class
                        ? ((ChunkAccessAccessor)source).ga2$structureStarts() : source.getAllStarts();
                // Source chunks without starts are skipped before their position is packed.
                if (starts.isEmpty()) continue;
                // Packed once per source chunk and shared by all of that chunk's starts.
                long sourcePos = ChunkPos.pack(sourceX, sourceZ);

                for(StructureStart structurestart : starts.values()) {
                    try {
                        // The overlap test uses inclusive block bounds in x and z only; height is
                        // not checked.
                        if (structurestart.isValid() && structurestart.getBoundingBox().intersects(minBlockX, minBlockZ, minBlockX + 15, minBlockZ + 15)) {
                            // A source chunk holding several overlapping starts adds one reference
                            // per start.
                            structureManager.addReferenceForStructure(sectionpos, structurestart.getStructure(), sourcePos, chunk);
                        }
                    } catch (Exception exception) {
                        // The exception from crash is thrown, so the first failing start ends the
                        // whole pass.
                        throw StructureReferences.crash(level, structurestart, exception);
                    }
                }
            }
        }
    }
}
