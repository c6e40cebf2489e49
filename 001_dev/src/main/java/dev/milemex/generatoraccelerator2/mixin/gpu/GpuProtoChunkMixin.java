/*
 * Adds three per-chunk fields to ProtoChunk and implements the Ga2GpuChunk getters and setters
 * over them. This lets GPU generation code attach a pending noise result future, the terrain and a
 * surface job to the chunk itself. Each field starts null and changes only through its setter.
 */
package dev.milemex.generatoraccelerator2.mixin.gpu;

import dev.milemex.generatoraccelerator2.gpu.Ga2GpuChunk;
import dev.milemex.generatoraccelerator2.gpu.GpuSurfaceJob;
import dev.milemex.generatoraccelerator2.gpu.GpuTerrain;
import dev.milemex.generatoraccelerator2.gpu.runtime.GpuWorldgen;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.chunk.ProtoChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Stores the GPU attachments of a ProtoChunk for {@code Ga2GpuChunk}: the noise job, the
 * terrain and the surface job.
 */
@Mixin(ProtoChunk.class)
public abstract class GpuProtoChunkMixin implements Ga2GpuChunk {

    /**
     * Volatile makes a reference set on one thread visible to readers on other threads, but a read
     * followed by a set is still not atomic.
     */
    @Unique private volatile CompletableFuture<GpuWorldgen.NoiseResult> ga2$gpuNoise;
    @Unique private volatile GpuTerrain ga2$gpuTerrain;
    @Unique private volatile GpuSurfaceJob ga2$gpuSurface;

    @Override public GpuSurfaceJob ga2$gpuSurface() { return ga2$gpuSurface; }
    @Override public void ga2$setGpuSurface(GpuSurfaceJob job) { this.ga2$gpuSurface = job; }

    @Override public CompletableFuture<GpuWorldgen.NoiseResult> ga2$gpuNoise() { return ga2$gpuNoise; }
    @Override public void ga2$setGpuNoise(CompletableFuture<GpuWorldgen.NoiseResult> f) { this.ga2$gpuNoise = f; }
    @Override public GpuTerrain ga2$gpuTerrain() { return ga2$gpuTerrain; }
    @Override public void ga2$setGpuTerrain(GpuTerrain terrain) { this.ga2$gpuTerrain = terrain; }

}
