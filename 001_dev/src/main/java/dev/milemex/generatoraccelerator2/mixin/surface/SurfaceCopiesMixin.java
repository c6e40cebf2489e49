/*
 * Changes which SurfaceSystem NoiseBasedChunkGenerator.buildSurface uses when it builds a chunk's
 * surface. The surfaceSystem() lookup on the RandomState is wrapped, and SurfaceCopies.forThread
 * picks the system from the one the RandomState returns and the RandomState itself.
 */
package dev.milemex.generatoraccelerator2.mixin.surface;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.surface.SurfaceCopies;

import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.RandomState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(NoiseBasedChunkGenerator.class)
public abstract class SurfaceCopiesMixin {

    @WrapOperation(method = "buildSurface(Lnet/minecraft/world/level/chunk/ChunkAccess;Lnet/minecraft/world/level/levelgen/WorldGenerationContext;Lnet/minecraft/world/level/levelgen/RandomState;Lnet/minecraft/world/level/StructureManager;Lnet/minecraft/world/level/biome/BiomeManager;Lnet/minecraft/core/Registry;Lnet/minecraft/world/level/levelgen/blending/Blender;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/RandomState;surfaceSystem()Lnet/minecraft/world/level/levelgen/SurfaceSystem;"))
    private SurfaceSystem ga2$threadSystem(RandomState randomState,
                                   Operation<SurfaceSystem> original) {
        // The original lookup runs first, so forThread gets the RandomState's own SurfaceSystem
        // every time, and whatever it returns is what buildSurface uses for this call.
        return SurfaceCopies.forThread(original.call(randomState), randomState);
    }
}
