// Stand-in for Minecraft's StructureType: only the members this project calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.levelgen.structure.structures.EndCityStructure;
import net.minecraft.world.level.levelgen.structure.structures.NetherFortressStructure;
import net.minecraft.world.level.levelgen.structure.structures.NetherFossilStructure;
import net.minecraft.world.level.levelgen.structure.structures.StrongholdStructure;

public interface StructureType<S extends Structure> {
    /**
     * Bare markers here; Minecraft registers each type with its codec.
     */
    StructureType<EndCityStructure> END_CITY = new StructureType<>() {};
    StructureType<NetherFortressStructure> FORTRESS = new StructureType<>() {};
    StructureType<NetherFossilStructure> NETHER_FOSSIL = new StructureType<>() {};
    StructureType<StrongholdStructure> STRONGHOLD = new StructureType<>() {};
}
