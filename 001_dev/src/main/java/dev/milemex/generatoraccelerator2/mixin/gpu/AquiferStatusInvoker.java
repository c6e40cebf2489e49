/*
 * Gives outside code access to private parts of NoiseBasedAquifer. Two invokers call its index and
 * status lookups, and two accessors return its aquifer location cache array and its barrier noise
 * function.
 */
package dev.milemex.generatoraccelerator2.mixin.gpu;

import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the aquifer's index and status lookups, its location cache and its barrier noise. */
@Mixin(Aquifer.NoiseBasedAquifer.class)
public interface AquiferStatusInvoker {
    @Invoker("getIndex")
    int ga2$getIndex(int x, int y, int z);

    @Invoker("getAquiferStatus")
    Aquifer.FluidStatus ga2$getAquiferStatus(int fluidLevelIndex);

    @Accessor("aquiferLocationCache") long[] ga2$locations();

    @Accessor("barrierNoise") DensityFunction ga2$barrierNoise();
}
