// Stand-in for Minecraft's NetherFortressStructure: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

public class NetherFortressStructure extends Structure {

    @Override
    public StructureType<?> type() {
        return StructureType.FORTRESS;
    }

    /** Adds the fortress's pieces for the context's chunk; the stand-in models no fortress pieces, so none are added. */
    private static void generatePieces(StructurePiecesBuilder builder, Structure.GenerationContext context) {
    }
}
