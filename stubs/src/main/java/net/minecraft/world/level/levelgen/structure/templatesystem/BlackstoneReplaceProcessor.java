// Stand-in for Minecraft's BlackstoneReplaceProcessor: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class BlackstoneReplaceProcessor extends StructureProcessor {
}
