package dev.milemex.generatoraccelerator2.mixin.aquifer;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the private fields of {@link Aquifer.FluidStatus} for reading without reflection.
 */
@Mixin(Aquifer.FluidStatus.class)
public interface FluidStatusAccessor {

	/**
	 * Read-only view of the fluid surface height; Mixin generates the body, so this interface is
	 * never implemented by hand.
	 */
	@Accessor("fluidLevel")
	int ga2$fluidLevel();

	/**
	 * Block state that fills the aquifer below the fluid level.
	 */
	@Accessor("fluidType")
	BlockState ga2$fluidType();
}
