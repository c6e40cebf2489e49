// Stand-in for Minecraft's ProtectedBlockProcessor: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class ProtectedBlockProcessor extends StructureProcessor {
}
