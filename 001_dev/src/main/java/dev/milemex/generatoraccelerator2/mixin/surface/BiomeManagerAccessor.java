/*
 * Generated accessor that lets code outside BiomeManager read its private noise biome source and
 * biome zoom seed.
 */
package dev.milemex.generatoraccelerator2.mixin.surface;

import net.minecraft.world.level.biome.BiomeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@link BiomeManager}'s noise biome source and seed. */
@Mixin(BiomeManager.class)
public interface BiomeManagerAccessor {
    @Accessor("noiseBiomeSource")
    BiomeManager.NoiseBiomeSource ga2$noiseBiomeSource();

    @Accessor("biomeZoomSeed")
    long ga2$biomeZoomSeed();
}
