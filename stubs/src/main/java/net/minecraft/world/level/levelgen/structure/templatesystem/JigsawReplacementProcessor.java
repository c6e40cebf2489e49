// Stand-in for Minecraft's JigsawReplacementProcessor: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class JigsawReplacementProcessor extends StructureProcessor {
}
