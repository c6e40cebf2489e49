// Stand-in for Minecraft's BlockAgeProcessor: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class BlockAgeProcessor extends StructureProcessor {
}
