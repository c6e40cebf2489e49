package dev.milemex.generatoraccelerator2.mixin.dfc;

import org.spongepowered.asm.mixin.Mixin;

// Intentionally empty: exists only so the target class is processed by Mixin.
@Mixin(targets = "net.minecraft.world.level.levelgen.NoiseChunk$CacheAllInCell", priority = 5000)
public abstract class CacheAllInCellInspectMixin {
}
