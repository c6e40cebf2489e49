package dev.milemex.generatoraccelerator2.mixin.dfc;

import net.minecraft.world.level.levelgen.OreVeinifier;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Empty mixin on {@link OreVeinifier}; it adds nothing to the target class.
 */
@Mixin(value = OreVeinifier.class, priority = 5000)
public abstract class OreVeinifierInspectMixin {
}
