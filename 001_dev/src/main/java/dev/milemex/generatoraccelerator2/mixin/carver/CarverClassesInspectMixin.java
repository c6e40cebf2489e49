package dev.milemex.generatoraccelerator2.mixin.carver;

import net.minecraft.world.level.levelgen.carver.CanyonWorldCarver;
import net.minecraft.world.level.levelgen.carver.CaveWorldCarver;
import net.minecraft.world.level.levelgen.carver.NetherWorldCarver;
import net.minecraft.world.level.levelgen.carver.WorldCarver;

import org.spongepowered.asm.mixin.Mixin;

/** Targets the vanilla carver classes without changing them. */
@Mixin(value = {WorldCarver.class, CaveWorldCarver.class, CanyonWorldCarver.class, NetherWorldCarver.class},
		priority = 5000)
public abstract class CarverClassesInspectMixin {
}
