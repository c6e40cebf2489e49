package dev.milemex.generatoraccelerator2.mixin.dfc;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Returns the values array itself, so writes into it change the cached values.
 */
@Mixin(targets = "net/minecraft/world/level/levelgen/NoiseChunk$CacheAllInCell")
public interface CacheAllInCellAccessor {
    @Accessor("values")
    double[] ga2$values();
}
