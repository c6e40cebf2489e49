package dev.milemex.generatoraccelerator2.mixin.gpu;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invokes the private {@code MultiNoiseBiomeSource.parameters()} to reach the source's
 * climate parameter list.
 */
@Mixin(value = MultiNoiseBiomeSource.class, priority = 5000)
public interface GpuBiomeSourceInspectMixin {
    /**
     * Use it by casting a MultiNoiseBiomeSource to this interface. That cast works only once the
     * mixin is applied.
     */
    @Invoker("parameters")
    Climate.ParameterList<Holder<Biome>> ga2$gpuParameters();
}
