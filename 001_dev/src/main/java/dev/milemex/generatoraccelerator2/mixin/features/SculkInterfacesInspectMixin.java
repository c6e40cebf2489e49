package dev.milemex.generatoraccelerator2.mixin.features;

import net.minecraft.world.level.block.MultifaceSpreader;
import net.minecraft.world.level.block.SculkBehaviour;

import org.spongepowered.asm.mixin.Mixin;

// Inspect-only: targets SculkBehaviour and MultifaceSpreader.SpreadConfig without adding any members.
@Mixin(value = {SculkBehaviour.class, MultifaceSpreader.SpreadConfig.class}, priority = 5000)
public interface SculkInterfacesInspectMixin {
}
