package dev.milemex.generatoraccelerator2.mixin.state;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Empty mixin targeting {@code ServerLevel} and {@code PoiTypes}; it adds no
 * members.
 */
@Mixin(value = { ServerLevel.class, PoiTypes.class }, priority = 5000)
public abstract class PoiInspectMixin {

}
