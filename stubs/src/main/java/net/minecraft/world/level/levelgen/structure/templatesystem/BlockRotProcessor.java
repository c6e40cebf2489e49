// Stand-in for Minecraft's BlockRotProcessor: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class BlockRotProcessor extends StructureProcessor {
}
