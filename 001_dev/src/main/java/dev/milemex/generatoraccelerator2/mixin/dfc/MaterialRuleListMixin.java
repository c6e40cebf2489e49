package dev.milemex.generatoraccelerator2.mixin.dfc;

import net.minecraft.world.level.levelgen.material.MaterialRuleList;

import org.spongepowered.asm.mixin.Mixin;

// Intentionally empty: exists only so the target class is processed by Mixin.
@Mixin(value = MaterialRuleList.class, priority = 5000)
public abstract class MaterialRuleListMixin {
}
