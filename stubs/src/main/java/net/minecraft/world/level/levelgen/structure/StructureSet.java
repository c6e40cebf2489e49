// Stand-in for Minecraft's StructureSet: only the members this project calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public record StructureSet(StructurePlacement placement) {
}
