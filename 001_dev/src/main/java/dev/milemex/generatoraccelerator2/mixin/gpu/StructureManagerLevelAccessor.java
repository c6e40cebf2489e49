/*
 * Returns the LevelAccessor held in a StructureManager's private level field, so code given only
 * the manager can reach the level it reads from.
 */
package dev.milemex.generatoraccelerator2.mixin.gpu;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.StructureManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reaches the {@link LevelAccessor} a {@link StructureManager} wraps.
 */
@Mixin(StructureManager.class)
public interface StructureManagerLevelAccessor {
    @Accessor("level")
    LevelAccessor ga2$level();
}
