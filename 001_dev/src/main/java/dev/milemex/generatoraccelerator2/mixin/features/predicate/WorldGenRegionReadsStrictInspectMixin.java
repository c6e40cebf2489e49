package dev.milemex.generatoraccelerator2.mixin.features.predicate;

import net.minecraft.server.level.WorldGenRegion;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Inspect-only target for {@link WorldGenRegion}; the mixin itself adds no members.
 */
@Mixin(value = WorldGenRegion.class, priority = 5000)
public abstract class WorldGenRegionReadsStrictInspectMixin { }
