/*
 * Empty mixin on Heightmap at priority 5000; it changes no behaviour.
 */
package dev.milemex.generatoraccelerator2.mixin.storage;

import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = Heightmap.class, priority = 5000)
public abstract class HeightmapPrimeInspectMixin {
}
