/*
 * Sends surface building in the noise-based generator through GpuSurfaceJob, and gives chunks that
 * have a GPU terrain view no noise chunk. At the head of buildSurface, the first injection works
 * in one of two ways. In CPU-only mode it discards the chunk's surface job. Otherwise it calls
 * GpuSurfaceJob.apply with two callbacks: one reruns this generator's buildSurface on a given
 * chunk, and the other gathers ColumnHooks records for the original chunk. When apply returns
 * true, vanilla is cancelled. If vanilla continues, the second wrapper catches
 * getOrCreateNoiseChunk inside that same method and returns null for chunks where
 * GpuTerrain.viewOf is true.
 */
package dev.milemex.generatoraccelerator2.mixin.gpu;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.gpu.GpuSteps;
import dev.milemex.generatoraccelerator2.gpu.GpuSurfaceJob;
import dev.milemex.generatoraccelerator2.gpu.GpuTerrain;
import dev.milemex.generatoraccelerator2.surface.ColumnHooks;

import java.util.function.Function;

import net.minecraft.world.level.biome.Biome;
import net.minecraft.core.Registry;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.RandomState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = NoiseBasedChunkGenerator.class, priority = 5000)
public abstract class GpuSurfaceMixin {

    /**
     * Hands the surface step to {@link GpuSurfaceJob#apply}, cancelling vanilla when it reports the
     * job as handled. When {@link GpuSteps#cpuOnlyNow} is set, any attached surface job is discarded
     * and vanilla runs.
     */
    @Inject(
            method = "buildSurface(Lnet/minecraft/world/level/chunk/ChunkAccess;Lnet/minecraft/world/level/levelgen/WorldGenerationContext;Lnet/minecraft/world/level/levelgen/RandomState;Lnet/minecraft/world/level/StructureManager;Lnet/minecraft/world/level/biome/BiomeManager;Lnet/minecraft/core/Registry;Lnet/minecraft/world/level/levelgen/blending/Blender;)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void ga2$gpuSurface(
            ChunkAccess chunk,
            WorldGenerationContext context,
            RandomState randomState,
            StructureManager structures,
            BiomeManager biomeManager,
            Registry<Biome> biomes,
            Blender blender,
            CallbackInfo ci
    ) {
        // CPU fallback: drop any surface job still attached to the chunk.
        if (GpuSteps.cpuOnlyNow()) {
            // ci is not cancelled on this path, so after the job is dropped, vanilla buildSurface
            // builds this chunk's surface.
            GpuSurfaceJob.discard(chunk);
            return;
        }
        // The double cast through Object is needed because the mixin class is not declared as a
        // subtype of NoiseBasedChunkGenerator. At runtime, this is the generator instance.
        var self = (NoiseBasedChunkGenerator) (Object) this;
        // The settings are read here, before apply. The records supplier below captures this value
        // for its legacy-random flag and surface rule.
        NoiseGeneratorSettings settings = self.generatorSettings().value();
        // The copy callback calls buildSurface on whatever chunk apply passes to it, so that call
        // enters this head injection again. The records supplier is lazy: ColumnHooks.records runs
        // only if apply invokes it.
        if (GpuSurfaceJob.apply(
                chunk,
                copy -> self.buildSurface(copy, context, randomState, structures, biomeManager, biomes, blender),
                () -> ColumnHooks.records(randomState.surfaceSystem(), randomState, biomeManager, biomes,
                        settings.useLegacyRandomSource(), context, chunk, settings.surfaceRule()))) {
            // Cancelling at HEAD skips the whole vanilla method, including the
            // getOrCreateNoiseChunk call wrapped below.
            ci.cancel();
        }
    }

    /**
     * Returns no noise chunk when the chunk is served by a GPU terrain view.
     */
    @WrapOperation(
            method = "buildSurface(Lnet/minecraft/world/level/chunk/ChunkAccess;Lnet/minecraft/world/level/levelgen/WorldGenerationContext;Lnet/minecraft/world/level/levelgen/RandomState;Lnet/minecraft/world/level/StructureManager;Lnet/minecraft/world/level/biome/BiomeManager;Lnet/minecraft/core/Registry;Lnet/minecraft/world/level/levelgen/blending/Blender;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/chunk/ChunkAccess;getOrCreateNoiseChunk(Ljava/util/function/Function;)Lnet/minecraft/world/level/levelgen/NoiseChunk;"
            )
    )
    private NoiseChunk ga2$gpuTerrain(
            ChunkAccess chunk,
            Function<ChunkAccess, NoiseChunk> factory,
            Operation<NoiseChunk> original) {
        // The null replaces the noise chunk in the rest of vanilla buildSurface. The factory is
        // never called, so this call neither creates nor fetches a noise chunk.
        if (GpuTerrain.viewOf(chunk)) {
            return null;
        }
        // Without a GPU view, the original call runs unchanged with the same chunk and factory.
        return original.call(chunk, factory);
    }
}
