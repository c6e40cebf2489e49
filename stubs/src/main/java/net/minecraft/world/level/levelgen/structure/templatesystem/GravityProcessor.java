// Stand-in for Minecraft's GravityProcessor: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class GravityProcessor extends StructureProcessor {
}
