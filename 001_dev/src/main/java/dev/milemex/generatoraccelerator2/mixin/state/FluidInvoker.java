/*
 * Lets code cast a Fluid to this interface and call its isEmpty, as the fluid-state emptiness
 * cache does.
 */
package dev.milemex.generatoraccelerator2.mixin.state;

import net.minecraft.world.level.material.Fluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes {@code Fluid.isEmpty}.
 */
@Mixin(Fluid.class)
public interface FluidInvoker {

    @Invoker("isEmpty")
    boolean ga2$isEmpty();

}
