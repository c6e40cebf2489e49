package dev.milemex.generatoraccelerator2.compat.lithostitched.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.compat.lithostitched.LithostitchedGpuBiomes;

import net.minecraft.class_1959;
import net.minecraft.class_6544;
import net.minecraft.class_6780;
import net.minecraft.class_6880;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Routes the climate point sampling and the base biome lookup of {@code InjectorBiomeSource} through
 * {@link LithostitchedGpuBiomes}.
 */
@Mixin(targets = "dev/worldgen/lithostitched/impl/worldgen/biomeinjector/internal/InjectorBiomeSource")
public abstract class InjectorBiomeSourceGpuMixin {

    /**
     * Named-mapping descriptors of the wrapped method, kept beside the intermediary ones the
     * annotations target.
     */
    private static final String NOISE_BIOME =
            "getNoiseBiome(IIILnet/minecraft/world/level/biome/Climate$Sampler;)Lnet/minecraft/core/Holder;";
    private static final String NOISE_BIOME_INTERMEDIARY =
            "method_38109(IIILnet/minecraft/world/level/biome/Climate$Sampler;)Lnet/minecraft/core/Holder;";

    /**
     * Both the named and the intermediary method are listed so the wrap applies under either
     * mapping; require = 0 tolerates neither being found.
     */
    @WrapOperation(
            method = {"getNoiseBiome(IIILnet/minecraft/class_6544$class_6552;)Lnet/minecraft/class_6880;",
                    "method_38109(IIILnet/minecraft/class_6544$class_6552;)Lnet/minecraft/class_6880;"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_6544$class_6552;method_40444(III)Lnet/minecraft/class_6544$class_6553;"),
            require = 0)
    private class_6544.class_6553 ga2$gpuPoint(class_6544.class_6552 sampler, int x, int y, int z,
                                               Operation<class_6544.class_6553> original) {
        // The helper gets the original sampler call, so it can still defer to the regular climate
        // sampling for this x, y, z.
        return LithostitchedGpuBiomes.point(sampler, x, y, z, original);
    }

    /**
     * Wraps the resolver's base biome call inside getNoiseBiome; a miss leaves the base lookup
     * unchanged.
     */
    @WrapOperation(
            method = {"getNoiseBiome(IIILnet/minecraft/class_6544$class_6552;)Lnet/minecraft/class_6880;",
                    "method_38109(IIILnet/minecraft/class_6544$class_6552;)Lnet/minecraft/class_6880;"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_6780;method_38109(IIILnet/minecraft/class_6544$class_6552;)Lnet/minecraft/class_6880;"),
            require = 0)
    private class_6880<class_1959> ga2$gpuBase(class_6780 resolver, int x, int y, int z, class_6544.class_6552 sampler,
                                               Operation<class_6880<class_1959>> original) {
        // The sampler is forwarded unchanged so a fallback through original sees the same climate
        // inputs.
        return LithostitchedGpuBiomes.base(resolver, x, y, z, sampler, original);
    }
}
