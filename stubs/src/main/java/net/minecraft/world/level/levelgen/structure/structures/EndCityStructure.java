// Stand-in for Minecraft's EndCityStructure: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

public class EndCityStructure extends Structure {

    @Override
    public StructureType<?> type() {
        return StructureType.END_CITY;
    }

    /** Adds the city's pieces from its base at pos; the stand-in models no end city pieces, so none are added. */
    private void generatePieces(StructurePiecesBuilder builder, BlockPos pos, Rotation rotation, Structure.GenerationContext context) {
    }
}
