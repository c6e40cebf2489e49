/*
 * Wraps every ReplacePartially.matches call in Lithostitched's InjectorBiomeSource.getNoiseBiome.
 * It first reports the candidate biome to LithostitchedInjectors.checkNoted, then runs the
 * original match with the same arguments and returns its result unchanged. The wrapper never
 * alters which injector matches; it only adds the report ahead of each check.
 */
package dev.milemex.generatoraccelerator2.compat.lithostitched.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.compat.lithostitched.LithostitchedInjectors;

import java.util.HashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

/**
 * Passes the candidate biome of every injector match check to {@link LithostitchedInjectors}
 * before the check itself runs.
 */
@Mixin(targets = "dev.worldgen.lithostitched.impl.worldgen.biomeinjector.internal.InjectorBiomeSource")
public abstract class InjectorBiomeSourceVerifyMixin {

    private static final String NOISE_BIOME = "getNoiseBiome(IIILnet/minecraft/world/level/biome/Climate$Sampler;)Lnet/minecraft/core/Holder;";

    /**
     * require = 0 leaves getNoiseBiome untouched, rather than failing, when this matches call site
     * is not found.
     */
    @WrapOperation(method = NOISE_BIOME,
                   at = @At(value = "INVOKE",
                            target = "Ldev/worldgen/lithostitched/impl/worldgen/biomeinjector/ReplacePartially;matches(Lnet/minecraft/world/level/levelgen/DensityFunction$FunctionContext;Lnet/minecraft/world/level/biome/Climate$TargetPoint;Ljava/util/HashMap;Lnet/minecraft/core/Holder;Lnet/minecraft/resources/ResourceKey;)Z"),
                   require = 0)
    private boolean ga2$checkNotedBiome(
        @Coerce Object injector, DensityFunction.FunctionContext context, Climate.TargetPoint target,
        HashMap<?, ?> densities, Holder<?> biome, ResourceKey<?> injectorKey, Operation<Boolean> original
    ) {
        // Runs on each check, before the match result is known, so the biome gets reported whether
        // or not the injector matches.
        LithostitchedInjectors.checkNoted(biome);
        // The injector is typed Object through @Coerce, so no compile-time ReplacePartially type
        // is needed; the arguments are passed back in their original order, and the Boolean result
        // is unboxed.
        return (boolean) original.call(injector, context, target, densities, biome, injectorKey);
    }
}
