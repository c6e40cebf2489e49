// Stand-in for Minecraft's BlockIgnoreProcessor: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class BlockIgnoreProcessor extends StructureProcessor {
}
