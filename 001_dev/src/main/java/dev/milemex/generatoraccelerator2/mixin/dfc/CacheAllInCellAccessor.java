package dev.milemex.generatoraccelerator2.mixin.dfc;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Returns the field_36604 array itself, so writes into it change the cached values.
 */
@Mixin(targets = "net/minecraft/class_6568$class_6949")
public interface CacheAllInCellAccessor {
    @Accessor("field_36604")
    double[] ga2$values();
}
