/*
 * Wraps two calls inside InjectorBiomeSource's getNoiseBiome(int, int, int, Climate.Sampler): the
 * climate sampler's sample call and the base resolver's biome lookup. Each wrapper hands its
 * arguments and the original call to LithostitchedGpuBiomes, and that helper's return value takes
 * the place of the call's result.
 */
package dev.milemex.generatoraccelerator2.compat.lithostitched.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.compat.lithostitched.LithostitchedGpuBiomes;

import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.core.Holder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Routes the climate point sampling and the base biome lookup of {@code InjectorBiomeSource} through
 * {@link LithostitchedGpuBiomes}.
 */
@Mixin(targets = "dev/worldgen/lithostitched/impl/worldgen/biomeinjector/internal/InjectorBiomeSource")
public abstract class InjectorBiomeSourceGpuMixin {

    /**
     * JVM descriptor of getNoiseBiome taking three ints and a Climate.Sampler and returning a
     * Holder.
     */
    private static final String NOISE_BIOME =
            "getNoiseBiome(IIILnet/minecraft/world/level/biome/Climate$Sampler;)Lnet/minecraft/core/Holder;";
    private static final String NOISE_BIOME_INTERMEDIARY =
            "getNoiseBiome(IIILnet/minecraft/world/level/biome/Climate$Sampler;)Lnet/minecraft/core/Holder;";

    /**
     * With require = 0, a target method or call site that is not found is skipped instead of
     * failing the mixin.
     */
    @WrapOperation(
            method = {"getNoiseBiome(IIILnet/minecraft/world/level/biome/Climate$Sampler;)Lnet/minecraft/core/Holder;",
                    "getNoiseBiome(IIILnet/minecraft/world/level/biome/Climate$Sampler;)Lnet/minecraft/core/Holder;"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/biome/Climate$Sampler;sample(III)Lnet/minecraft/world/level/biome/Climate$TargetPoint;"),
            require = 0)
    private Climate.TargetPoint ga2$gpuPoint(Climate.Sampler sampler, int x, int y, int z,
                                               Operation<Climate.TargetPoint> original) {
        // The original operation is passed along so LithostitchedGpuBiomes can invoke the wrapped
        // sample call itself.
        return LithostitchedGpuBiomes.point(sampler, x, y, z, original);
    }

    /**
     * Targets the nested BiomeResolver.getNoiseBiome call inside the same method.
     */
    @WrapOperation(
            method = {"getNoiseBiome(IIILnet/minecraft/world/level/biome/Climate$Sampler;)Lnet/minecraft/core/Holder;",
                    "getNoiseBiome(IIILnet/minecraft/world/level/biome/Climate$Sampler;)Lnet/minecraft/core/Holder;"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/biome/BiomeResolver;getNoiseBiome(IIILnet/minecraft/world/level/biome/Climate$Sampler;)Lnet/minecraft/core/Holder;"),
            require = 0)
    private Holder<Biome> ga2$gpuBase(BiomeResolver resolver, int x, int y, int z, Climate.Sampler sampler,
                                               Operation<Holder<Biome>> original) {
        // The sampler is forwarded too, because the wrapped resolver call takes it as its fourth
        // argument.
        return LithostitchedGpuBiomes.base(resolver, x, y, z, sampler, original);
    }
}
