/*
 * Mixin accessor that lets other code read and replace a chunk's noise chunk, and read its height
 * accessor and its map of structure starts, without reflection.
 */
package dev.milemex.generatoraccelerator2.mixin.scheduling;

import java.util.Map;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Direct field access to a ChunkAccess's internals.
@Mixin(ChunkAccess.class)
public interface ChunkAccessAccessor {
    @Accessor("noiseChunk") NoiseChunk ga2$noiseChunk();

    /**
     * Writes the field in place, so other code can swap the noise chunk a chunk holds.
     */
    @Accessor("noiseChunk") void ga2$setNoiseChunk(NoiseChunk noiseChunk);

    @Accessor("levelHeightAccessor") LevelHeightAccessor ga2$levelHeightAccessor();

    /**
     * Returns the map the chunk holds rather than a copy, so changes made through it change the
     * chunk.
     */
    @Accessor("structureStarts") Map<Structure, StructureStart> ga2$structureStarts();
}
