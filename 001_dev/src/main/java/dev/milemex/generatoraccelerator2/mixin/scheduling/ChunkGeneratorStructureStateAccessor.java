/*
 * Accessor to the structure state's map from each concentric-ring placement to the future of its
 * ring chunk positions.
 */
package dev.milemex.generatoraccelerator2.mixin.scheduling;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Exposes the ring position futures of concentric-ring placements.
@Mixin(ChunkGeneratorStructureState.class)
public interface ChunkGeneratorStructureStateAccessor {
    /**
     * Returns the map held by the state rather than a copy; a future in it may still be
     * incomplete, so callers must join or chain on it.
     */
    @Accessor("ringPositions")
    Map<ConcentricRingsStructurePlacement, CompletableFuture<List<ChunkPos>>> ga2$ringPositions();
}
