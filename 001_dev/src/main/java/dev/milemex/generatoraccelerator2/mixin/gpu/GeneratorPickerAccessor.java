/*
 * Returns the fluid picker supplier held by a NoiseBasedChunkGenerator, for code outside the
 * generator.
 */
package dev.milemex.generatoraccelerator2.mixin.gpu;

import java.util.function.Supplier;

import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the generator's global fluid picker. */
@Mixin(NoiseBasedChunkGenerator.class)
public interface GeneratorPickerAccessor {
    /**
     * This yields the supplier, not a picker, so callers call get() to obtain the picker.
     */
    @Accessor("globalFluidPicker")
    Supplier<Aquifer.FluidPicker> ga2$globalFluidPicker();
}
