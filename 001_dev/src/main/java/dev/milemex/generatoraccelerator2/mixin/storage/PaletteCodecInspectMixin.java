/*
 * Targets PalettedContainer at priority 5000 but declares no members, so it changes no behavior.
 */
package dev.milemex.generatoraccelerator2.mixin.storage;

import net.minecraft.world.level.chunk.PalettedContainer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = PalettedContainer.class, priority = 5000)
public abstract class PaletteCodecInspectMixin {
}
