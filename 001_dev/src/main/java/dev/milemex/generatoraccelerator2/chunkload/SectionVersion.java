package dev.milemex.generatoraccelerator2.chunkload;

/**
 * Implemented by {@link net.minecraft.world.level.chunk.LevelChunkSection}:
 * a version of the section's contents. {@link ChunkPackets} compares it to
 * tell whether a chunk changed after its data was encoded.
 */
public interface SectionVersion {

    /**
     * ChunkPackets sums these values across a chunk's sections and compares the sums.
     */
    long ga2$version();
}
