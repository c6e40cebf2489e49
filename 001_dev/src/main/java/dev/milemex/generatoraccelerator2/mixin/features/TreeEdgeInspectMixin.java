/*
 * Targets StructureTemplate and DiscreteVoxelShape at priority 5000; the class declares no members
 * or injections.
 */
package dev.milemex.generatoraccelerator2.mixin.features;

import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.shapes.DiscreteVoxelShape;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = {StructureTemplate.class, DiscreteVoxelShape.class}, priority = 5000)
public abstract class TreeEdgeInspectMixin {
}
