package dev.milemex.generatoraccelerator2.mixin.fluid;

import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.WaterFluid;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Has no members; it only registers the fluid classes as mixin targets.
 */
@Mixin(value = {FluidState.class, Fluid.class, FlowingFluid.class,
        WaterFluid.class}, priority = 5000)
public abstract class FluidTickInspectMixin {
}
