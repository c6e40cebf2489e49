package dev.milemex.generatoraccelerator2.mixin.storage;

import net.minecraft.class_2902;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Empty mixin on the heightmap class; it adds no members or injections.
 */
@Mixin(value = class_2902.class, priority = 5000)
public abstract class HeightmapPrimeInspectMixin {
}
