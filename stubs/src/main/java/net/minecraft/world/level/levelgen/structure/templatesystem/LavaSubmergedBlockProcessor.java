// Stand-in for Minecraft's LavaSubmergedBlockProcessor: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class LavaSubmergedBlockProcessor extends StructureProcessor {
}
