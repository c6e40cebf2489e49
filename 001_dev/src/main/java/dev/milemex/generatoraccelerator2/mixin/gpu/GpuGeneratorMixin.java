/*
 * Intercepts the start of NoiseBasedChunkGenerator's createBiomes and fillFromNoise and offers
 * each call to GpuSteps. Each hand-off passes the generator itself together with its shadowed
 * settings holder and fluid picker supplier. When GpuSteps returns a future, the injector sets it
 * as the return value, which cancels the vanilla body. A null return lets the vanilla body run.
 */
package dev.milemex.generatoraccelerator2.mixin.gpu;

import dev.milemex.generatoraccelerator2.gpu.GpuSteps;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes {@code fillFromNoise} and {@code createBiomes} of NoiseBasedChunkGenerator through
 * {@link GpuSteps}.
 *
 * <p>A {@code null} return from {@link GpuSteps} means "run the host body unchanged", so
 * vanilla generation is the fallback.
 */
@Mixin(value = NoiseBasedChunkGenerator.class, priority = 5000)
public abstract class GpuGeneratorMixin {

    /**
     * Shadowed so the generator's noise settings can be handed to GpuSteps without a separate
     * accessor.
     */
    @Shadow @Final private Holder<NoiseGeneratorSettings> settings;

    /**
     * Shadowed supplier of the fluid picker, passed to GpuSteps without being evaluated here.
     */
    @Shadow @Final private Supplier<Aquifer.FluidPicker> globalFluidPicker;

    @Inject(method = "createBiomes", at = @At("HEAD"), cancellable = true)
    private void ga2$gpuBiomes(RandomState random, Blender blender, StructureManager structures,
                               ChunkAccess chunk, CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
        // Arguments go in the order this target receives them, with random before blender;
        // fillFromNoise below passes blender before random.
        CompletableFuture<ChunkAccess> gpu = GpuSteps.createBiomes((NoiseBasedChunkGenerator) (Object) this,
                this.settings, this.globalFluidPicker, random, blender, structures, chunk);
        // Setting a return value on a cancellable HEAD injector ends the method there, so the
        // vanilla biome step does not run for this chunk.
        if (gpu != null) cir.setReturnValue(gpu);
    }

    @Inject(method = "fillFromNoise", at = @At("HEAD"), cancellable = true)
    private void ga2$gpuNoise(Blender blender, RandomState random, StructureManager structures,
                              ChunkAccess chunk, CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
        CompletableFuture<ChunkAccess> gpu = GpuSteps.fillFromNoise((NoiseBasedChunkGenerator) (Object) this,
                this.settings, this.globalFluidPicker, blender, random, structures, chunk);
        // Same rule as for biomes: a non-null future replaces vanilla noise filling, and null
        // falls through to it.
        if (gpu != null) cir.setReturnValue(gpu);
    }
}
