// Stand-in for Minecraft's EndCityStructure: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public class EndCityStructure extends Structure {

    @Override
    public StructureType<?> type() {
        return StructureType.END_CITY;
    }
}
