// Stand-in for Minecraft's StrongholdStructure: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

public class StrongholdStructure extends Structure {

    @Override
    public StructureType<?> type() {
        return StructureType.STRONGHOLD;
    }

    /** Adds the stronghold's pieces for the context's chunk; the stand-in models no stronghold pieces, so none are added. */
    private static void generatePieces(StructurePiecesBuilder builder, Structure.GenerationContext context) {
    }
}
