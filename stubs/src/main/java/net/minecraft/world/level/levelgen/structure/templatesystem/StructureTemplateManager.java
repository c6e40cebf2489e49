// Stand-in for Minecraft's StructureTemplateManager: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplateManager {
}
