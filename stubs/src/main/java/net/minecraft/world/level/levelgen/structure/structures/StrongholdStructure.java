// Stand-in for Minecraft's StrongholdStructure: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public class StrongholdStructure extends Structure {

    @Override
    public StructureType<?> type() {
        return StructureType.STRONGHOLD;
    }
}
