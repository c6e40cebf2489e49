package dev.milemex.generatoraccelerator2.gpu;

import dev.milemex.generatoraccelerator2.gpu.runtime.GpuWorldgen;

import java.util.concurrent.CompletableFuture;

/**
 * Per-chunk holder for in-flight GPU work: the noise {@link #ga2$gpuNoise future}, the
 * {@link GpuTerrain} and the {@link GpuSurfaceJob}.
 */
public interface Ga2GpuChunk {
    CompletableFuture<GpuWorldgen.NoiseResult> ga2$gpuNoise();
    void ga2$setGpuNoise(CompletableFuture<GpuWorldgen.NoiseResult> future);
    GpuTerrain ga2$gpuTerrain();
    void ga2$setGpuTerrain(GpuTerrain terrain);
    GpuSurfaceJob ga2$gpuSurface();
    void ga2$setGpuSurface(GpuSurfaceJob surface);

    /** The object as a {@code Ga2GpuChunk}, or {@code null} if it does not implement it. */
    static Ga2GpuChunk of(Object o) {
        // Pattern matching gives null for a null argument or for an object that does not implement
        // this interface.
        return o instanceof Ga2GpuChunk c ? c : null;
    }
}
