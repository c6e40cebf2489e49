/*
 * Exposes the sky storage's private check for light data at or below a section Y, which sky passes
 * call.
 */
package dev.milemex.generatoraccelerator2.parallellight.mixin;

import net.minecraft.world.level.lighting.SkyLightSectionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(SkyLightSectionStorage.class)
public interface SkyLightSectionStorageAccessor {
    @Invoker("hasLightDataAtOrBelow")
    boolean ga2pl$hasLightDataAtOrBelow(int sectionY);
}
