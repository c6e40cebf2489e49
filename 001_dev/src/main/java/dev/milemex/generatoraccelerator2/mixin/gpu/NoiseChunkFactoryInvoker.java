/*
 * Lets outside code call two private methods of NoiseBasedChunkGenerator: createNoiseChunk, which
 * builds a NoiseChunk for a chunk, and doCreateBiomes, which fills in the chunk's biomes.
 */
package dev.milemex.generatoraccelerator2.mixin.gpu;

import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invokes the generator's private {@code createNoiseChunk} and {@code doCreateBiomes}. */
@Mixin(NoiseBasedChunkGenerator.class)
public interface NoiseChunkFactoryInvoker {
    /**
     * Parameters must match the target's own types and order, or the invoker fails to bind.
     */
    @Invoker("createNoiseChunk")
    NoiseChunk ga2$createNoiseChunk(ChunkAccess chunk, StructureManager structureManager,
                                    Blender blender, RandomState randomState);

    /**
     * The order differs from createNoiseChunk: blender and random state come first, and the chunk
     * comes last.
     */
    @Invoker("doCreateBiomes")
    void ga2$doCreateBiomes(Blender blender, RandomState randomState,
                            StructureManager structureManager, ChunkAccess chunk);
}
