package dev.milemex.generatoraccelerator2.compat.lithostitched.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milemex.generatoraccelerator2.compat.lithostitched.LithostitchedInjectors;

import java.util.Map;

import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.core.Holder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Hooks {@code InjectorBiomeSource.getNoiseBiome}: the biomes it looks up are noted in
 * {@link LithostitchedInjectors}, and the injector list per biome type comes from its candidates.
 */
@Mixin(targets = "dev/worldgen/lithostitched/impl/worldgen/biomeinjector/internal/InjectorBiomeSource")
public abstract class InjectorBiomeSourceMixin {

    /**
     * Named-mapping descriptors of getNoiseBiome, kept beside the intermediary ones the
     * annotations target.
     */
    private static final String NOISE_BIOME =
            "getNoiseBiome(IIILnet/minecraft/world/level/biome/Climate$Sampler;)Lnet/minecraft/core/Holder;";
    private static final String NOISE_BIOME_INTERMEDIARY =
            "getNoiseBiome(IIILnet/minecraft/world/level/biome/Climate$Sampler;)Lnet/minecraft/core/Holder;";

    /**
     * Saves the caller's noted biome and restores it after the call, so nested calls do not leak
     * their notes. The restore runs even when the source throws.
     */
    @WrapMethod(
            method = {"getNoiseBiome(IIILnet/minecraft/world/level/biome/Climate$Sampler;)Lnet/minecraft/core/Holder;",
                    "getNoiseBiome(IIILnet/minecraft/world/level/biome/Climate$Sampler;)Lnet/minecraft/core/Holder;"},
            require = 0)
    private Holder<Biome> ga2$keepCallerBiome(int x, int y, int z, Climate.Sampler sampler,
                                                       Operation<Holder<Biome>> original) {
        // The note in effect before this call, which may be null at the outermost level.
        Holder<?> caller = LithostitchedInjectors.currentBiome();
        try {
            return original.call(x, y, z, sampler);
        } finally {
            // Restoring in finally means an exception from the source cannot leave this call's
            // biome noted for the caller.
            LithostitchedInjectors.noteBiome(caller);
        }
    }

    /**
     * Notes the base biome the resolver returned.
     */
    @ModifyExpressionValue(
            method = {"getNoiseBiome(IIILnet/minecraft/world/level/biome/Climate$Sampler;)Lnet/minecraft/core/Holder;",
                    "getNoiseBiome(IIILnet/minecraft/world/level/biome/Climate$Sampler;)Lnet/minecraft/core/Holder;"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/biome/BiomeResolver;getNoiseBiome(IIILnet/minecraft/world/level/biome/Climate$Sampler;)Lnet/minecraft/core/Holder;"),
            require = 0)
    private Holder<Biome> ga2$noteBase(Holder<Biome> biome) {
        // Noted before the value flows on, so later checks in the same call see this base biome.
        LithostitchedInjectors.noteBiome(biome);
        return biome;
    }

    /**
     * Notes the biome the parameter list lookup returned, or null when it is not a holder.
     */
    @ModifyExpressionValue(
            method = {"getNoiseBiome(IIILnet/minecraft/world/level/biome/Climate$Sampler;)Lnet/minecraft/core/Holder;",
                    "getNoiseBiome(IIILnet/minecraft/world/level/biome/Climate$Sampler;)Lnet/minecraft/core/Holder;"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/biome/Climate$ParameterList;findValue(Lnet/minecraft/world/level/biome/Climate$TargetPoint;)Ljava/lang/Object;"),
            require = 0)
    private Object ga2$noteAlternate(Object biome) {
        // A non-holder result clears the note rather than keeping an earlier biome.
        LithostitchedInjectors.noteBiome(biome instanceof Holder<?> h ? h : null);
        return biome;
    }

    /**
     * Swaps the injector list looked up for a biome type for the candidates
     * {@link LithostitchedInjectors} picks from it.
     */
    @WrapOperation(
            method = {"getNoiseBiome(IIILnet/minecraft/world/level/biome/Climate$Sampler;)Lnet/minecraft/core/Holder;",
                    "getNoiseBiome(IIILnet/minecraft/world/level/biome/Climate$Sampler;)Lnet/minecraft/core/Holder;"},
            at = @At(value = "INVOKE",
                    target = "Ljava/util/Map;getOrDefault(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"),
            require = 0)
    private Object ga2$injectorsFor(Map<?, ?> map, Object type, Object fallback, Operation<Object> original) {
        // The map is still queried first; its result, possibly the fallback, is what the
        // candidates are picked from.
        return LithostitchedInjectors.candidates(type, original.call(map, type, fallback));
    }
}
