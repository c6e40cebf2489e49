// Stand-in for Minecraft's NopProcessor: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class NopProcessor extends StructureProcessor {
}
