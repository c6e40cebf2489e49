/*
 * When Biolith-derived entries exist for this biome source, the vanilla parameter lookup is
 * cancelled and replaced with a list built by BiolithParameters; otherwise the vanilla body runs
 * unchanged.
 */
package dev.milemex.generatoraccelerator2.compat.biolith.mixin;

import dev.milemex.generatoraccelerator2.compat.biolith.BiolithParameters;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Short-circuit total climate-parameter-list-oriented compat
 */
@Mixin(value = MultiNoiseBiomeSource.class, priority = 5000)
public abstract class MultiNoiseParametersMixin {
    /**
     * Injected at HEAD and cancellable, so setting a return value skips the whole vanilla method.
     * A null result from entries leaves the return value unset, and vanilla proceeds. The raw cast
     * bridges the generic type returned by finish.
     */
    @Inject(method = "parameters", at = @At("HEAD"), cancellable = true)
    private void ga2$builtList(CallbackInfoReturnable<Climate.ParameterList<Holder<Biome>>> cir) {
        // only accept entries that are non-null
        var entries = BiolithParameters.entries((MultiNoiseBiomeSource) (Object) this);
        if (entries != null)
            cir.setReturnValue((Climate.ParameterList) BiolithParameters.finish((MultiNoiseBiomeSource) (Object) this, entries));
    }
}
