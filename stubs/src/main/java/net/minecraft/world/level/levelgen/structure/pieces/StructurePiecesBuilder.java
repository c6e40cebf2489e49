// Stand-in for Minecraft's StructurePiecesBuilder: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.pieces;

public class StructurePiecesBuilder {
}
