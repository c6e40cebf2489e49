package dev.milemex.generatoraccelerator2.dfc.runtime;

/**
 * Methods added to NoiseChunk by GA2's mixin.
 */
public interface Ga2NoiseChunk {

    /**
     * Names of parameters and their meaning follow the mixin's implementation.
     */
    void ga2$setSliceY(int sliceZ, int y);

    void ga2$setCell(int x, int z, int hi, int ti);

    void ga2$advanceInterpolationCounter(long pos);

    ChunkBinding ga2$binding();

    double ga2$dz();

    int ga2$cellClass();

    void ga2$setCellClass(int cellClass);

    void ga2$fillCurrentCell();

    SurfaceLevels ga2$levelProgram();

    /**
     * Releases the per-fill scratch held by this chunk.
     */
    void ga2$releaseFill();
}
