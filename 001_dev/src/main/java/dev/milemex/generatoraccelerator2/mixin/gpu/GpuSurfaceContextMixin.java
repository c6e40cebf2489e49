package dev.milemex.generatoraccelerator2.mixin.gpu;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.gpu.GpuTerrain;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Wraps the {@code NoiseChunk.preliminarySurfaceLevel} call in
 * {@code Context.getMinSurfaceLevel}: when there is no NoiseChunk and the chunk has GPU
 * terrain, the value comes from that terrain; otherwise the original call runs.
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$Context", priority = 5000)
public abstract class GpuSurfaceContextMixin {

    @Shadow @Final ChunkAccess chunk;

    @WrapOperation(method = "getMinSurfaceLevel()I",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/NoiseChunk;preliminarySurfaceLevel(II)I"))
    private int ga2$gpuLevels(NoiseChunk noiseChunk, int x, int z,
                       Operation<Integer> original) {
        // Only a null NoiseChunk gets the GPU path. A non-null one always uses the vanilla call.
        if (noiseChunk == null) {
            GpuTerrain t = GpuTerrain.of(this.chunk);
            // When the chunk has no GPU terrain, control falls through to the original call, still
            // with the null NoiseChunk.
            if (t != null) return t.preliminarySurfaceLevel(x, z);
        }
        return original.call(noiseChunk, x, z);
    }

}
